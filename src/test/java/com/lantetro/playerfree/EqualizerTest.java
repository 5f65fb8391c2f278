/*
 * Drives the equalizer screen through Robolectric against shadowed device audio effects. It checks
 * what reaches the service's Equalizer, the shared preferences and the views. Each test first
 * calls play() to start the app and play a song, then open() to build the equalizer activity from
 * the intent the Player tab started. Any further reopen() or restartAndPlay() comes after that.
 * The shadows keep static fields (bands, range, last) that every test shares, so @After puts them
 * back. run() lets posted and delayed work finish before each check.
 */
package com.lantetro.playerfree;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.AudioManager;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Visualizer;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lantetro.playerfree.service.MusicService;
import com.lantetro.playerfree.service.PlayList;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEqualizer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVisualizer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.Arrays;
import java.util.Optional;

/**
 * The equalizer screen, opened from the Player tab while a song plays through MusicService. The
 * audio effects are the device's: a 5-band (or 6-band) equalizer of +-15 dB, a bass boost with
 * strength control and a waveform capture.
 */
@Config(shadows = { EqualizerTest.DeviceEqualizer.class, EqualizerTest.DeviceBassBoost.class,
		EqualizerTest.DeviceVisualizer.class })
public class EqualizerTest extends AppRun {
	// Package name that installDsp registers; the DSP Manager tests compare the started activity's
	// package with it.
	static final String DSP = "com.bel.android.dspmanager";
	ActivityController<EqualizerActivity> eqc;
	EqualizerActivity eq;

	// The shadow statics and MusicService.dspRunning outlive a test, so a six-band or 1200 mB run
	// would otherwise leak into the next one.
	@After
	public void resetDevice() {
		DeviceEqualizer.bands = 5;
		DeviceEqualizer.range = 1500;
		MusicService.dspRunning = false;
	}

	/** Starts the app and plays Alpha from the Songs tab. */
	void play() {
		startApp();
		((ListView) main.get().tabs[1].getView().findViewById(R.id.lvSongs)).performItemClick(null, 0, 0);
		run();
	}

	/** Opens the equalizer from the Player tab. */
	void open() {
		main.get().tabs[2].getView().findViewById(R.id.bOpenEqualizer).performClick();
		// getNextStartedActivity consumes the intent, so open() must follow a click that started
		// an activity.
		reopen(shadowOf(main.get()).getNextStartedActivity());
	}

	void reopen(Intent intent) {
		eqc = Robolectric.buildActivity(EqualizerActivity.class, intent).setup();
		eq = eqc.get();
		run();
	}

	/** Closes the equalizer, the app and its service, then starts the app again and plays Alpha. */
	void restartAndPlay() {
		// Tears down the equalizer, then the main screen, then the service. The checks after
		// play() therefore see what a fresh start restores, not what the live objects still hold.
		eqc.pause().stop().destroy();
		main.pause().stop().destroy();
		service.onDestroy();
		play();
	}

	static void run() {
		// idleFor advances the virtual clock by 500 ms, so delayed messages run as well as ready
		// ones.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	void click(int id) {
		eq.findViewById(id).performClick();
		run();
	}

	void pick(String preset) {
		// Matches presets by their shown text; with no match the selection stays unchanged, and
		// with duplicates the last match wins.
		Spinner spinner = (Spinner) eq.findViewById(R.id.spinner1);
		for (int i = 0; i < spinner.getCount(); i++)
			if (spinner.getItemAtPosition(i).equals(preset))
				spinner.setSelection(i);
		run();
	}

	SeekBar bar(int id) {
		return (SeekBar) eq.findViewById(id);
	}

	String text(int id) {
		return ((TextView) eq.findViewById(id)).getText().toString();
	}

	SharedPreferences prefs(String name) {
		return app.getSharedPreferences(name, 0);
	}

	// Levels are in millibels, and the band count must match too, so a five-level call fails on a
	// six-band device.
	void assertBands(int... levels) {
		Equalizer e = service.getEqualizer();
		assertEquals(levels.length, e.getNumberOfBands());
		for (short b = 0; b < levels.length; b++)
			assertEquals("band " + b, levels[b], e.getBandLevel(b));
	}

	// Registers the package with a launcher activity (ACTION_MAIN, CATEGORY_LAUNCHER), so the app
	// sees DSP Manager as installed and startable.
	void installDsp() throws Exception {
		PackageInfo info = new PackageInfo();
		info.packageName = DSP;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = DSP;
		shadowOf(app.getPackageManager()).installPackage(info);
		ComponentName activity = new ComponentName(DSP, DSP + ".ActivityMusic");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(activity);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(activity, launcher);
	}

