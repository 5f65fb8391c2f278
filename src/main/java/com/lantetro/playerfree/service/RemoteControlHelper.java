/*
 * Static calls that hand the platform client inside a RemoteControlClientCompat to the
 * AudioManager for registration and for removal.
 */
package com.lantetro.playerfree.service;

import android.media.AudioManager;

/**
 * Registers and unregisters the lockscreen remote control client with the audio manager.
 */
public class RemoteControlHelper {

	@SuppressWarnings("deprecation")
	public static void registerRemoteControlClient(AudioManager audioManager, RemoteControlClientCompat remoteControlClient) {
		// getActualRemoteControlClient is package-private, so these helpers must stay in the
		// service package to reach it.
		audioManager.registerRemoteControlClient(remoteControlClient.getActualRemoteControlClient());
	}

	@SuppressWarnings("deprecation")
	public static void unregisterRemoteControlClient(AudioManager audioManager, RemoteControlClientCompat remoteControlClient) {
		audioManager.unregisterRemoteControlClient(remoteControlClient.getActualRemoteControlClient());
	}
}
