/*
 * Drives the music player through Robolectric and checks service.mState, the current PlayList
 * entry, toasts and view text. Each test starts the main activity with startApp and usually taps a
 * row of the Songs tab to start a song. It then acts through the Player tab's views, intents sent
 * to MusicService, broadcasts, the options menu or the car mode screen. Time moves only when a
 * test idles the main looper, so most helpers end with later(...) to let posted handlers, prepare
 * callbacks and ticks run. AsyncTask bodies are made to run on the calling thread, so their
 * results need no extra idling.
 */
package com.lantetro.playerfree;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.LayerDrawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lantetro.playerfree.service.MusicIntentReceiver;
import com.lantetro.playerfree.service.MusicService;
import com.lantetro.playerfree.service.PlayList;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Playback: the Player tab, MusicService, its notification, media buttons, headset, menu jobs, car mode. */
public class PlaybackTest extends AppRun {
	/**
	 * The main activity from the latest start(), and its third tab, the Player tab, where view(),
	 * click() and text() look up their views.
	 */
	FolderPlayerActivity home;
	TabPlayerActivity tab;

	@Before
	public void asyncTasksRunAtOnce() {
		// Every AsyncTask body now runs at once on the thread that executes it, so work handed to
		// an AsyncTask finishes inside the same call.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	void start() {
		home = startApp();
		// The cast assumes the Player tab sits at index 2 of the pager's tabs.
		tab = (TabPlayerActivity) home.tabs[2];
		// Half a second of looper time lets work posted during startup run before a test touches
		// the tabs.
		later(500);
	}

	/** Starts the app and taps a row of the Songs tab: 0 Alpha, 1 Beta, 2 Gamma. */
	void play(int row) {
		start();
		tap(row);
	}

	void tap(int row) {
		((ListView) home.tabs[1].getView().findViewById(R.id.lvSongs)).performItemClick(null, row, row);
		later(100);
	}

	static void later(long ms) {
		// idleFor advances the paused main looper's clock by ms and runs each message due in that
		// span; SystemClock follows this clock, so player positions and handler ticks move only
		// here.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Album art comes through Picasso's own threads: idle until what it brings has arrived. */
	static void await(BooleanSupplier arrived) {
		// At most 300 rounds of 50 ms looper time plus 20 ms real sleep: about 15 s of looper time
		// and 6 s of wall time. The sleep gives other threads real time to post back. On timeout
		// it returns quietly, leaving the next assertion to fail.
		for (int i = 0; i < 300 && !arrived.getAsBoolean(); i++) {
			later(50);
			try { Thread.sleep(20); } catch (InterruptedException e) { }
		}
	}

	View view(int id) {
		return tab.getView().findViewById(id);
	}

	void click(int id) {
		view(id).performClick();
		later(150);
	}

	String text(int id) {
		// Throws ClassCastException if the id is not a TextView.
		return ((TextView) view(id)).getText().toString();
	}

	String current() {
		// Reads the shared static playlist; this throws NullPointerException while no song is
		// current.
		return PlayList.instance.current.getName();
	}

	void prefs(String... keys) {
		// Each key is set to true and written with commit, so the value is stored before the next
		// read. This helper can only turn options on.
		for (String key : keys)
			PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, true).commit();
	}

	void toService(String action) {
		// Under Robolectric startService only records the intent; it reaches the service through
		// the inherited deliverServiceIntents.
		app.startService(new Intent(app, MusicService.class).setAction(action));
		deliverServiceIntents();
	}

	void touch(int action, long time, float y) {
		// One pointer at x 100 and the given y, with down time and event time both set to time, so
		// each gesture is built from explicit timestamps.
		view(R.id.ivAlbum).dispatchTouchEvent(MotionEvent.obtain(time, time, action, 100, y, 0));
	}

