package com.lantetro.playerfree;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * A dialog that acts on its tab's chosen file. The system brings a shown dialog back without its
 * tab, e.g. when the screen turns; the chosen file is not kept then, so the dialog closes.
 */
public abstract class TabDialogFragment extends DialogFragment {

	/** The tab the dialog acts on, null when the system brought the dialog back. */
	abstract Object tab();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (tab() == null) {
			setShowsDialog(false);
			dismiss();
		}
	}
}