	@Test
	public void turnsOnAndOff() {
		play();
		open();
		click(R.id.switchStart);
		pick("Rock");
		assertEquals("Equalizer on", text(R.id.tvEqualizer));
		assertBands(500, 300, -200, 300, 500);
		click(R.id.switchStart);
		assertEquals("Equalizer off", text(R.id.tvEqualizer));
		assertBands(0, 0, 0, 0, 0);
		// Slider progress is level plus range: 0 + 1500 = 1500.
		assertEquals(1500, bar(R.id.sb60).getProgress());
		eqc.pause().stop().destroy();
		// The default is true, so a missing key fails the check instead of passing.
		assertFalse(prefs("equalizer").getBoolean("eqUser", true));
		assertTrue(DeviceVisualizer.last.released);
	}

	@Test
	public void presetIsAppliedAndRestoredOnTheNextSong() {
		play();
		open();
		click(R.id.switchStart);
		pick("Hip-Hop");
		assertBands(700, 600, 0, 300, 500);
		// 700 mB + 1500 = 2200, and fixed presets lock their sliders.
		assertEquals(2200, bar(R.id.sb60).getProgress());
		assertFalse(bar(R.id.sb60).isEnabled());
		assertEquals("Hip-Hop", prefs("equalizer").getString("preset", null));
		restartAndPlay();
		// The restarted service plays again and reapplies Hip-Hop from the stored preset name.
		assertEquals(MusicService.State.Playing, service.mState);
		assertBands(700, 600, 0, 300, 500);
	}

	@Test
	public void sixBandEqualizerTakesTheSixBandLevels() {
		// A six-band device takes the six-value form of Bass and shows the sixth slider. Its label
		// comes from FREQ[5], 16000000 mHz = 16000 Hz, and the six-band flag is saved.
		DeviceEqualizer.bands = 6;
		play();
		open();
		click(R.id.switchStart);
		pick("Bass");
		assertBands(800, 750, 600, 0, 0, 0);
		assertEquals(View.VISIBLE, eq.findViewById(R.id.lastLayoutSeekbar).getVisibility());
		assertTrue(text(R.id.tv16000hz).startsWith("16000 Hz"));
		assertTrue(prefs("SixthBand").getBoolean("SixthBand", false));
	}

	@Test
	public void customPresetStoresTheSlidersAndBringsThemBack() {
		play();
		open();
		click(R.id.switchStart);
		pick("Custom 2");
		assertTrue(bar(R.id.sb60).isEnabled());
		// Band 0 gets 2100 − 1500 = 600 mB and band 2 (910) gets 900 − 1500 = −600 mB.
		bar(R.id.sb60).setProgress(2100);
		bar(R.id.sb910).setProgress(900);
		assertBands(600, 0, -600, 0, 0);
		// The preference keeps the raw slider progress, not the millibel level.
		assertEquals(2100, prefs("equalizer").getInt("custom2seekBar1", 0));
		pick("Flat");
		assertBands(0, 0, 0, 0, 0);
		pick("Custom 2");
		assertBands(600, 0, -600, 0, 0);
		restartAndPlay();
		assertBands(600, 0, -600, 0, 0);
	}

	@Test
	public void customLevelsAreOffsetByTheBandRange() {
		// With a ±1200 mB device the slider max is 2 × 1200 = 2400 and its middle, 1200, is 0 mB.
		// So progress 1500 gives 1500 − 1200 = 300 mB.
		DeviceEqualizer.range = 1200;
		play();
		open();
		click(R.id.switchStart);
		pick("Custom 3");
		assertEquals(2400, bar(R.id.sb230).getMax());
		assertEquals(1200, bar(R.id.sb230).getProgress());
		bar(R.id.sb60).setProgress(1500);
		assertBands(300, 0, 0, 0, 0);
		restartAndPlay();
		assertBands(300, 0, 0, 0, 0);
	}

