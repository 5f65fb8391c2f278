/*
 * Robolectric tests for album art, the two home-screen widgets and the service that downloads
 * missing covers from a local CoverArtServer. The Launcher shadow makes both full and partial
 * widget updates reach the views Robolectric holds, so widget text and icons can be read straight
 * from them. The helpers divide the work: play taps a song and waits for playback, tap clicks a
 * widget view and reports the service intent it sent, and waitFor pumps the main looper while
 * background threads finish. Test images differ only in width, and width() reads the width of the
 * source bitmap behind the art on display.
 */
package com.lantetro.playerfree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.lantetro.playerfree.logic.GetMp3Info;
import com.lantetro.playerfree.logic.ImageLoader;
import com.lantetro.playerfree.service.DownloadAlbumArtService;
import com.lantetro.playerfree.service.MusicService;
import com.lantetro.playerfree.service.PlayList;
import com.lantetro.playerfree.widget.MusicWidget;
import com.lantetro.playerfree.widget.MusicWidgetLarge;
import com.squareup.picasso.Picasso;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import stubs.coverart.CoverArtServer;

/**
 * Album art, the two home-screen widgets and the download of missing cover art. Images
 * are told apart by their width: the art shown is Picasso's 256x256 copy of the source image.
 */
@Config(shadows = WidgetArtTest.Launcher.class)
public class WidgetArtTest extends AppRun {
	/**
	 * The prefix of the intent actions that widget buttons send; the tests append SKIP, REWIND or
	 * PLAY_PAUSE_WIDGET to it.
	 */
	private static final String ACTION = "com.lantetro.player.action.";
	/**
	 * Set only by the download tests, which is why stopServer checks it for null.
	 */
	private CoverArtServer server;
	private ShadowAppWidgetManager widgets;

	@Before
	public void findWidgets() {
		widgets = shadowOf(AppWidgetManager.getInstance(app));
	}

	/**
	 * The launcher's part of updateAppWidget(ComponentName, views) and of partiallyUpdateAppWidget,
	 * which Robolectric leaves out. A partial update changes what is shown and keeps the rest.
	 */
	@Implements(AppWidgetManager.class)
	public static class Launcher extends ShadowAppWidgetManager {
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			// Resolves the provider to all of its placed widget ids and applies the views to each
			// one through the shadow's id-based update.
			updateAppWidget(getAppWidgetIds(provider), views);
		}

