package com.lantetro.playerfree;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen: the default preferences that the other screens and the service read.
 */
public class SettingsActivity extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
