/*
 * Checks each listed permission, requests only the ungranted ones in a single call, and opens
 * FolderPlayerActivity either at once when none is missing or when the request's callback fires;
 * the grant results are never read.
 */
package com.lantetro.playerfree;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;

/**
 * Asks for the runtime permissions the player needs that are not granted yet, then opens the main
 * screen whatever the answer.
 */
public class CheckPermissions extends Activity {

	private static final String[] PERMISSIONS = { Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
			Manifest.permission.GET_ACCOUNTS, Manifest.permission.RECORD_AUDIO };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ArrayList<String> missing = new ArrayList<String>();
		for (String permission : PERMISSIONS) {
			if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
				missing.add(permission);
		}
		// With nothing missing no request is made, so no callback would come; the player has to be
		// opened here.
		if (missing.isEmpty())
			openPlayer();
		else
			ActivityCompat.requestPermissions(this, missing.toArray(new String[missing.size()]), 1);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request code and grant results are ignored, so a denied permission still leads to
		// the player.
		openPlayer();
	}

	private void openPlayer() {
		startActivity(new Intent(this, FolderPlayerActivity.class));
		finish();
	}
}