		@Implementation
		protected void partiallyUpdateAppWidget(int[] ids, RemoteViews views) {
			// reapply runs only the actions the RemoteViews holds against the existing view, so
			// values it does not set keep what they showed.
			for (int id : ids)
				views.reapply(RuntimeEnvironment.getApplication(), getViewFor(id));
		}
	}

	@After
	public void stopServer() {
		if (server != null)
			server.stop();
		// Cleared so that the server address does not leak into later tests in the same JVM.
		System.clearProperty("coverart.server");
	}

	@Test
	public void coverArtIsShownOnPlayerTabAndLargeWidget() throws IOException {
		// A 40-px-wide image in the rock album's folder; the width 40 is the marker checked below.
		image(rock, "front.png", 40);
		FolderPlayerActivity player = startApp();
		int large = widgets.createWidget(MusicWidgetLarge.class, R.layout.widgetlarge);
		play(player, 0);
		// The view shows Picasso's resized copy, so width() looks at the bitmap that copy was made
		// from; a value of 40 proves it came from front.png.
		waitFor(() -> width(player.tabs[2].getView().findViewById(R.id.ivAlbum)) == 40);
		waitFor(() -> width(widgets.getViewFor(large).findViewById(R.id.ivAlbumWidgetMedium)) == 40);
	}

	@Test
	public void widgetsOpenTheAppThenFollowAndDriveThePlayer() {
		int small = widgets.createWidget(MusicWidget.class, R.layout.widget);
		int large = widgets.createWidget(MusicWidgetLarge.class, R.layout.widgetlarge);
		// The player is not open; the track of an earlier run is known.
		app.getSharedPreferences("playfile", 0).edit().putString("file", alpha.getPath()).commit();
		// Each pair holds a widget id and a view id. Every one of these taps must send no service
		// intent and must start FolderPlayerActivity instead.
		for (int[] view : new int[][] { { small, R.id.bPlayFileWidget }, { large, R.id.bnextSongWidgetMedium },
				{ small, R.id.titleWidget } }) {
			assertNull(tap(view[0], view[1]));
			assertEquals(FolderPlayerActivity.class.getName(),
					shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		}

		play(startApp(), 0);
		assertEquals("Alpha", text(small, R.id.titleWidget));
		// The second line reads track number/total, then artist and album: Alpha is track 1 of the
		// 3 tracks.
		assertEquals("1/3 Artist A - Rock Album", text(small, R.id.titleArtistWidget));
		// tap only peeks at the intent, so deliverServiceIntents can still hand it to the service.
		assertEquals(ACTION + "SKIP", tap(small, R.id.bnextSongWidget));
		deliverServiceIntents();
		// The skip loads the next track asynchronously, so the test waits before checking that
		// both widgets show Beta.
		waitFor(() -> text(large, R.id.titleWidgetMedium).equals("Beta"));
		assertEquals("2/3 Artist B - Rock Album", text(large, R.id.titleWidgetArtistMedium));
		assertEquals("Beta", text(small, R.id.titleWidget));
		assertEquals(ACTION + "REWIND", tap(large, R.id.bPreviousSongWidgetMedium));
		assertEquals(ACTION + "PLAY_PAUSE_WIDGET", tap(small, R.id.bPlayFileWidget));
		deliverServiceIntents();
		// After the pause, each widget shows its own play drawable.
		assertEquals(R.drawable.ic_play_widget, icon(small, R.id.bPlayFileWidget));
		assertEquals(R.drawable.play, icon(large, R.id.bPlayFileWidgetMedium));
	}

	@Test
	public void widgetButtonsStayLiveAndASkipIsShownAtOnce() {
		// AsyncTasks run on the calling thread, so the work they start finishes inside each tap.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		widgets.setAlwaysRecreateViewsDuringUpdate(true); // a launcher that lays out each update anew
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(beta.getAbsolutePath()),
				new ShadowMediaPlayer.MediaInfo(200000, 1000)); // a second to prepare
		int small = widgets.createWidget(MusicWidget.class, R.layout.widget);
		play(startApp(), 0);
		assertEquals(ACTION + "PLAY_PAUSE_WIDGET", tap(small, R.id.bPlayFileWidget));
		assertEquals(ACTION + "SKIP", tap(small, R.id.bnextSongWidget));
		deliverServiceIntents();
		// This is read without waiting, while Beta is still inside its one second of preparation,
		// so the title must change as soon as the skip is handled.
		assertEquals("Beta", text(small, R.id.titleWidget));
		// A large widget placed after playback has started must still get working buttons.
		int large = widgets.createWidget(MusicWidgetLarge.class, R.layout.widgetlarge);
		assertEquals(ACTION + "SKIP", tap(large, R.id.bnextSongWidgetMedium));
		ImageLoader loader = ImageLoader.getInstance(app); // the art for that tap arrives
		((ImageLoader.AlbumArt) ReflectionHelpers.getField(loader, "listener")).onReturnedAlbumArt(loader.checkAlbumPreferences());
		assertEquals(ACTION + "REWIND", tap(large, R.id.bPreviousSongWidgetMedium));
	}

	@Test
	public void widgetTapWithNoKnownTrackAsksToStartThePlayer() {
		int small = widgets.createWidget(MusicWidget.class, R.layout.widget);
		// With no stored track and no open player, a tap shows the startplayer toast and starts
		// nothing.
		assertNull(tap(small, R.id.bPlayFileWidget));
		assertEquals(app.getString(R.string.startplayer), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void missingCoverIsDownloadedAndThenShown() throws IOException {
		server = new CoverArtServer();
		// Only the jazz album is on the server, as a 60-px PNG.
		server.put("Artist C", "Jazz Album", png(60));
		System.setProperty("coverart.server", server.url());
		FolderPlayerActivity player = startApp();
		shadowOf(player).clickMenuItem(6); // "Downloading missing cover art"
		// The intent that the menu recorded is handed to a service built by Robolectric.
		runDownload(shadowOf(app).getNextStartedService());

		// The downloaded bytes are stored unchanged as cover.jpg in the album's folder.
		assertArrayEquals(png(60), Files.readAllBytes(new File(jazz, "cover.jpg").toPath()));
		assertFalse(new File(rock, "cover.jpg").exists()); // the server has no cover for it
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(DownloadAlbumArtService.NOTIFICATION_ID);
		// Two albums lacked covers, so the maximum is 2. The last notification posted shows
		// progress 1 with the rock album's artist and title.
		assertEquals("Artist A - Rock Album", n.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(2, n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
		assertEquals(1, n.extras.getInt(Notification.EXTRA_PROGRESS));

		// Position 2 in the song list is in the jazz album, so its art should be the 60-px
		// downloaded cover.
		play(player, 2);
		waitFor(() -> width(player.tabs[2].getView().findViewById(R.id.ivAlbum)) == 60);
	}

	@Test
	public void artComesFromMediaStoreThenFolderThenDefault() throws IOException {
		image(jazz, "folder.png", 30);
		// A track in the app's cloud cache folder, which the media store does not index.
		File cache = new File(sdcard, "Android/data/com.lantetro.playerfree/data/cloudcache");
		File cached = song(cache, "Delta.mp3", "Artist D", "Cloud Album", 1000);
		image(cache, "delta.png", 20);
		// The media store holds 50-px art for gamma's album, while its folder holds the 30-px
		// folder.png.
		mediaStoreArt(gamma, image(new File(sdcard, "Pictures"), "jazz.png", 50));
		TabPlayerActivity.active = true; // art is handed out only while the player tab is open

		// Getting 50 rather than 30 shows that media-store art is chosen before the folder image.
		assertEquals(50, width(art(gamma)));
		assertEquals(20, width(art(cached))); // a track the media store does not know
		// Alpha's folder has no image in this test, so the default album_dark drawable is used. It
		// was not made from a file (width would be -1), so its description is checked instead.
		assertTrue(shadowOf(art(alpha)).getDescription().contains("drawable/album_dark"));
	}

	@Test
	public void albumsWithArtAreSkipped() throws IOException {
		server = new CoverArtServer();
		server.put("Artist A", "Rock Album", png(60));
		server.put("Artist C", "Jazz Album", png(70));
		System.setProperty("coverart.server", server.url());
		image(rock, "front.png", 40);
		mediaStoreArt(gamma, image(new File(sdcard, "Pictures"), "jazz.png", 50));
		runDownload(new Intent(app, DownloadAlbumArtService.class));
		assertFalse(new File(rock, "cover.jpg").exists());
		assertFalse(new File(jazz, "cover.jpg").exists());
	}

	private void runDownload(Intent intent) {
		// startCommand runs onStartCommand. The service works in the background and stops itself,
		// and waitFor detects that through Robolectric's record of stopped services.
		Robolectric.buildService(DownloadAlbumArtService.class, intent).create().startCommand(0, 1);
		waitFor(() -> shadowOf(app).getNextStoppedService() != null);
	}

	private void mediaStoreArt(File track, File image) {
		ContentValues values = new ContentValues();
		// album_id ties the row to the track's album, and _data is the image path; these are the
		// columns that media-store album-art rows use.
		values.put("album_id", GetMp3Info.getInstance(app).getAlbumID(track));
		values.put("_data", image.getPath());
		app.getContentResolver().insert(Uri.parse("content://media/external/audio/albumart"), values);
	}

	private Bitmap art(File track) {
		// Sets the current track directly on the playlist singleton, then waits for the loader's
		// listener to deliver a bitmap.
		PlayList.instance.current = track;
		// A one-element array, so the lambda can write the result.
		Bitmap[] got = { null };
		ImageLoader.getInstance(app).setListener(bitmap -> got[0] = bitmap);
		waitFor(() -> got[0] != null);
		return got[0];
	}

	private void play(FolderPlayerActivity player, int position) {
		ListView songs = (ListView) player.tabs[1].getView().findViewById(R.id.lvSongs);
		// A second of looper time lets the work posted during start-up finish before the tap.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the user looks before tapping
		songs.performItemClick(null, position, 0);
		waitFor(() -> MusicService.checkIfPlaying);
	}

	private String text(int widget, int id) {
		return ((TextView) widgets.getViewFor(widget).findViewById(id)).getText().toString();
	}

	private int icon(int widget, int id) {
		// Returns the resource id that the image's drawable was created from, so it can be
		// compared with R.drawable values.
		return shadowOf(((ImageView) widgets.getViewFor(widget).findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** Taps a view of a placed widget; returns the action of the first service intent it sent, if any. */
	private String tap(int widget, int id) {
		// Drains earlier service starts, so the peek below sees only the intent from this tap.
		while (shadowOf(app).getNextStartedService() != null)
			;
		widgets.getViewFor(widget).findViewById(id).performClick();
		idle();
		// peek leaves the intent queued for deliverServiceIntents.
		Intent sent = shadowOf(app).peekNextStartedService();
		return sent == null ? null : sent.getAction();
	}

	private static int width(View view) {
		return width(((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap());
	}

	/** The width of the image the art was made from, or -1 for art not loaded from a file. */
	private static int width(Bitmap art) {
		// Robolectric records which bitmap a scaled bitmap was made from; art made from a resource
		// has none, which gives -1.
		Bitmap source = shadowOf(art).getCreatedFromBitmap();
		return source == null ? -1 : source.getWidth();
	}

	private static byte[] png(int width) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Every test image is 10 px high, so only the width tells them apart.
		ImageIO.write(new BufferedImage(width, 10, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	private static File image(File dir, String name, int width) throws IOException {
		dir.mkdirs();
		File file = new File(dir, name);
		Files.write(file.toPath(), png(width));
		return file;
	}

	/** Runs the main looper, and lets background work (AsyncTask, Picasso, the server) finish. */
	private static void waitFor(BooleanSupplier condition) {
		// Checked once before the loop, so a condition that is already true costs no idling.
		boolean done = condition.getAsBoolean();
		// At most 400 rounds, each advancing the looper by 50 ms and sleeping 20 ms of real time.
		// That is 400 × 20 ms = 8 s of sleep before the test fails.
		for (int i = 0; i < 400 && !done; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interruption is turned into a test failure rather than ignored.
				throw new AssertionError(e);
			}
			done = condition.getAsBoolean();
		}
		assertTrue(done);
	}
}
