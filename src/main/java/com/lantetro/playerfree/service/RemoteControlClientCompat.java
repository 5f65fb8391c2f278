package com.lantetro.playerfree.service;

import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.media.RemoteControlClient;

/**
 * Wraps a RemoteControlClient built on the media button PendingIntent, which the lockscreen uses
 * for its playback state, buttons and metadata.
 */
@SuppressWarnings("deprecation")
public class RemoteControlClientCompat {
	private RemoteControlClient mActualRemoteControlClient;

	public RemoteControlClientCompat(PendingIntent pendingIntent) {
		mActualRemoteControlClient = new RemoteControlClient(pendingIntent);
	}

	/** A RemoteControlClient.PLAYSTATE_* value. */
	public void setPlaybackState(int state) {
		mActualRemoteControlClient.setPlaybackState(state);
	}

	/** RemoteControlClient.FLAG_KEY_MEDIA_* values or'ed together. */
	public void setTransportControlFlags(int transportControlFlags) {
		mActualRemoteControlClient.setTransportControlFlags(transportControlFlags);
	}

	/** The values put into the returned editor reach the client only on apply(). */
	public MetadataEditorCompat editMetadata(boolean startEmpty) {
		return new MetadataEditorCompat(mActualRemoteControlClient.editMetadata(startEmpty));
	}

	RemoteControlClient getActualRemoteControlClient() {
		return mActualRemoteControlClient;
	}

	public class MetadataEditorCompat {
		private RemoteControlClient.MetadataEditor mActualMetadataEditor;

		private MetadataEditorCompat(RemoteControlClient.MetadataEditor actualMetadataEditor) {
			mActualMetadataEditor = actualMetadataEditor;
		}

		/** key is a MediaMetadataRetriever.METADATA_KEY_* value. */
		public MetadataEditorCompat putString(int key, String value) {
			mActualMetadataEditor.putString(key, value);
			return this;
		}

		/** key is RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK. */
		public MetadataEditorCompat putBitmap(int key, Bitmap bitmap) {
			mActualMetadataEditor.putBitmap(key, bitmap);
			return this;
		}

		public void apply() {
			mActualMetadataEditor.apply();
		}
	}
}
