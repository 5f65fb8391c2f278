package com.lantetro.playerfree.service;

import android.content.ComponentName;
import android.media.AudioManager;

/**
 * Registers the receiver that gets the media button presses.
 */
public class MediaButtonHelper {

	@SuppressWarnings("deprecation")
	public static void registerMediaButtonEventReceiverCompat(AudioManager audioManager, ComponentName receiver) {
		audioManager.registerMediaButtonEventReceiver(receiver);
	}
}
