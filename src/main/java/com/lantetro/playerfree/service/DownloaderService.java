/*
 * Fetches the cloud track currently chosen in PlayList, from Dropbox or Google Drive, into a
 * cloudcache folder under the app's data path. Each start command binds MusicService, counts one
 * more download and runs a BackgroundWork task. That task copies the file off the main thread when
 * no cached copy exists. Back on the main thread, the task points PlayList.current at the cached
 * file and calls the bound service, and the shared downloads counter decides when to unbind and
 * stop.
 */
package com.lantetro.playerfree.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import com.lantetro.playerfree.TabPlayerActivity;
import com.lantetro.playerfree.logic.DriveUtil;
import com.lantetro.playerfree.logic.DropboxUtil;
import com.lantetro.playerfree.logic.GetDriveService;
import com.lantetro.playerfree.logic.GetSdcardPath;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.google.api.services.drive.Drive;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class DownloaderService extends Service {
	public static final String ACTION_DOWNLOAD_DROPBOX = "com.lantetro.player.action.download_dropbox";
	public static final String ACTION_DOWNLOAD_DRIVE = "com.lantetro.player.action.download_drive";
	public PlayList playList = PlayList.instance;
	Context context;
	DropboxUtil dropbox;
	DriveUtil drive;
	/**
	 * doInBackground sets cacheFile and onPostExecute reads it again. musicCache is the cache
	 * folder fixed in onCreate.
	 */
	File cacheFile, musicCache;
	private Drive service;
	private DropboxAPI<AndroidAuthSession> mDBApi;
	private String sdcard = Environment.getExternalStorageDirectory().getPath();
	private MusicService mService = null;
	private Intent intentMusic;
	// Downloads started and not yet finished. Each start binds the same connection, so only the
	// last download to finish unbinds it and stops the service.
	private int downloads = 0;

	@Override
	public void onCreate() {
		super.onCreate();
		intentMusic = new Intent(this, MusicService.class);
		musicCache = new File(GetSdcardPath.getInstance(this).getDataPath()
				.getAbsolutePath()
				+ "/cloudcache");
		dropbox = new DropboxUtil(this);
		drive = new DriveUtil(this);
		AndroidAuthSession session = dropbox.buildSession();
		mDBApi = new DropboxAPI<AndroidAuthSession>(session);
		service = GetDriveService.getDriveSer(this);
		context = getApplicationContext();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// A sticky restart delivers a null intent, and then nothing is bound or downloaded. The
		// bind comes first so mService can be set by the time the task finishes; onPostExecute
		// unbinds after the last download.
		if ((intent != null) && (intent.getAction() != null)){
			bindService(intentMusic, mConnection, Context.BIND_AUTO_CREATE);
			downloads++;
			final String action = intent.getAction();
			Log.d("playeraaa", "Got action");
			if (action.equals(ACTION_DOWNLOAD_DROPBOX)) {
				// The number passed picks the branch in BackgroundWork: 1 for Dropbox, 2 for
				// Drive.
				new BackgroundWork(1).execute();
			} else if (action.equals(ACTION_DOWNLOAD_DRIVE)) {
				new BackgroundWork(2).execute();
			}
		}
		return START_STICKY;
	}

	private class BackgroundWork extends
			AsyncTask<String, Void, ArrayList<String>> {
		private int type;
		int copy_rtn = 0;

		private BackgroundWork(int type) {
			this.type = type;
		}

		@Override
		protected void onPreExecute() {
			switch (type) {
			case 1:
				break;
			case 2:
				break;
			case 3:
				break;
			}
		}

		@Override
		protected ArrayList<String> doInBackground(String... params) {
			switch (type) {

			case 1:

				// Files are cached under their Dropbox file name, while Drive files below use
				// their title. An existing file with that name is reused without downloading.
				cacheFile = new File(musicCache.getAbsolutePath() + "/"
						+ playList.getDropboxPlayFile().fileName());

				if (!cacheFile.exists()) {
					copy_rtn = dropbox.download(mDBApi, playList
							.getDropboxPlayFile().path, musicCache
							.getAbsolutePath()
							+ "/"
							+ playList.getDropboxPlayFile().fileName());

				}
				break;
			case 2:

				cacheFile = new File(musicCache.getAbsolutePath() + "/"
						+ playList.getDrivePlayFile().getTitle());

				if (!cacheFile.exists()) {
					// A failed download (no stream, or an error while copying) deletes its partial
					// file, since an existing file is taken as cached; onPostExecute still sets
					// cacheFile as current.
					try (InputStream is = DriveUtil.download(service, playList
								.getDrivePlayFile());
							OutputStream os = new FileOutputStream(cacheFile)) {
						copy_rtn = DriveUtil.downloadFile(is, os);
					} catch (IOException e) {
						e.printStackTrace();
						copy_rtn = -1;
					}
					if (copy_rtn != 0)
						cacheFile.delete();
				}
				break;
			}
			return null;
		}

		@Override
		protected void onPostExecute(ArrayList<String> file) {
			// This runs on the main thread. The playlist switches to the cache file only while
			// TabPlayerActivity is active. MusicService is called only if the binding has
			// connected by now; until then mService is null.
			switch (type) {
			case 1:
				if (TabPlayerActivity.active) {
					playList.current = cacheFile;
					playList.currentCacheFile = true;
					if(mService != null)
						mService.offProgress();
				}
				// Example: two starts raise downloads to 2. The first task to finish drops it to 1
				// and keeps the binding. The second drops it to 0, unbinds and stops the service.
				if (--downloads == 0) {
					unbindService(mConnection);
					stopSelf();
				}
				break;
			case 2:
				if (TabPlayerActivity.active) {
					playList.current = cacheFile;
					playList.currentCacheFile = true;
					if(mService != null){
						// For Drive, the service is asked to play the new current file before
						// offProgress. The Dropbox branch calls only offProgress.
						mService.processPlayNowRequest();
						mService.offProgress();
					}
				}
				if (--downloads == 0) {
					unbindService(mConnection);
					stopSelf();
				}
				break;
			}
		}
	}
	
	
	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			
			// The cast relies on MusicService's binder being a LocalBinder; any other binder type
			// would throw ClassCastException.
			MusicService.LocalBinder binder = (MusicService.LocalBinder) service;
			mService = binder.getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// The system calls this when the connection to MusicService is lost. mService is then
			// cleared, so onPostExecute skips calling it.
			mService = null;
		}
	};

}
