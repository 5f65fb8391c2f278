// Stand-in for the musiXmatch lyrics connector, which no registry serves. The lyrics app it
// talks to is another program; this stand-in reaches it through plain platform calls: it counts
// as bound while the app's package is installed, and a lyrics request starts a media search
// activity in that package with the artist and title.
package com.musixmatch.lyrics;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.RemoteException;
import android.provider.MediaStore;

public class musiXmatchLyricsConnector {
	static final String LYRICS_PACKAGE = "com.musixmatch.android.lyrify";

	private final Activity activity;
	private boolean isBound = false;

	public musiXmatchLyricsConnector(Activity activity) {
		this.activity = activity;
	}

	public boolean getIsBound() {
		return isBound;
	}

	public void doBindService() {
		try {
			activity.getPackageManager().getApplicationInfo(LYRICS_PACKAGE, 0);
			isBound = true;
		} catch (PackageManager.NameNotFoundException e) {
			isBound = false;
		}
	}

	public void doUnbindService() {
		isBound = false;
	}

	/** Throws RemoteException when not bound or when the lyrics app takes no such request. */
	public void startLyricsActivity(String artist, String title) throws RemoteException {
		if (!isBound)
			throw new RemoteException("lyrics app not bound");
		Intent intent = new Intent(MediaStore.INTENT_ACTION_MEDIA_SEARCH);
		intent.setPackage(LYRICS_PACKAGE);
		intent.putExtra(MediaStore.EXTRA_MEDIA_ARTIST, artist);
		intent.putExtra(MediaStore.EXTRA_MEDIA_TITLE, title);
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			throw new RemoteException(e.getMessage());
		}
	}
}