	@Test
	public void bassBoostAndVolumeSliders() {
		play();
		open();
		SeekBar bass = bar(R.id.seekBarbassBoost);
		// Strength runs 0–1000, so 600 shows as 60 %. The value is saved, set on the BassBoost and
		// enables it.
		assertEquals(1000, bass.getMax());
		bass.setProgress(600);
		assertEquals("Bass 60 %", text(R.id.tvBassText));
		assertEquals(600, prefs("bass").getInt("bass", 0));
		BassBoost boost = DeviceBassBoost.last.real;
		assertEquals(600, boost.getRoundedStrength());
		assertTrue(boost.getEnabled());
		// Volume slider steps map one-to-one onto STREAM_MUSIC volume.
		bar(R.id.seekBarVolume).setProgress(4);
		assertEquals(4, app.getSystemService(AudioManager.class).getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals("Volume 4", text(R.id.tvVolume));
	}

	@Test
	public void visualizerDrawsTheCapturedWaveform() {
		play();
		open();
		click(R.id.switchStart);
		// Samples are read as unsigned bytes: 128 is the middle line, 0 the top and 255 the
		// bottom.
		DeviceVisualizer.last.setSource(new ShadowVisualizer.VisualizerSource() {
			@Override
			public int getWaveForm(byte[] bytes) {
				Arrays.fill(bytes, (byte) 128);
				bytes[1] = 0;
				bytes[2] = (byte) 255;
				return Visualizer.SUCCESS;
			}
		});
		DeviceVisualizer.last.triggerDataCapture();
		View view = ((LinearLayout) eq.findViewById(R.id.vizualizer)).getChildAt(0);
		// A 1023-pixel width gives 1023 segments of four coordinates each, with x advancing one
		// pixel per sample.
		view.layout(0, 0, 1023, 100);
		final float[][] lines = new float[1][];
		// The overridden drawLines records only the last call's points, which is the waveform.
		view.draw(new Canvas(Bitmap.createBitmap(1023, 100, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawLines(float[] points, int offset, int count, Paint paint) {
				lines[0] = Arrays.copyOfRange(points, offset, offset + count);
			}
		});
		assertEquals(1023 * 4, lines[0].length);
		// from sample 0 (silence, middle) to sample 1 (0, top), then to sample 2 (255, bottom)
		assertArrayEquals(new float[] { 0, 50, 1, 0, 1, 0, 2, 99.609375f }, Arrays.copyOf(lines[0], 8), 0.001f);
	}

	@Test
	public void dspManagerIsOfferedAndGetsTheSession() throws Exception {
		// DSP Manager must be installed before the switch is turned on, because turning it on
		// shows the offer dialog.
		installDsp();
		play();
		open();
		click(R.id.switchStart);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		run();
		assertTrue(MusicService.dspRunning);
		// While DSP Manager runs, the built-in equalizer check is false and eqType is saved true.
		// The session broadcast carries the service's audio session id.
		assertFalse(service.checkEqualizer());
		assertTrue(prefs("eqType").getBoolean("eqType", false));
		assertEquals(DSP, shadowOf(eq).getNextStartedActivity().getComponent().getPackageName());
		Intent open = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
		assertEquals(AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION, open.getAction());
		assertEquals(service.getAudioId(), open.getIntExtra(AudioEffect.EXTRA_AUDIO_SESSION, 0));
		// the next song goes to DSP Manager again, before the built-in equalizer that is still on
		restartAndPlay();
		assertTrue(MusicService.dspRunning);
		assertFalse(service.checkEqualizer());
	}

	@Test
	public void decliningDspManagerKeepsTheBuiltInEqualizer() throws Exception {
		// Declining leaves dspRunning false and saves eqType false. The built-in equalizer turns
		// on with flat bands.
		installDsp();
		play();
		open();
		click(R.id.switchStart);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		run();
		assertFalse(MusicService.dspRunning);
		assertFalse(prefs("eqType").getBoolean("eqType", true));
		assertEquals("Equalizer on", text(R.id.tvEqualizer));
		assertBands(0, 0, 0, 0, 0);
	}

	@Test
	public void transportButtonsActOnTheService() {
		play();
		open();
		// deliverServiceIntents hands the buttons' intents to the service. Next moves to Beta,
		// previous back to Alpha, and play toggles to Paused.
		click(R.id.bnextSongE);
		deliverServiceIntents();
		assertEquals(beta, PlayList.instance.playFile());
		click(R.id.bPreviousSongE);
		deliverServiceIntents();
		assertEquals(alpha, PlayList.instance.playFile());
		click(R.id.bPlayFileE);
		deliverServiceIntents();
		assertEquals(MusicService.State.Paused, service.mState);
	}

	@Test
	public void helpDialogShowsOnTheFirstRunOnly() {
		play();
		open();
		// The first open shows the eqdialog help, and a second open adds no shown dialog.
		AlertDialog help = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.eqdialog), shadowOf(help).getMessage());
		int shown = ShadowDialog.getShownDialogs().size();
		reopen(new Intent(app, EqualizerActivity.class));
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void turningOnWithNothingLoadedSaysSo() {
		// Without a song there is no session, so turning on only toasts, the play button stays
		// disabled and no Equalizer is made.
		startApp();
		open();
		click(R.id.switchStart);
		assertEquals(app.getString(R.string.nofileloaded), ShadowToast.getTextOfLatestToast());
		assertFalse(eq.findViewById(R.id.bPlayFileE).isEnabled());
		assertNull(service.getEqualizer());
	}

	@Test
	public void savedOnWithDspManagerRunningAndNothingLoadedOpens() {
		// A saved "on" state with DSP Manager marked running must open with the switch checked and
		// presets disabled, even with nothing loaded.
		prefs("equalizer").edit().putBoolean("eqUser", true).commit();
		MusicService.dspRunning = true;
		startApp();
		open();
		assertTrue(((ToggleButton) eq.findViewById(R.id.switchStart)).isChecked());
		assertFalse(eq.findViewById(R.id.spinner1).isEnabled());
	}

	/** The device's equalizer: a number of bands, a symmetric level range in mB, centre frequencies. */
	@Implements(Equalizer.class)
	public static class DeviceEqualizer extends ShadowEqualizer {
		/**
		 * Read on every parameter query, so tests set them before play() creates the Equalizer.
		 */
		static int bands = 5, range = 1500;
		/**
		 * Centre frequencies in milliHertz, as Equalizer reports them; the sixth is queried only
		 * when bands is 6.
		 */
		static final int[] FREQ = { 60000, 230000, 910000, 3600000, 14000000, 16000000 };

		/**
		 * Answers the band count, the level range (min, then max) and per-band centre frequency.
		 * Any other parameter goes to the base shadow.
		 */
		@Override
		protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer key) {
			// Eight bytes hold either two shorts or one int, in native order to match how the key
			// is read.
			ByteBuffer value = ByteBuffer.allocate(8).order(ByteOrder.nativeOrder());
			// The key's first int is the parameter id; for centre frequency the int at offset 4 is
			// the band index.
			int param = key.order(ByteOrder.nativeOrder()).getInt(0);
			if (param == Equalizer.PARAM_NUM_BANDS)
				value.putShort((short) bands);
			else if (param == Equalizer.PARAM_LEVEL_RANGE)
				value.putShort((short) -range).putShort((short) range);
			else if (param == Equalizer.PARAM_CENTER_FREQ)
				value.putInt(FREQ[key.getInt(4)]);
			else
				return super.getDefaultParameter(key);
			// flip sets the limit to the bytes written, e.g. 4 for the range, and rewinds to 0 for
			// the reader.
			value.flip();
			return Optional.of(value);
		}
	}

