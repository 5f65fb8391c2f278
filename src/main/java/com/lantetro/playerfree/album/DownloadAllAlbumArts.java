package com.lantetro.playerfree.album;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;

import com.lantetro.playerfree.FolderPlayerActivity;
import com.lantetro.playerfree.logic.FileType;
import com.lantetro.playerfree.service.DownloadAlbumArtService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Run by DownloadAlbumArtService. Every album of the media store's music that has neither media
 * store album art nor an image file in its folder gets a cover from the cover-art server, saved
 * as cover.jpg in the folder of the album's first track, where ImageLoader picks it up. The
 * server's base URL is the system property "coverart.server"; the request is
 * GET base/cover?artist=..&album=.. and the answer's body is the image. The service's notification
 * shows the progress, and the service is stopped when the task ends.
 */
public class DownloadAllAlbumArts extends AsyncTask<String, Integer, Void> {

	private static final String SERVER_PROPERTY = "coverart.server";
	private static final String COVER_FILE = "cover.jpg";

	private Context mContext;
	private FileType type = new FileType();
	// Album, artist and folder of each album that has no art yet, filled before any progress.
	private List<String[]> missing = new ArrayList<String[]>();

	// The activity is taken for the caller's sake; the work needs only the service's context.
	public DownloadAllAlbumArts(Context context, FolderPlayerActivity activity) {
		mContext = context;
	}

	@Override
	protected Void doInBackground(String... params) {
		// The first track seen of each album, keyed by album id.
		Map<Long, String[]> albums = new LinkedHashMap<Long, String[]>();
		String[] projection = {
				MediaStore.Audio.Media.ALBUM_ID,
				MediaStore.Audio.Media.ALBUM,
				MediaStore.Audio.Media.ARTIST,
				MediaStore.Audio.Media.DATA,
		};
		Cursor cursor = mContext.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				projection, MediaStore.Audio.Media.IS_MUSIC + " != 0", null, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				if (!albums.containsKey(cursor.getLong(0))) {
					albums.put(cursor.getLong(0), new String[] { cursor.getString(1), cursor.getString(2),
							new File(cursor.getString(3)).getParent() });
				}
			}
			cursor.close();
		}

		for (Map.Entry<Long, String[]> album : albums.entrySet()) {
			if (!hasAlbumArt(album.getKey()) && !hasImage(new File(album.getValue()[2]))) {
				missing.add(album.getValue());
			}
		}

		String server = System.getProperty(SERVER_PROPERTY);
		for (int i = 0; i < missing.size(); i++) {
			publishProgress(i);
			String[] album = missing.get(i);
			// An album the server has no cover for, or any other failure, is left without one.
			try {
				download(server, album[1], album[0], new File(album[2], COVER_FILE));
			} catch (Exception e) {}
		}
		return null;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		String[] album = missing.get(values[0]);
		DownloadAlbumArtService.builder.setContentText(album[1] + " - " + album[0]);
		DownloadAlbumArtService.builder.setProgress(missing.size(), values[0], false);
		// Same flags as the service gave its first notification.
		DownloadAlbumArtService.notification = DownloadAlbumArtService.builder.build();
		DownloadAlbumArtService.notification.flags |= Notification.FLAG_FOREGROUND_SERVICE
				| Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
		NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(DownloadAlbumArtService.NOTIFICATION_ID, DownloadAlbumArtService.notification);
	}

	@Override
	protected void onPostExecute(Void result) {
		mContext.stopService(new Intent(mContext, DownloadAlbumArtService.class));
	}

	// The same source ImageLoader tries first: the media store's album art of the album id.
	private boolean hasAlbumArt(long albumId) {
		try {
			Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
			InputStream in = mContext.getContentResolver().openInputStream(ContentUris.withAppendedId(sArtworkUri, albumId));
			in.close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	// The same rule ImageLoader uses for the folder: any regular file that FileType calls "image".
	private boolean hasImage(File folder) {
		File[] list = folder.listFiles();
		if (list != null) {
			for (File file : list) {
				if (file.isFile() && type.getType(file).equals("image")) {
					return true;
				}
			}
		}
		return false;
	}

	private void download(String server, String artist, String album, File cover) throws Exception {
		URL url = new URL(server + "/cover?artist=" + URLEncoder.encode(artist, "UTF-8")
				+ "&album=" + URLEncoder.encode(album, "UTF-8"));
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(cover)) {
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
		} finally {
			connection.disconnect();
		}
	}
}
