package com.lantetro.playerfree;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;

import com.lantetro.playerfree.intro.MyIntro;
import com.lantetro.playerfree.logic.BackgroundChanger;
import com.lantetro.playerfree.logic.CheckFullVersion;
import com.lantetro.playerfree.logic.GetMp3Info;
import com.lantetro.playerfree.logic.GetSdcardPath;
import com.lantetro.playerfree.logic.ImageLoader;
import com.lantetro.playerfree.logic.PreferenceProfile;
import com.lantetro.playerfree.service.PlayList;
import com.squareup.picasso.Picasso;
import com.lantetro.playerfree.service.MusicService;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import stubs.media.MediaStoreProvider;

/**
 * The device a run needs, set up as the host would have it: granted permissions, three songs in two
 * folders on the emulated sdcard with their tags and media info, the media store, and MusicService
 * reachable by the tabs' bindService. startApp() then starts the app from its launcher activity.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppRun {
	protected Application app;
	protected File sdcard, rock, jazz;
	protected File alpha, beta, gamma;
	protected MusicService service;
	protected ActivityController<FolderPlayerActivity> main;

	@Before
	public void setUpDevice() throws Exception {
		app = RuntimeEnvironment.getApplication();
		resetProcessState();
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.GET_ACCOUNTS, Manifest.permission.RECORD_AUDIO);
		sdcard = Environment.getExternalStorageDirectory();
		rock = new File(sdcard, "Music/Rock");
		jazz = new File(sdcard, "Music/Jazz");
		alpha = song(rock, "Alpha.mp3", "Artist A", "Rock Album", 180000);
		beta = song(rock, "Beta.mp3", "Artist B", "Rock Album", 200000);
		gamma = song(jazz, "Gamma.mp3", "Artist C", "Jazz Album", 240000);
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
	}

	/**
	 * Each test is a fresh start of the app's process: the singletons made with an earlier test's
	 * Context and the shared play list are cleared, as a new process would have them.
	 */
	protected static void resetProcessState() throws Exception {
		for (Class<?> type : new Class<?>[] { PreferenceProfile.class, CheckFullVersion.class, GetSdcardPath.class,
				GetMp3Info.class, ImageLoader.class, BackgroundChanger.class, Picasso.class }) {
			Field singleton = type.getDeclaredField("singleton");
			singleton.setAccessible(true);
			singleton.set(null, null);
		}
		for (Field field : PlayList.class.getDeclaredFields()) {
			if (!Modifier.isStatic(field.getModifiers()))
				field.set(PlayList.instance, field.getType() == boolean.class ? (Object) false : null);
		}
		FolderPlayerActivity.active = false;
		TabPlayerActivity.active = false;
		MusicService.checkIfPlaying = false;
		MusicService.dspRunning = false;
	}

	/** Puts a song file on the sdcard with the tags and media info the device would report. */
	protected File song(File dir, String name, String artist, String album, int duration) throws IOException {
		dir.mkdirs();
		File file = new File(dir, name);
		FileOutputStream out = new FileOutputStream(file);
		out.write(new byte[4096]);
		out.close();
		String path = file.getAbsolutePath();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(duration, 0));
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_TITLE, name.replace(".mp3", ""));
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "" + duration);
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_BITRATE, "320000");
		return file;
	}

	/** Starts the app from its launcher as a user would: intro Done, permissions, the main screen. */
	protected FolderPlayerActivity startApp() {
		bindMusicService();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		MyIntro intro = Robolectric.buildActivity(MyIntro.class, launcher).setup().get();
		if (!intro.isFinishing())
			intro.findViewById(com.github.paolorotolo.appintro.R.id.done).performClick();
		Activity permissions = Robolectric.buildActivity(CheckPermissions.class,
				shadowOf(intro).getNextStartedActivity()).setup().get();
		main = Robolectric.buildActivity(FolderPlayerActivity.class, shadowOf(permissions).getNextStartedActivity());
		main.setup();
		idle();
		return main.get();
	}

	/** Makes MusicService reachable by the tabs' bindService, as the system would. */
	protected void bindMusicService() {
		service = Robolectric.buildService(MusicService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class),
				service.onBind(new Intent(app, MusicService.class)));
	}

	/** Hands the intents the app started for MusicService to it, as the system would. */
	protected void deliverServiceIntents() {
		Intent intent;
		int id = 1;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (intent.getComponent() != null && intent.getComponent().getClassName().equals(MusicService.class.getName()))
				service.onStartCommand(intent, 0, id++);
		}
		idle();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