	/** The device's bass boost, which supports setting its strength. */
	@Implements(BassBoost.class)
	public static class DeviceBassBoost extends ShadowAudioEffect {
		/**
		 * The most recently constructed shadow, so tests can reach the BassBoost the app made.
		 */
		static DeviceBassBoost last;
		@RealObject
		BassBoost real;

		public DeviceBassBoost() {
			last = this;
		}

		/**
		 * Reports strength as supported (1), so the app may set it; other parameters fall back to
		 * the base shadow.
		 */
		@Override
		protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer key) {
			if (key.order(ByteOrder.nativeOrder()).getInt(0) == BassBoost.PARAM_STRENGTH_SUPPORTED)
				return Optional.of((ByteBuffer) ByteBuffer.allocate(4).order(ByteOrder.nativeOrder()).putInt(1).flip());
			return super.getDefaultParameter(key);
		}
	}

	/** The device's waveform capture: sizes 128 to 1024 bytes, at most 20 captures a second. */
	@Implements(Visualizer.class)
	public static class DeviceVisualizer extends ShadowVisualizer {
		/**
		 * Most recently constructed visualizer shadow; tests feed it a source and trigger
		 * captures.
		 */
		static DeviceVisualizer last;
		boolean released;

		public DeviceVisualizer() {
			last = this;
		}

		@Implementation
		protected static int[] getCaptureSizeRange() {
			return new int[] { 128, 1024 };
		}

		@Implementation
		protected static int getMaxCaptureRate() {
			// Visualizer rates are in milliHertz, so 20000 means 20 captures a second.
			return 20000;
		}

		@Override
		@Implementation
		protected void native_release() {
			released = true;
			super.native_release();
		}
	}
}