	AlertDialog menu(int item) {
		// clickMenuItem takes the item id. The returned dialog is the latest one shown, which is
		// an older dialog if the item opened none.
		shadowOf(home).clickMenuItem(item);
		later(10);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void playerTabPlaysPausesAndSkips() {
		play(0);
		assertEquals(MusicService.State.Playing, service.mState);
		click(R.id.bPlayFile);
		assertEquals(MusicService.State.Paused, service.mState);
		// Play again before skipping, so the final check shows that next and previous leave the
		// service playing.
		click(R.id.bPlayFile);
		click(R.id.bnextSong);
		assertEquals("Beta.mp3", current());
		click(R.id.bPreviousSong);
		assertEquals("Alpha.mp3", current());
		assertEquals(MusicService.State.Playing, service.mState);
	}

	@Test
	public void playWithNothingLoadedSaysSo() {
		start();
		// Play is pressed before any song has been chosen.
		click(R.id.bPlayFile);
		assertEquals(app.getString(R.string.nofileloaded), ShadowToast.getTextOfLatestToast());
		assertEquals(MusicService.State.Stopped, service.mState);
	}

	@Test
	public void shuffleAndRepeatTogglesAreSavedAndUsed() {
		play(0);
		click(R.id.bShuffle);
		assertTrue(app.getSharedPreferences("shuffle", 0).getBoolean("shuffle", false));
		assertEquals(app.getString(R.string.shuffleon), ShadowToast.getTextOfLatestToast());
		click(R.id.bnextSong);
		assertNotEquals("Alpha.mp3", current());
		// The stop button works as the repeat toggle here: it stores repeat as true in its own
		// "repeat" preference file and shows the repeat-on toast.
		click(R.id.bStopPlaying);
		assertTrue(app.getSharedPreferences("repeat", 0).getBoolean("repeat", false));
		assertEquals(app.getString(R.string.repeaton), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void seekBarTimesTitleAndCounter() {
		play(0);
		// Waits for the title, then one more second so the counter and times are filled in.
		await(() -> text(R.id.musicName).length() > 0);
		later(1000);
		assertEquals("Alpha", text(R.id.musicName));
		// The counter is position over count (Alpha is song 1 of 3), then the bitrate and the file
		// type.
		assertEquals("1/3 320 kbps mp3", text(R.id.filler));
		// 180000 ms is 3 minutes 0 seconds, shown as "3:0" with the seconds unpadded.
		assertEquals("3:0", text(R.id.musicTotalTime));
		SeekBar bar = (SeekBar) view(R.id.musicSeekBar);
		// The bar's maximum is the song length in milliseconds.
		assertEquals(180000, bar.getMax());
		// One DPAD right press moves the bar by its key increment, which the platform sets to max
		// / 20: 180000 / 20 = 9000 ms. The test expects the service position to follow.
		bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		later(10);
		assertTrue(service.getPosition() >= 9000);
	}

	@Test
	public void trackDetailsDialog() {
		play(1);
		// This button opens the track details dialog. Its lines are separated by blank lines, and
		// Beta's file is 4 KB.
		click(R.id.bOpenPlayer);
		String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		assertTrue(message, message.startsWith("Title: Beta\n\nSize: 4 KB\n\nType: mp3\n\nArtist: Artist B"));
		assertTrue(message, message.contains("Bitrate: 320 kbps"));
	}

	@Test
	public void albumArtDoubleTapAndFling() {
		play(0);
		long t = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, t, 100);
		// Two taps 100 ms apart form a double tap on the album art, which pauses playback.
		touch(MotionEvent.ACTION_UP, t + 10, 100);
		touch(MotionEvent.ACTION_DOWN, t + 100, 100);
		touch(MotionEvent.ACTION_UP, t + 110, 100);
		assertEquals(MusicService.State.Paused, service.mState);
		// Half a second is longer than the platform's double-tap timeout, so the drag below starts
		// a new gesture.
		later(500);
		t = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, t, 100);
		touch(MotionEvent.ACTION_MOVE, t + 20, 200);
		touch(MotionEvent.ACTION_MOVE, t + 40, 300);
		// A 250 px downward drag in 50 ms counts as a fling, which skips to the next song and
		// keeps it playing.
		touch(MotionEvent.ACTION_UP, t + 50, 350);
		later(500);
		assertEquals("Beta.mp3", current());
		assertEquals(MusicService.State.Playing, service.mState);
	}

	@Test
	public void lastTrackTogglesAndPositionComeBackOnNextStart() {
		// Shuffle is stored before the app starts, so the start reads it.
		app.getSharedPreferences("shuffle", 0).edit().putBoolean("shuffle", true).commit();
		play(1);
		later(5000);
		main.pause().stop().destroy();
		// The Player tab's update handler must hold nothing once the activity is destroyed;
		// hasMessagesOrCallbacks is a hidden Handler method, reached by reflection.
		Handler updates = ReflectionHelpers.getField(tab, "updateHandler");
		assertFalse(ReflectionHelpers.<Boolean>callInstanceMethod(updates, "hasMessagesOrCallbacks"));
		// onDestroy is called directly and must store the position reached, at least the 5 s
		// played, under "songsduration".
		service.onDestroy();
		int saved = app.getSharedPreferences("songsduration", 0).getInt("songsduration", 0);
		assertTrue(saved >= 5000);
		// On the second start, Beta, its title and the shuffle toggle come back, and play resumes
		// at or after the stored position.
		start();
		assertEquals(beta, PlayList.instance.current);
		assertEquals("Beta", text(R.id.musicName));
		assertTrue(((android.widget.ToggleButton) view(R.id.bShuffle)).isChecked());
		click(R.id.bPlayFile);
		assertEquals(MusicService.State.Playing, service.mState);
		assertTrue(service.getPosition() >= saved);
	}

	@Test
	public void endOfSongPlaysTheNext() {
		play(0);
		// 181000 ms is past Alpha's 180000 ms length, so completion fires and the next song
		// starts.
		later(181000);
		assertEquals("Beta.mp3", current());
		assertEquals(MusicService.State.Playing, service.mState);
	}

	@Test
	public void endOfSongRuleOrder() {
		play(0);
		app.getSharedPreferences("repeat", 0).edit().putBoolean("repeat", true).commit();
		app.getSharedPreferences("shuffle", 0).edit().putBoolean("shuffle", true).commit();
		// onCompletion is called directly. With repeat and shuffle both on, repeat wins and Alpha
		// plays again.
		service.onCompletion(null);
		later(100);
		assertEquals("Alpha.mp3", current());
		app.getSharedPreferences("repeat", 0).edit().putBoolean("repeat", false).commit();
		// With repeat off, shuffle picks a different song.
		service.onCompletion(null);
		later(100);
		assertNotEquals("Alpha.mp3", current());
		prefs("stopAfterOneSong");
		// stopAfterOneSong pauses at once, with no looper time needed.
		service.onCompletion(null);
		assertEquals(MusicService.State.Paused, service.mState);
	}

	@Test
	public void rewindClampsAtStartAndForwardMovesFiveSeconds() {
		play(0);
		later(3000);
		// Rewinding after 3 s cannot go below zero, so the position and the seek bar both stop at
		// the start.
		toService(MusicService.ACTION_REWIND);
		assertTrue(service.getPosition() < 100);
		assertEquals(0, ((SeekBar) view(R.id.musicSeekBar)).getProgress());
		later(3000);
		// Another 3 s of play plus a 5 s forward jump gives at least 8000 ms.
		toService(MusicService.ACTION_FORWARD);
		assertTrue(service.getPosition() >= 8000);
	}

	@Test
	public void audioFocusLossDuckAndRegain() {
		// Both focus preferences must be on for focus changes to act.
		prefs("audioFocus", "audioFocusLost");
		play(0);
		AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE))
				.getLastAudioFocusRequest().listener;
		MediaPlayer player = ReflectionHelpers.getField(service, "mPlayer");
		// Ducking lowers the player volume to 0.1.
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
		assertEquals(0.1f, shadowOf(player).getLeftVolume(), 0.001);
		// A permanent loss stops the player but leaves mState Playing, so a later gain resumes
		// playback and restores full volume.
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		assertFalse(player.isPlaying());
		assertEquals(MusicService.State.Playing, service.mState);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(player.isPlaying());
		assertEquals(1f, shadowOf(player).getLeftVolume(), 0.001);
	}

	@Test
	public void focusLossIsIgnoredWithoutThePreference() {
		play(0);
		AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE))
				.getLastAudioFocusRequest().listener;
		// Without the preferences, a focus loss leaves the player running.
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		assertTrue(((MediaPlayer) ReflectionHelpers.getField(service, "mPlayer")).isPlaying());
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertEquals(MusicService.State.Playing, service.mState);
	}

	@Test
	public void playbackErrorIsShownOnceAndTheNextSongPlays() {
		// Alpha reports a 180000 ms length, prepares with no delay and raises an unknown error 1 s
		// into playback.
		ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(180000, 0);
		broken.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(alpha.getAbsolutePath()), broken);
		start();
		int shown = ShadowToast.shownToastCount();
		tap(0);
		later(3500);
		// Exactly one toast is added: the error message. After it, Beta plays.
		assertEquals(shown + 1, ShadowToast.shownToastCount());
		assertEquals(app.getString(R.string.errorfile), ShadowToast.getTextOfLatestToast());
		assertEquals("Beta.mp3", current());
		assertEquals(MusicService.State.Playing, service.mState);
	}

	@Test
	public void pauseWhilePreparingRaisesNoError() {
		// Preparing Alpha now takes one second.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(alpha.getAbsolutePath()),
				new ShadowMediaPlayer.MediaInfo(180000, 1000)); // a second to prepare
		start();
		int shown = ShadowToast.shownToastCount();
		tap(0);
		// EMULATE makes a call in a wrong player state report an error as on a device; the
		// unchanged toast count then shows that no such call happened.
		shadowOf((MediaPlayer) ReflectionHelpers.getField(service, "mPlayer"))
				.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		// Pause is pressed while Alpha is still preparing.
		click(R.id.bPlayFile);
		later(2000);
		assertEquals(shown, ShadowToast.shownToastCount());
		assertEquals("Alpha.mp3", current());
		// The pause holds once the song is prepared.
		assertEquals(MusicService.State.Paused, service.mState);
		assertFalse(((MediaPlayer) ReflectionHelpers.getField(service, "mPlayer")).isPlaying());
		click(R.id.bPlayFile);
		assertTrue(((MediaPlayer) ReflectionHelpers.getField(service, "mPlayer")).isPlaying());
	}

	@Test
	public void stopMusicStopsThePlayerWithoutAnError() {
		play(0);
		MediaPlayer player = ReflectionHelpers.getField(service, "mPlayer");
		// With EMULATE set, a stop in a wrong player state would report an error. The checks show
		// the same player object is kept, stopped, and the service is in the Stopped state.
		shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		service.stopMusic();
		later(2000);
		assertSame(player, ReflectionHelpers.getField(service, "mPlayer"));
		assertFalse(player.isPlaying());
		assertEquals(MusicService.State.Stopped, service.mState);
	}

	@Test
	public void notificationShowsTheTrackAndItsButtonsActOnTheService() {
		play(0);
		// RemoteViews.apply inflates the foreground notification's layout into a real view, so its
		// buttons can be clicked and their pending intents run.
		View notification = shadowOf(service).getLastForegroundNotification().contentView.apply(app, null);
		assertEquals("Alpha", ((TextView) notification.findViewById(R.id.titleNot)).getText());
		// The second line holds the counter, the artist and the album.
		assertEquals("1/3 Artist A - Rock Album", ((TextView) notification.findViewById(R.id.titleArtistNot)).getText());
		notification.findViewById(R.id.bnextSongNot).performClick();
		later(100);
		assertEquals("Beta.mp3", current());
		notification.findViewById(R.id.bPreviousSongNot).performClick();
		later(100);
		assertEquals("Alpha.mp3", current());
		notification.findViewById(R.id.bPlayFileNot).performClick();
		later(100);
		assertEquals(MusicService.State.Paused, service.mState);
		// The notification's stop button finishes the main activity.
		notification.findViewById(R.id.bstopSongNot).performClick();
		later(100);
		assertTrue(home.isFinishing());
	}

	@Test
	public void mediaButtonSkipsAndLockScreenGetsStateAndTitle() {
		play(0);
		// The platform RemoteControlClient is read through the compat wrapper's field.
		Object client = ReflectionHelpers.getField(ReflectionHelpers.getField(service, "mRemoteControlClientCompat"),
				"mActualRemoteControlClient");
		// The metadata bundle is keyed by the int METADATA_KEY constants written as strings.
		String title = "" + MediaMetadataRetriever.METADATA_KEY_TITLE;
		await(() -> ((Bundle) ReflectionHelpers.getField(client, "mMetadata")).containsKey(title));
		assertEquals("Alpha", ((Bundle) ReflectionHelpers.getField(client, "mMetadata")).getString(title));
		assertEquals(RemoteControlClient.PLAYSTATE_PLAYING, (int) ReflectionHelpers.getField(client, "mPlaybackState"));
		app.sendBroadcast(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT)
				.setComponent(new ComponentName(app, MusicIntentReceiver.class)));
		later(10);
		deliverServiceIntents();
		assertEquals("Beta.mp3", current());
	}

	static Intent key(int action, int code) {
		return new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, code));
	}

	@Test
	public void mediaKeysMapToServiceActions() {
		// The headset hook and play-pause keys both map to the same play-pause action, so the two
		// arrays pair by index.
		int[] codes = { KeyEvent.KEYCODE_MEDIA_PAUSE, KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.KEYCODE_HEADSETHOOK,
				KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_MEDIA_PREVIOUS };
		String[] actions = { MusicService.ACTION_PAUSE, MusicService.ACTION_PLAY, MusicService.ACTION_PLAY_PAUSE,
				MusicService.ACTION_PLAY_PAUSE, MusicService.ACTION_NEXT, MusicService.ACTION_PREVIOUS };
		MusicIntentReceiver receiver = new MusicIntentReceiver();
		for (int i = 0; i < codes.length; i++) {
			// A key release starts no service; only the press does. getNextStartedService removes
			// the intent it returns, so each round checks a fresh start.
			receiver.onReceive(app, key(KeyEvent.ACTION_UP, codes[i]));
			assertNull(shadowOf(app).getNextStartedService());
			receiver.onReceive(app, key(KeyEvent.ACTION_DOWN, codes[i]));
			assertEquals(actions[i], shadowOf(app).getNextStartedService().getAction());
		}
	}

	@Test
	public void headsetUnplugPausesPlugResumesAndCallPauses() {
		// Both headset preferences are needed for the pause on unplug and the resume on plug.
		prefs("pauseHeadset", "resumeHeadset");
		play(0);
		// A plug followed by an unplug pauses playback.
		app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
		later(10);
		assertEquals(MusicService.State.Paused, service.mState);
		// A sticky plug broadcast resumes playback.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		later(100);
		assertEquals(MusicService.State.Playing, service.mState);
		// A ringing call pauses playback.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
				.setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
		later(10);
		assertEquals(MusicService.State.Paused, service.mState);
		// coming back to the app, with the headset still in, resumes nothing
		main.pause().resume();
		later(100);
		assertEquals(MusicService.State.Paused, service.mState);
	}

	@Test
	public void sleepTimerCountsDownStopsAndPausesAtZero() {
		play(0);
		// Item 0 of the sleep timer dialog. It reads 14:59 left just after starting, so it is a
		// fifteen-minute timer. Starting a second timer releases the first timer's wake lock.
		shadowOf(menu(2)).clickOnItem(0);
		PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
		shadowOf(menu(2)).clickOnItem(0);
		assertFalse(first.isHeld());
		later(10);
		assertEquals("Sleep timer: 14:59 minutes left", text(R.id.filler));
		// Cancelling hides the stop button, releases the wake lock and, within two seconds, clears
		// the countdown text.
		click(R.id.bStopSleep);
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertEquals(View.GONE, view(R.id.bStopSleep).getVisibility());
		later(2000);
		assertFalse(text(R.id.filler).startsWith("Sleep"));
		shadowOf(menu(2)).clickOnItem(0);
		assertEquals(View.VISIBLE, view(R.id.bStopSleep).getVisibility());
		// Seventeen minutes is past fifteen: playback pauses, the main activity finishes, the wake
		// lock is released and the tab's status ticks are no longer scheduled.
		later(17 * 60 * 1000);
		assertEquals(MusicService.State.Paused, service.mState);
		assertTrue(home.isFinishing());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		Handler ticks = ReflectionHelpers.getField(tab, "m_handler");
		assertFalse(ticks.hasCallbacks(ReflectionHelpers.getField(tab, "m_statusChecker")));
	}

	@Test
	public void lyricsAskTheLyricsAppForArtistAndTitle() {
		// A fake installed package carrying the lyrics app's package name.
		PackageInfo lyricsApp = new PackageInfo();
		lyricsApp.packageName = "com.musixmatch.android.lyrify";
		shadowOf(app.getPackageManager()).installPackage(lyricsApp);
		play(0);
		// Menu item 3 sends a media search for the current artist and title, addressed to that
		// package.
		menu(3);
		Intent request = shadowOf(home).getNextStartedActivity();
		assertEquals(MediaStore.INTENT_ACTION_MEDIA_SEARCH, request.getAction());
		assertEquals("com.musixmatch.android.lyrify", request.getPackage());
		assertEquals("Artist A", request.getStringExtra(MediaStore.EXTRA_MEDIA_ARTIST));
		assertEquals("Alpha", request.getStringExtra(MediaStore.EXTRA_MEDIA_TITLE));
	}

	@Test
	public void lyricsWithoutTheAppOfferToInstallIt() {
		play(0);
		// Without the package installed, the same item offers to install it, and the positive
		// button opens its store page.
		AlertDialog offer = menu(3);
		assertEquals(app.getString(R.string.installmusix), shadowOf(offer).getMessage());
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		later(10);
		assertEquals("market://details?id=com.musixmatch.android.lyrify",
				shadowOf(home).getNextStartedActivity().getDataString());
	}

	@Test
	public void carModeButtonsActOnTheServiceAndTheNameFollows() {
		play(0);
		// Menu item 4 starts car mode; the activity is built from the intent that was recorded.
		shadowOf(home).clickMenuItem(4);
		CarMode car = Robolectric.buildActivity(CarMode.class, shadowOf(home).getNextStartedActivity()).setup().get();
		later(700);
		TextView name = (TextView) car.findViewById(R.id.musicNameCarMode);
		assertEquals("Alpha", name.getText());
		// The window background is a bitmap, and the next button's first layer is tinted.
		assertTrue(car.getWindow().getDecorView().getBackground() instanceof BitmapDrawable);
		assertNotNull(((LayerDrawable) car.findViewById(R.id.bnextSongCarMode).getBackground()).getDrawable(0).getColorFilter());
		car.findViewById(R.id.bnextSongCarMode).performClick();
		later(150);
		// Car mode buttons reach the service as started intents, so each click is followed by
		// deliverServiceIntents. After a skip, the name on screen follows the new song.
		deliverServiceIntents();
		later(700);
		assertEquals("Beta.mp3", current());
		assertEquals("Beta", name.getText());
		later(5000);
		int before = service.getPosition();
		// After 5 s more of play, the forward button moves at least 5000 ms further.
		car.findViewById(R.id.bnextSongCarModeForward).performClick();
		later(150);
		deliverServiceIntents();
		assertTrue(service.getPosition() >= before + 5000);
		car.findViewById(R.id.bPlayFileCarMode).performClick();
		later(150);
		deliverServiceIntents();
		assertEquals(MusicService.State.Paused, service.mState);
	}
}
