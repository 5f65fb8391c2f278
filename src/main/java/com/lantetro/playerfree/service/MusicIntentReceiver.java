/*
 * Turns hardware media-button presses into commands for MusicService. Each key-down event is
 * mapped to a MusicService action string and delivered through startService, which also starts the
 * service if it is not running.
 */
package com.lantetro.playerfree.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;

public class MusicIntentReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context ctx, Intent intent) {
		if (intent.getAction().equals("android.intent.action.MEDIA_BUTTON")) {
			KeyEvent keyEvent = (KeyEvent)intent.getExtras().get(Intent.EXTRA_KEY_EVENT);
			// Only ACTION_DOWN is handled, so one press sends a single command rather than one for
			// the press and one for the release. Keys not listed below are ignored.
			if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
				switch (keyEvent.getKeyCode()) {
					case KeyEvent.KEYCODE_MEDIA_PAUSE:
					{
						Log.d("pause","KEYCODE_MEDIA_PAUSE");
						Intent pause = new Intent(ctx, MusicService.class);
						pause.setAction("com.lantetro.player.action.PAUSE");
						ctx.startService(pause);
						break;
					}	
					case KeyEvent.KEYCODE_MEDIA_PLAY:
					{
						Log.d("play","KEYCODE_MEDIA_PLAY");
						Intent play = new Intent(ctx, MusicService.class);
						play.setAction("com.lantetro.player.action.PLAY");
						ctx.startService(play);
						break;
					}
					// The single button of a headset and the play/pause key both send the same
					// toggle action.
					case KeyEvent.KEYCODE_HEADSETHOOK:
					case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
					{
						Log.d("playeraaa","KEYCODE_MEDIA_PLAY_PAUSE");
						Intent playPause = new Intent(ctx, MusicService.class);
						playPause.setAction("com.lantetro.player.action.PLAY_PAUSE");
						ctx.startService(playPause);
						
						break;
					}
			        case KeyEvent.KEYCODE_MEDIA_NEXT:
			        {
			        	Log.d("playeraaa","KEYCODE_MEDIA_PLAY_SKIP");
			        	Intent next = new Intent(ctx,MusicService.class);
			        	// The next and previous buttons map to the SKIP and REWIND actions.
			        	next.setAction("com.lantetro.player.action.SKIP");
			        	ctx.startService(next);
			        	break;
			        }
			        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
			        {
			        	Log.d("playeraaa","KEYCODE_MEDIA_PLAY_Previous");
			        	Intent previous = new Intent(ctx,MusicService.class);
			        	previous.setAction("com.lantetro.player.action.REWIND");
			        	ctx.startService(previous);
			        	break;
			        }
				}
			}
		}
	}
}
