/*
 * Runs the bulk cover-art download as a foreground service. Each start command builds an ongoing
 * notification that cannot be cleared, promotes the service to the foreground with it, and then
 * launches a DownloadAllAlbumArts task. The task is given this service and the activity held in
 * FolderPlayerActivity.mFolderPlayerActivity.
 */
package com.lantetro.playerfree.service;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.lantetro.playerfree.FolderPlayerActivity;
import com.lantetro.playerfree.R;
import com.lantetro.playerfree.album.DownloadAllAlbumArts;

public class DownloadAlbumArtService extends Service {
	private Context mContext;
	
	public static final int NOTIFICATION_ID = 2;
	
	/**
	 * These are static, so other classes can reach the builder and the notification once
	 * onStartCommand has created them. Both stay null before the first start.
	 */
	public static NotificationCompat.Builder builder;
	public static Notification notification;
	
	public DownloadAlbumArtService() {
	}

	@Override
	public void onCreate() {
		mContext = this;
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		builder = new NotificationCompat.Builder(this);
		builder.setSmallIcon(R.drawable.ic_launcher);
		builder.setContentTitle(getResources().getString(R.string.downloading_missing_cover_art));
		builder.setTicker(getResources().getString(R.string.downloading_missing_cover_art));
		builder.setContentText(null);
		notification = builder.build();
		notification.flags = notification.flags | Notification.FLAG_FOREGROUND_SERVICE;
		notification.flags |= Notification.FLAG_NO_CLEAR;
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		startForeground(NOTIFICATION_ID, notification);

		DownloadAllAlbumArts task = new DownloadAllAlbumArts(mContext,FolderPlayerActivity.mFolderPlayerActivity);
		task.execute(new String[0]);
		
		// START_STICKY lets the system recreate the service after it is killed. The intent is
		// never read here, so a restart launches another download task.
		return START_STICKY;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
