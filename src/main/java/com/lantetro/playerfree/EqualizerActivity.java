/*
 * Runs a screen that controls an audio equalizer, bass boost, music volume and a waveform
 * visualizer for the player service. onStart binds to MusicService. Once it connects,
 * setupEqualizerFxAndUI builds the band sliders from the service's Equalizer range, setPresets
 * applies the preset chosen in the spinner, and setBass wires up the bass slider. The preset
 * choice, the on/off state and three custom slider sets are kept in the "equalizer" preferences
 * file, while the bass level, band count and equalizer type each have their own file. The playback
 * buttons send intents to the service and then enable or disable the sliders, spinner and
 * visualizer to match. While MusicService.dspRunning is set, the built-in equalizer controls stay
 * locked and an external DSP app does the processing instead.
 */
package com.lantetro.playerfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.media.AudioManager;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Visualizer;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.lantetro.playerfree.logic.CheckFullVersion;
import com.lantetro.playerfree.logic.PreferenceProfile;
import com.lantetro.playerfree.logic.Util;
import com.lantetro.playerfree.service.MusicService;

/**
 * Equalizer
 */
public class EqualizerActivity extends Activity implements OnItemSelectedListener, OnClickListener {

	/**
	 * Set in onServiceConnected and cleared in onServiceDisconnected. Binding is asynchronous, so
	 * most methods check it for null before use.
	 */
	MusicService mService = null;

	private AudioManager audioManager = null;
	private static final String TAG = "AudioFx";

	// preferences
	private SharedPreferences preferences;
	/**
	 * Handle to the "equalizer" preferences file, assigned at the end of initialize(). Every save
	 * method writes through it, so calling one before initialize() would throw a
	 * NullPointerException.
	 */
	SharedPreferences savePresets;
	// TextViews
	TextView freqTextView60;
	TextView freqTextView230;
	TextView freqTextView910;
	TextView freqTextView3600;
	TextView freqTextView14000;
	TextView freqTextView16000;
	/**
	 * Minimum and maximum dB labels for each band, filled in setupEqualizerFxAndUI from the
	 * equalizer's millibel range divided by 100.
	 */
	TextView tvminus15_60, tvminus15_230, tvminus15_910, tvminus15_3600, tvminus15_14000, tvplus15_60, tvplus15_230,
			tvplus15_910, tvplus15_3600, tvplus15_14000, tvminus15_16000, tvplus15_16000;
	/**
	 * Status text, written only through setTextEqualizer.
	 */
	TextView tvEqualizer;
	/**
	 * Created in setupVisualizerFxAndUI and released there or in onDestroy; every access is
	 * guarded by the called flag.
	 */
	private Visualizer mVisualizer;
	TextView tvVolume;
	TextView tvBass;

	/**
	 * Displayed text of the last chosen preset, read from the "preset" key.
	 */
	String savedPreset;
	/**
	 * Holds the sixth slider; it is made visible only when the equalizer reports six bands.
	 */
	private LinearLayout lastSeekbar;
	// custom saved seekbars
	int custom1seekBar1 = 0;
	/**
	 * Each value is a slider position from 0 to maxEQLevel - minEQLevel, not a band level.
	 * setPresets turns it into a level by subtracting maxEQLevel, so with a range of -1500..1500 a
	 * stored 1800 becomes 300 mB.
	 */
	int custom1seekBar2 = 0;
	int custom1seekBar3 = 0;
	int custom1seekBar4 = 0;
	int custom1seekBar5 = 0;
	int custom1seekBar6 = 0;
	/**
	 * The second and third sets follow the same layout, stored under keys custom2seekBarN and
	 * custom3seekBarN in the equalizer file.
	 */
	int custom2seekBar1 = 0;
	int custom2seekBar2 = 0;
	int custom2seekBar3 = 0;
	int custom2seekBar4 = 0;
	int custom2seekBar5 = 0;
	int custom2seekBar6 = 0;
	int custom3seekBar1 = 0;
	int custom3seekBar2 = 0;
	int custom3seekBar3 = 0;
	int custom3seekBar4 = 0;
	int custom3seekBar5 = 0;
	int custom3seekBar6 = 0;

	// SeekBars
	SeekBar bar60;
	SeekBar bar230;
	SeekBar bar910;
	SeekBar bar3600;
	SeekBar bar14000;
	/**
	 * Used only when the equalizer has six bands; disableSeekBars and enableSeekBars touch it only
	 * when sixthBand is true.
	 */
	SeekBar bar16000;
	// Spinner
	String[] items;
	/**
	 * Lists items. Its selected text is both the value saved as "preset" and the string setPresets
	 * matches against.
	 */
	Spinner spinner;

	// switches and buttons
	ToggleButton startEqualizer;
	private ToggleButton play;
	private Button previous, next;
	/**
	 * eqType is true after the user chose the external DSP path in onClick and false for the
	 * built-in equalizer. sixthBand mirrors the "SixthBand" preferences file.
	 */
	boolean eqType, sixthBand;
	/**
	 * At most one of custom1..custom3 is true; it selects which custom set the slider listeners
	 * write into. bolCheck is the on/off state persisted as "eqUser". called is true once a
	 * Visualizer object exists.
	 */
	boolean custom1, custom2, custom3, bolCheck, called;
	/**
	 * Height in dp, multiplied by the display density in initialize; at density 2.0 this gives 100
	 * px.
	 */
	private static final float VISUALIZER_HEIGHT_DIP = 50f;
	private LinearLayout mLinearLayout;
	private VisualizerView mVisualizerView;
	/**
	 * Re-read from mService.getEqualizer() inside each slider listener rather than relied on from
	 * an earlier call.
	 */
	private Equalizer mEqualizer;

	// seekbars
	SeekBar seekBarVolume, bassBoost;
	boolean bass = true;
	// toast
	boolean canNotBass = true;
	// theme
	private int theme;

	@Override
	public void onCreate(Bundle icicle) {
		// Order matters. theme must be read before initialize(), which picks drawables from it,
		// and initialize() must run before loadEqualizer(), which uses the spinner, the toggle and
		// the views.
		super.onCreate(icicle);
		// Default preferences, read in onResume for the portrait lock.
		preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

		theme = PreferenceProfile.getInstance(this).getTheme();
		Util.setTheme(this);
		setContentView(R.layout.equalizer);
		this.initialize();
		this.initControls();

		// Restores the toggle, labels and custom sets before the service is bound, so no band
		// level is applied yet.
		this.loadEqualizer(this);
		loadSixtbBand();
		// No Visualizer exists yet; only setupVisualizerFxAndUI sets this to true.
		called = false;

		// Runs last so the one-time dialog appears over a fully built screen.
		doFirstRun();
	}

	/**
	 * Shows an information dialog on the first launch only, tracked by "isFirstRun" in the "first"
	 * file. The flag is written right after show(), so the dialog is not shown again even if the
	 * user leaves without pressing OK.
	 */
	private void doFirstRun() {
		SharedPreferences settings = getSharedPreferences("first", Context.MODE_PRIVATE);
		if (settings.getBoolean("isFirstRun", true)) {
			// the app is being launched for first time, do something

			new AlertDialog.Builder(this).setIcon(R.drawable.eq).setTitle(R.string.equalizer)
					.setMessage(R.string.eqdialog).setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int id) {
							// done
						}
					}).show();

			// record the fact that the app has been started at least once
			Editor editor = settings.edit();
			editor.putBoolean("isFirstRun", false);
			// commit writes synchronously before the method returns.
			editor.commit();
		}
	}

	/**
	 * Does nothing until the service is bound; it is called from onServiceConnected. The stored
	 * bass value ranges from 0 to 1000 and is shown as a percentage by integer division, so 755
	 * shows as "Bass 75 %".
	 */
	public void setBass() {
		if (mService != null) {

			// bass boost
			int bass = getSharedPreferences("bass", Context.MODE_PRIVATE).getInt("bass", 0);
			// While the external DSP is running, the label omits the percentage because the stored
			// value is not in effect.
			if (MusicService.dspRunning) {
				tvBass.setText("Bass");
			} else {
				tvBass.setText("Bass " + bass / 10 + " %");
			}

			// set bass
			bassBoost.setMax(1000);
			bassBoost.setProgress(bass);
			// On the first call no listener is attached yet, so the setProgress above does not
			// save or apply the value again.
			bassBoost.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {

				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// The value is saved before it is applied, so it persists even if
					// mService.setBass throws.
					if (!MusicService.dspRunning) {
						saveBass(progress);
						try {
							mService.setBass(progress);
						} catch (Exception e) {
							e.printStackTrace();
						}
						tvBass.setText("Bass " + progress / 10 + " %");

					} else {
						// canNotBass limits the warning to one toast per activity instance. The
						// slider still moves, but nothing is saved or applied.
						if (canNotBass)
							Toast.makeText(getApplicationContext(), "Cannot use bass boost. DSP Manager is in used",
									Toast.LENGTH_SHORT).show();
						canNotBass = false;
					}
				}
			});
		}
	}

	/**
	 * Ties the volume slider directly to the STREAM_MUSIC index, with its maximum taken from
	 * getStreamMaxVolume. setVolumeControlStream makes the hardware volume keys adjust the same
	 * stream.
	 */
	private void initControls() {
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		try {
			audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
			seekBarVolume.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
			// Progress is set before the listener is attached, so restoring the current volume
			// does not write it back.
			seekBarVolume.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
			tvVolume = (TextView) findViewById(R.id.tvVolume);

			tvVolume.setText("Volume " + audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

			seekBarVolume.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {

				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Flags 0 change the volume without showing the system volume panel.
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
					tvVolume.setText("Volume " + progress);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Binding is asynchronous; all setup that needs the service happens in
	 * mConnection.onServiceConnected.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		Intent intentMusic = new Intent(this, MusicService.class);
		// BIND_AUTO_CREATE creates the service if it is not already running.
		bindService(intentMusic, mConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the custom flags so a slider callback during teardown cannot write into a custom
		// set.
		custom1 = custom2 = custom3 = false;
		// Persists bolCheck so loadEqualizer restores the toggle on the next start.
		saveEqOnOff();
		// Released whether or not onPause or the toggle has disabled it.
		if (called) {
			if (mVisualizer.getEnabled()) {
				mVisualizer.setEnabled(false);
			}
			mVisualizer.release();
		}
		// Matches the bindService call made in onStart.
		unBindService();
	}

	public void saveEqOnOff() {
		// Stores the on/off state under "eqUser" in the "equalizer" file, which loadEqualizer reads
		// at the next start.
		Editor editor = savePresets.edit();
		editor.putBoolean("eqUser", bolCheck);
		editor.commit(); // Very important
		Log.d(TAG, "boolean saved");
	}

	/**
	 * Stores the displayed preset text under "preset". loadEqualizer maps it back to a position
	 * with SelectSpinnerItemByValue, so text that no longer matches any item, for example after a
	 * language change, falls back to position 0.
	 */
	public void saveSpinnerType(String toSave) {
		Editor editor = savePresets.edit();
		editor.putString("preset", toSave);
		editor.commit(); // Very important
		Log.d(TAG, "boolean saved");
	}

	/**
	 * type is the full key, such as "custom2seekBar4". Each call commits at once, so dragging a
	 * slider writes on every progress step.
	 */
	public void saveCustomLevel(String type, int seekValue) {
		Editor editor = savePresets.edit();
		editor.putInt(type, seekValue);
		editor.commit(); // Very important
		Log.d(TAG, "boolean saved");
	}

	/**
	 * Restores the on/off toggle, the enabled state of the controls, the status label, all
	 * eighteen custom slider values and the selected preset. Setting the spinner position can lead
	 * to onItemSelected, which saves the preset and calls setPresets; before the service is bound,
	 * that call changes nothing.
	 */
	public void loadEqualizer(Context context) {
		// This is the same file as savePresets.
		SharedPreferences settings = context.getSharedPreferences("equalizer", Context.MODE_PRIVATE);

		// The default is false, so a fresh install starts with the equalizer off.
		bolCheck = settings.getBoolean("eqUser", false);
		if (bolCheck) {
			// While the external DSP is running, the built-in controls stay locked even when the
			// saved state is on.
			if (!MusicService.dspRunning) {
				spinner.setEnabled(true);
			} else {
				spinner.setEnabled(false);
				disableSeekBars();
			}

			// setChecked does not fire the OnClickListener, so onClick's enable logic does not run
			// here.
			startEqualizer.setChecked(bolCheck);
		} else {
			startEqualizer.setChecked(bolCheck);
			spinner.setEnabled(false);
			disableSeekBars();
		}

		// Must run before setTextEqualizer, which reads eqType.
		loadEqType();
		setTextEqualizer(eqType, bolCheck);

		// Custom 1
		custom1seekBar1 = settings.getInt("custom1seekBar1", 0);
		custom1seekBar2 = settings.getInt("custom1seekBar2", 0);
		custom1seekBar3 = settings.getInt("custom1seekBar3", 0);
		custom1seekBar4 = settings.getInt("custom1seekBar4", 0);
		custom1seekBar5 = settings.getInt("custom1seekBar5", 0);
		custom1seekBar6 = settings.getInt("custom1seekBar6", 0);

		// Custom 2
		custom2seekBar1 = settings.getInt("custom2seekBar1", 0);
		custom2seekBar2 = settings.getInt("custom2seekBar2", 0);
		custom2seekBar3 = settings.getInt("custom2seekBar3", 0);
		custom2seekBar4 = settings.getInt("custom2seekBar4", 0);
		custom2seekBar5 = settings.getInt("custom2seekBar5", 0);
		custom2seekBar6 = settings.getInt("custom2seekBar6", 0);

		// Custom 3
		custom3seekBar1 = settings.getInt("custom3seekBar1", 0);
		custom3seekBar2 = settings.getInt("custom3seekBar2", 0);
		custom3seekBar3 = settings.getInt("custom3seekBar3", 0);
		custom3seekBar4 = settings.getInt("custom3seekBar4", 0);
		custom3seekBar5 = settings.getInt("custom3seekBar5", 0);
		custom3seekBar6 = settings.getInt("custom3seekBar6", 0);

		// load saved spinner
		savedPreset = settings.getString("preset", null);
		spinner.setSelection(SelectSpinnerItemByValue(savedPreset));

	}

	/**
	 * Linear scan that returns the index of the last item equal to value, or 0 when none matches.
	 * For example, a value equal to items[3] gives 3.
	 */
	public int SelectSpinnerItemByValue(String value) {
		int iTemp = 0;
		for (int iLoop = 0; iLoop < items.length; iLoop++) {
			if (items[iLoop].equals(value))
				iTemp = iLoop;
		}
		return iTemp;
	}

	/**
	 * In onServiceConnected, setupEqualizerFxAndUI must run first: it sets each slider's maximum
	 * and listener, so the setProgress values in setPresets are not clamped to the default range.
	 */
	private final ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			MusicService.LocalBinder binder = (MusicService.LocalBinder) service;
			mService = binder.getService();
			setupEqualizerFxAndUI();
			// The spinner always holds the preset items, so a selected item exists here.
			String eq = spinner.getSelectedItem().toString();
			setPresets(eq);
			setBass();

		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// The service was lost; later null checks on mService stop the screen from using it.
			mService = null;
		}
	};

	/**
	 * Also clears all custom flags, so any later slider movement is not written into a custom set.
	 * Every built-in preset branch in setPresets calls this after placing the sliders.
	 */
	public void disableSeekBars() {

		bar60.setEnabled(false);
		bar230.setEnabled(false);
		bar910.setEnabled(false);
		bar3600.setEnabled(false);
		bar14000.setEnabled(false);
		if (sixthBand)
			bar16000.setEnabled(false);

		custom1 = false;
		custom2 = false;
		custom3 = false;
	}

	/**
	 * Does not set any custom flag; setPresets sets the flag for the chosen set before calling
	 * this.
	 */
	public void enableSeekBars() {

		bar60.setEnabled(true);
		bar230.setEnabled(true);
		bar910.setEnabled(true);
		bar3600.setEnabled(true);
		bar14000.setEnabled(true);
		if (sixthBand)
			bar16000.setEnabled(true);
	}

	/**
	 * getApplicationInfo throws NameNotFoundException when the package is absent, which is mapped
	 * to false.
	 */
	public boolean isDSPInstalled() {
		PackageManager pm = getPackageManager();
		try {
			pm.getApplicationInfo("com.bel.android.dspmanager", 0);
			return true;
		} catch (NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * This class only calls it with true, from setupEqualizerFxAndUI when six bands are found.
	 */
	public void saveSixtbBand(boolean value) {
		SharedPreferences settings = getSharedPreferences("SixthBand", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("SixthBand", value);
		editor.commit();
	}

	/**
	 * Defaults to false, meaning five bands, until setup has seen a sixth.
	 */
	public void loadSixtbBand() {
		sixthBand = getSharedPreferences("SixthBand", Context.MODE_PRIVATE).getBoolean("SixthBand", false);
	}

	/**
	 * Also refreshes the status label using the current bolCheck.
	 */
	public void saveEqType(boolean value) {
		SharedPreferences settings = getSharedPreferences("eqType", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("eqType", value);
		editor.commit();
		setTextEqualizer(value, bolCheck);
	}

	/**
	 * With type true, the label reflects only MusicService.dspRunning and ignores check; otherwise
	 * it reflects check. For example, type false with check true shows the equalizer name followed
	 * by " on".
	 */
	public void setTextEqualizer(boolean type, boolean check) {

		if (type) {
			if (MusicService.dspRunning) {
				tvEqualizer.setText("DSP Manager on");
			} else {
				tvEqualizer.setText("DSP Manager off");
			}
		} else {
			if (check) {
				tvEqualizer.setText(getString(R.string.equalizer) + " on");
			} else {
				tvEqualizer.setText(getString(R.string.equalizer) + " off");
			}
		}
	}

	/**
	 * Stores the raw slider progress, from 0 to 1000.
	 */
	public void saveBass(int progress) {
		SharedPreferences settings = getSharedPreferences("bass", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("bass", progress);
		editor.commit();
	}

	/**
	 * For the toggle, isChecked already holds the new state by the time onClick runs.
	 */
	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.switchStart:
			if (startEqualizer.isChecked()) {
				// When the external DSP app is installed, the user chooses between it ("Yes") and
				// the built-in equalizer ("No").
				if (isDSPInstalled()) {

					new AlertDialog.Builder(this)
							.setTitle(R.string.dspinstalled)
							.setMessage(R.string.startdsp)
							.setNegativeButton("No", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0, int arg1) {

									// bolCheck and the type are set before setup so the status
									// label shows the built-in equalizer as on.
									bolCheck = true;
									saveEqType(false);
									Toast.makeText(getApplicationContext(), R.string.equalizeron, Toast.LENGTH_SHORT)
											.show();
									spinner.setEnabled(true);
									setupEqualizerFxAndUI();
									String eq = spinner.getSelectedItem().toString();
									setPresets(eq);
								}
							})

							.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									// Needs a bound service with a loaded player. Without a
									// player, this branch only shows a toast and locks the
									// sliders.
									if (mService != null) {
										if (mService.hasPlayer()) {
											mService.startDSPManager();
											bolCheck = true;
											saveEqType(true);
											// Opens the external app so the user can adjust its
											// settings there.
											Intent launchIntent = getPackageManager().getLaunchIntentForPackage(
													"com.bel.android.dspmanager");
											startActivity(launchIntent);
											Toast.makeText(getApplicationContext(), "DSP Manager is on",
													Toast.LENGTH_SHORT).show();
										} else {
											Toast.makeText(getApplicationContext(), R.string.nofileloaded,
													Toast.LENGTH_SHORT).show();
											disableSeekBars();
										}

									}

								}
							}).show();
				} else {
					// Without the external app, the built-in equalizer is set up directly.
					setupEqualizerFxAndUI();
					String eq = spinner.getSelectedItem().toString();
					setPresets(eq);
				}
			} else {
				// Turning off takes one of two paths, depending on whether the external DSP is the
				// active processor.
				if (mService != null) {
					if (MusicService.dspRunning) {
						// Stops the external DSP through the service, marks the equalizer off,
						// locks the controls and pauses the visualizer.
						mService.stopDSPManager();
						bolCheck = false;
						setTextEqualizer(true, bolCheck);
						disableSeekBars();
						spinner.setEnabled(false);
						Toast.makeText(this, "DSP Manager is off", Toast.LENGTH_SHORT).show();
						if (called) {
							if (mVisualizer.getEnabled())
								mVisualizer.setEnabled(false);
						}

					} else {
						Toast.makeText(this, R.string.equalizeroff, Toast.LENGTH_SHORT).show();
						bolCheck = false;
						setTextEqualizer(false, bolCheck);
						// Runs before the sliders are moved, so the custom flags are already
						// cleared and their listeners do not overwrite a saved custom set.
						disableSeekBars();
						spinner.setEnabled(false);
						mEqualizer = mService.getEqualizer();
						if (mEqualizer != null) {

							// The sliders are reset to maxEQLevel, which is the 0 mB position for
							// a symmetric range: -1500..1500 gives a slider maximum of 3000 and a
							// centre of 1500.
							short maxEQLevel = mEqualizer.getBandLevelRange()[1];
							// zero EQ
							mEqualizer.setBandLevel((short) 0, (short) 0);
							mEqualizer.setBandLevel((short) 1, (short) 0);
							mEqualizer.setBandLevel((short) 2, (short) 0);
							mEqualizer.setBandLevel((short) 3, (short) 0);
							mEqualizer.setBandLevel((short) 4, (short) 0);
							// A last index of 5 means the equalizer has six bands.
							short lastBand = (short) (mEqualizer.getNumberOfBands() - 1);
							if (lastBand == 5)
								mEqualizer.setBandLevel(lastBand, (short) 0);

							// Seekbars zero
							bar60.setProgress(maxEQLevel);
							bar230.setProgress(maxEQLevel);
							bar910.setProgress(maxEQLevel);
							bar3600.setProgress(maxEQLevel);
							bar14000.setProgress(maxEQLevel);
							if (lastBand == 5)
								bar16000.setProgress(maxEQLevel);
							// The visualizer is paused while the equalizer is off.
							if (called) {
								if (mVisualizer.getEnabled())
									mVisualizer.setEnabled(false);
							}
						}
					}

				}
			}
			break;

		case R.id.bPreviousSongE:
			// Asks the service to go back a track, marks the play toggle as playing, then
			// re-enables the controls that the equalizer state allows.
			Log.d("playeraaa", "KEYCODE_MEDIA_PLAY_Previous");
			Intent previous = new Intent(this, MusicService.class);
			previous.setAction("com.lantetro.player.action.REWIND");
			startService(previous);
			play.setChecked(true);
			// Custom presets are recognized by their English or German display text; only those
			// make the sliders editable.
			String eq = spinner.getSelectedItem().toString();
			if (startEqualizer.isChecked()) {
				if (!MusicService.dspRunning) {
					spinner.setEnabled(true);

					if (eq.equals("Custom 1") || eq.equals("Custom 2") || eq.equals("Custom 3")
							|| eq.equals("Benutzerdefiniert 1") || eq.equals("Benutzerdefiniert 2")
							|| eq.equals("Benutzerdefiniert 3")) {
						enableSeekBars();
					}
				}
				// Resumes waveform capture while the equalizer is on.
				if (called) {
					if (!mVisualizer.getEnabled())
						mVisualizer.setEnabled(true);
				}
			}
			break;

		case R.id.bPlayFileE:
			// Toggles playback in the service. play.isChecked already reflects the new state when
			// this runs.
			Log.d("playeraaa", "KEYCODE_MEDIA_PLAY_PAUSE");
			Intent pause = new Intent(this, MusicService.class);
			pause.setAction("com.lantetro.player.action.PLAY_PAUSE");
			startService(pause);
			String eq2 = spinner.getSelectedItem().toString();
			if (play.isChecked()) {
				if (startEqualizer.isChecked()) {
					if (!MusicService.dspRunning) {
						spinner.setEnabled(true);
						if (eq2.equals("Custom 1") || eq2.equals("Custom 2") || eq2.equals("Custom 3")
								|| eq2.equals("Benutzerdefiniert 1") || eq2.equals("Benutzerdefiniert 2")
								|| eq2.equals("Benutzerdefiniert 3")) {
							enableSeekBars();
						}
					}
					if (called) {
						if (!mVisualizer.getEnabled())
							mVisualizer.setEnabled(true);
					}
				}
			} else {
				// On pause, the custom sliders and the spinner are locked and the visualizer stops
				// capturing.
				if (startEqualizer.isChecked()) {
					if (!MusicService.dspRunning) {
						if (eq2.equals("Custom 1") || eq2.equals("Custom 2") || eq2.equals("Custom 3")
								|| eq2.equals("Benutzerdefiniert 1") || eq2.equals("Benutzerdefiniert 2")
								|| eq2.equals("Benutzerdefiniert 3")) {
							disableSeekBars();
						}
						spinner.setEnabled(false);
					}
					if (called) {
						if (mVisualizer.getEnabled())
							mVisualizer.setEnabled(false);
					}

				}

			}

			break;

		case R.id.bnextSongE:
			// Skips to the next track, with the same control refresh as the previous-track button.
			Log.d("playeraaa", "KEYCODE_MEDIA_PLAY_SKIP");
			Intent next = new Intent(this, MusicService.class);
			next.setAction("com.lantetro.player.action.SKIP");
			startService(next);
			play.setChecked(true);
			String eq1 = spinner.getSelectedItem().toString();

			if (startEqualizer.isChecked()) {
				if (!MusicService.dspRunning) {
					spinner.setEnabled(true);
					if (eq1.equals("Custom 1") || eq1.equals("Custom 2") || eq1.equals("Custom 3")
							|| eq1.equals("Benutzerdefiniert 1") || eq1.equals("Benutzerdefiniert 2")
							|| eq1.equals("Benutzerdefiniert 3")) {
						enableSeekBars();
					}
				}
				if (called) {
					if (!mVisualizer.getEnabled())
						mVisualizer.setEnabled(true);
				}
			}
			break;

		}
	}

	/**
	 * Finds every view and wires the toggle, spinner and transport buttons to this activity. It
	 * also builds the preset list and adds the visualizer view, applies light button drawables
	 * according to the theme, and opens the equalizer preferences file. onCreate calls it before
	 * loadEqualizer, which needs all of these.
	 */
	public void initialize() {
		mLinearLayout = (LinearLayout) findViewById(R.id.vizualizer);

		lastSeekbar = (LinearLayout) findViewById(R.id.lastLayoutSeekbar);
		startEqualizer = (ToggleButton) findViewById(R.id.switchStart);
		startEqualizer.setOnClickListener(this);
		freqTextView60 = (TextView) findViewById(R.id.tv60hz);
		freqTextView230 = (TextView) findViewById(R.id.tv230hz);
		freqTextView910 = (TextView) findViewById(R.id.tv910hz);
		freqTextView3600 = (TextView) findViewById(R.id.tv3600hz);
		freqTextView14000 = (TextView) findViewById(R.id.tv14000hz);
		freqTextView16000 = (TextView) findViewById(R.id.tv16000hz);
		tvminus15_60 = (TextView) findViewById(R.id.tvminus15_60);
		tvplus15_60 = (TextView) findViewById(R.id.tvplus15_60);
		tvminus15_230 = (TextView) findViewById(R.id.tvminus15_230);
		tvplus15_230 = (TextView) findViewById(R.id.tvplus15_230);
		tvminus15_910 = (TextView) findViewById(R.id.tvminus15_910);
		tvplus15_910 = (TextView) findViewById(R.id.tvplus15_910);
		tvminus15_3600 = (TextView) findViewById(R.id.tvminus15_3600);
		tvplus15_3600 = (TextView) findViewById(R.id.tvplus15_3600);
		tvminus15_14000 = (TextView) findViewById(R.id.tvminus15_14000);
		tvplus15_14000 = (TextView) findViewById(R.id.tvplus15_14000);
		tvminus15_16000 = (TextView) findViewById(R.id.tvminus15_16000);
		tvplus15_16000 = (TextView) findViewById(R.id.tvplus15_16000);
		tvEqualizer = (TextView) findViewById(R.id.tvEqualizer);
		tvBass = (TextView) findViewById(R.id.tvBassText);
		bar60 = (SeekBar) findViewById(R.id.sb60);
		bar230 = (SeekBar) findViewById(R.id.sb230);
		bar910 = (SeekBar) findViewById(R.id.sb910);
		bar3600 = (SeekBar) findViewById(R.id.sb3600);
		bar14000 = (SeekBar) findViewById(R.id.sb14000);
		bar16000 = (SeekBar) findViewById(R.id.sb16000);

		seekBarVolume = (SeekBar) findViewById(R.id.seekBarVolume);
		bassBoost = (SeekBar) findViewById(R.id.seekBarbassBoost);

		// The order of this array fixes the spinner positions; flat at index 0 is the fallback
		// selection.
		items = new String[] { getString(R.string.flat), getString(R.string.dance), getString(R.string.hiphop),
				getString(R.string.pop), getString(R.string.rock), getString(R.string.bass), getString(R.string.custom1),
				getString(R.string.custom2), getString(R.string.custom3) };

		spinner = (Spinner) findViewById(R.id.spinner1);

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		// Setting the listener here means the setSelection call in loadEqualizer can reach
		// onItemSelected.
		spinner.setOnItemSelectedListener(this);

		// Create the visualizer view and add it to the layout.

		mVisualizerView = new VisualizerView(this);
		// Fills the width; the height is 50 dp converted to pixels, with a layout weight of 1.
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
				(int) (VISUALIZER_HEIGHT_DIP * getResources().getDisplayMetrics().density), 1f);
		mVisualizerView.setLayoutParams(param);
		mLinearLayout.addView(mVisualizerView);

		play = (ToggleButton) findViewById(R.id.bPlayFileE);
		play.setOnClickListener(this);
		previous = (Button) findViewById(R.id.bPreviousSongE);
		previous.setOnClickListener(this);
		next = (Button) findViewById(R.id.bnextSongE);
		next.setOnClickListener(this);

		// The black theme keeps the default drawables. White, red, green and blue switch to light
		// buttons only when the full version is installed, and any other theme always switches.
		if (theme != FolderPlayerActivity.COLOR_SCHEME_BLACK) {
			if (theme == FolderPlayerActivity.COLOR_SCHEME_WHITE || theme == FolderPlayerActivity.COLOR_SCHEME_RED
					|| theme == FolderPlayerActivity.COLOR_SCHEME_GREEN
					|| theme == FolderPlayerActivity.COLOR_SCHEME_BLUE) {

				if (CheckFullVersion.getInstance(this).isFullInstalled()) {
					setBaseLightTheme();
				}
			} else {
				setBaseLightTheme();
			}
		}
		// Must be set before loadEqualizer and before any save method runs.
		savePresets = getSharedPreferences("equalizer", Context.MODE_PRIVATE);
	}

	/**
	 * Dereferences the toggle and transport buttons, so it must run after initialize has found
	 * them.
	 */
	private void setBaseLightTheme() {
		startEqualizer.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.bg_eq, 0, 0);
		previous.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.previous_white, 0, 0);
		previous.setBackgroundResource(R.drawable.custom_button_player_light);
		next.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.next_white, 0, 0);
		next.setBackgroundResource(R.drawable.custom_button_player_light);
		play.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.bg_play_pause, 0, 0);
		play.setBackgroundResource(R.drawable.custom_button_player_light);
	}

	public void loadEqType() {
		// Defaults to false, meaning the built-in equalizer.
		eqType = getSharedPreferences("eqType", Context.MODE_PRIVATE).getBoolean("eqType", false);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Uses the selected text rather than the position, and saves it before applying, so the
		// choice persists even while the service is unbound.
		String eq = spinner.getSelectedItem().toString();
		saveSpinnerType(eq);
		setPresets(eq);

	}

	/**
	 * First syncs the play toggle with the service state: Stopped or Paused clears it, Preparing
	 * or Playing sets it, and any other state leaves it unchanged. A preset is applied only when
	 * the toggle is on, the external DSP is off, the service is bound and a player exists.
	 */
	public void setPresets(String eq) {
		if (mService != null) {
			switch (mService.mState) {
			case Stopped:
			case Paused:
				play.setChecked(false);
				break;
			case Preparing:
			case Playing:
				play.setChecked(true);
				break;
			default:
				break;
			}
		}
		if (startEqualizer.isChecked()) {
			if (!MusicService.dspRunning) {
				if (mService != null) {
					if (mService.hasPlayer()) {
						// Creates the service's Equalizer on first need. If it is unsupported, the
						// method returns with a toast and leaves the sliders unchanged.
						if (!mService.checkEqualizer()) {
							boolean supported = mService.setEqualizer();
							if (!supported) {
								Util.showToast(this, "Equalizer not supported");
								return;
							}
						}

						mEqualizer = mService.getEqualizer();
						// Used as the offset between level and slider position: position =
						// maxEQLevel + level. With -1500..1500, a level of 600 gives position
						// 2100, and the listener maps that back to -1500 + 2100 = 600.
						final short maxEQLevel = mEqualizer.getBandLevelRange()[1];

						// All custom flags are cleared before matching; only a custom branch sets
						// one again.
						custom1 = false;
						custom2 = false;
						custom3 = false;

						// A last index of 5 selects the six-band tables; anything else uses the
						// five-band tables.
						short lastBand = (short) (mEqualizer.getNumberOfBands() - 1);
						// Reloaded so disableSeekBars and enableSeekBars include bar16000 once
						// setup has recorded a sixth band.
						loadSixtbBand();
						if (eq.equals("Dance")) {

							// Levels are in millibels, so 600 is +6 dB. The five-band values are
							// the six-band ones without the second entry.
							if (lastBand == 5) {
								mEqualizer.setBandLevel((short) 0, (short) 600);
								mEqualizer.setBandLevel((short) 1, (short) 600);
								mEqualizer.setBandLevel((short) 2, (short) 0);
								mEqualizer.setBandLevel((short) 3, (short) 200);
								mEqualizer.setBandLevel((short) 4, (short) 400);
								mEqualizer.setBandLevel((short) 5, (short) 100);

							} else {
								mEqualizer.setBandLevel((short) 0, (short) 600);
								mEqualizer.setBandLevel((short) 1, (short) 0);
								mEqualizer.setBandLevel((short) 2, (short) 200);
								mEqualizer.setBandLevel((short) 3, (short) 400);
								mEqualizer.setBandLevel((short) 4, (short) 100);
							}
							// The sliders are set from the levels the effect reports back. Each
							// setProgress fires that band's listener, which sets the same level
							// again, and nothing is stored because no custom flag is set.
							short band1 = mEqualizer.getBandLevel((short) 0);
							short band2 = mEqualizer.getBandLevel((short) 1);
							short band3 = mEqualizer.getBandLevel((short) 2);
							short band4 = mEqualizer.getBandLevel((short) 3);
							short band5 = mEqualizer.getBandLevel((short) 4);
							short band6 = 0;
							if (lastBand == 5)
								band6 = mEqualizer.getBandLevel((short) 5);

							bar60.setProgress(maxEQLevel + band1);
							bar230.setProgress(maxEQLevel + band2);
							bar910.setProgress(maxEQLevel + band3);
							bar3600.setProgress(maxEQLevel + band4);
							bar14000.setProgress(maxEQLevel + band5);
							if (lastBand == 5)
								bar16000.setProgress(maxEQLevel + band6);
							// Built-in presets cannot be edited, so the sliders are locked after
							// being placed.
							disableSeekBars();
						}

						else if (eq.equals("Flat") || eq.equals("Neutral") || eq.equals("Ploche") || eq.equals("Duz")) {

							// Flat is matched under four localized names and sets every band to 0
							// mB.
							if (lastBand == 5) {
								mEqualizer.setBandLevel((short) 0, (short) 0);
								mEqualizer.setBandLevel((short) 1, (short) 0);
								mEqualizer.setBandLevel((short) 2, (short) 0);
								mEqualizer.setBandLevel((short) 3, (short) 0);
								mEqualizer.setBandLevel((short) 4, (short) 0);

								mEqualizer.setBandLevel((short) 5, (short) 0);
							} else {
								mEqualizer.setBandLevel((short) 0, (short) 0);
								mEqualizer.setBandLevel((short) 1, (short) 0);
								mEqualizer.setBandLevel((short) 2, (short) 0);
								mEqualizer.setBandLevel((short) 3, (short) 0);
								mEqualizer.setBandLevel((short) 4, (short) 0);

							}
							short band1 = mEqualizer.getBandLevel((short) 0);
							short band2 = mEqualizer.getBandLevel((short) 1);
							short band3 = mEqualizer.getBandLevel((short) 2);
							short band4 = mEqualizer.getBandLevel((short) 3);
							short band5 = mEqualizer.getBandLevel((short) 4);
							short band6 = 0;
							if (lastBand == 5)
								band6 = mEqualizer.getBandLevel((short) 5);

							bar60.setProgress(maxEQLevel + band1);
							bar230.setProgress(maxEQLevel + band2);
							bar910.setProgress(maxEQLevel + band3);
							bar3600.setProgress(maxEQLevel + band4);
							bar14000.setProgress(maxEQLevel + band5);
							if (lastBand == 5)
								bar16000.setProgress(maxEQLevel + band6);
							disableSeekBars();

						} else if (eq.equals("Hip-Hop")) {

							// Hip-Hop: the five-band table is the six-band one without its third
							// entry.
							if (lastBand == 5) {
								mEqualizer.setBandLevel((short) 0, (short) 700);
								mEqualizer.setBandLevel((short) 1, (short) 600);
								mEqualizer.setBandLevel((short) 2, (short) 400);
								mEqualizer.setBandLevel((short) 3, (short) 0);
								mEqualizer.setBandLevel((short) 4, (short) 300);
								mEqualizer.setBandLevel((short) 5, (short) 500);
							} else {
								mEqualizer.setBandLevel((short) 0, (short) 700);
								mEqualizer.setBandLevel((short) 1, (short) 600);
								mEqualizer.setBandLevel((short) 2, (short) 0);
								mEqualizer.setBandLevel((short) 3, (short) 300);
								mEqualizer.setBandLevel((short) 4, (short) 500);
							}
							short band1 = mEqualizer.getBandLevel((short) 0);
							short band2 = mEqualizer.getBandLevel((short) 1);
							short band3 = mEqualizer.getBandLevel((short) 2);
							short band4 = mEqualizer.getBandLevel((short) 3);
							short band5 = mEqualizer.getBandLevel((short) 4);
							short band6 = 0;
							if (lastBand == 5)
								band6 = mEqualizer.getBandLevel((short) 5);

							bar60.setProgress(maxEQLevel + band1);
							bar230.setProgress(maxEQLevel + band2);
							bar910.setProgress(maxEQLevel + band3);
							bar3600.setProgress(maxEQLevel + band4);
							bar14000.setProgress(maxEQLevel + band5);
							if (lastBand == 5)
								bar16000.setProgress(maxEQLevel + band6);
							disableSeekBars();
						} else if (eq.equals("Pop")) {

							// Pop includes cuts: -200 is -2 dB at the lowest band.
							if (lastBand == 5) {
								mEqualizer.setBandLevel((short) 0, (short) -200);
								mEqualizer.setBandLevel((short) 1, (short) -100);
								mEqualizer.setBandLevel((short) 2, (short) 200);
								mEqualizer.setBandLevel((short) 3, (short) 500);
								mEqualizer.setBandLevel((short) 4, (short) 100);
								mEqualizer.setBandLevel((short) 5, (short) -300);
							} else {
								mEqualizer.setBandLevel((short) 0, (short) -200);
								mEqualizer.setBandLevel((short) 1, (short) 200);
								mEqualizer.setBandLevel((short) 2, (short) 500);
								mEqualizer.setBandLevel((short) 3, (short) 100);
								mEqualizer.setBandLevel((short) 4, (short) -300);
							}
							short band1 = mEqualizer.getBandLevel((short) 0);
							short band2 = mEqualizer.getBandLevel((short) 1);
							short band3 = mEqualizer.getBandLevel((short) 2);
							short band4 = mEqualizer.getBandLevel((short) 3);
							short band5 = mEqualizer.getBandLevel((short) 4);
							short band6 = 0;
							if (lastBand == 5)
								band6 = mEqualizer.getBandLevel((short) 5);

							bar60.setProgress(maxEQLevel + band1);
							bar230.setProgress(maxEQLevel + band2);
							bar910.setProgress(maxEQLevel + band3);
							bar3600.setProgress(maxEQLevel + band4);
							bar14000.setProgress(maxEQLevel + band5);
							if (lastBand == 5)
								bar16000.setProgress(maxEQLevel + band6);
							disableSeekBars();

						} else if (eq.equals("Rock")) {

							// Rock: the five-band table is the six-band one without its second
							// entry.
							if (lastBand == 5) {
								mEqualizer.setBandLevel((short) 0, (short) 500);
								mEqualizer.setBandLevel((short) 1, (short) 400);
								mEqualizer.setBandLevel((short) 2, (short) 300);
								mEqualizer.setBandLevel((short) 3, (short) -200);
								mEqualizer.setBandLevel((short) 4, (short) 300);
								mEqualizer.setBandLevel((short) 5, (short) 500);
							} else {
								mEqualizer.setBandLevel((short) 0, (short) 500);
								mEqualizer.setBandLevel((short) 1, (short) 300);
								mEqualizer.setBandLevel((short) 2, (short) -200);
								mEqualizer.setBandLevel((short) 3, (short) 300);
								mEqualizer.setBandLevel((short) 4, (short) 500);
							}
							short band1 = mEqualizer.getBandLevel((short) 0);
							short band2 = mEqualizer.getBandLevel((short) 1);
							short band3 = mEqualizer.getBandLevel((short) 2);
							short band4 = mEqualizer.getBandLevel((short) 3);
							short band5 = mEqualizer.getBandLevel((short) 4);
							short band6 = 0;
							if (lastBand == 5)
								band6 = mEqualizer.getBandLevel((short) 5);

							bar60.setProgress(maxEQLevel + band1);
							bar230.setProgress(maxEQLevel + band2);
							bar910.setProgress(maxEQLevel + band3);
							bar3600.setProgress(maxEQLevel + band4);
							bar14000.setProgress(maxEQLevel + band5);
							if (lastBand == 5)
								bar16000.setProgress(maxEQLevel + band6);
							disableSeekBars();

						} else if (eq.equals("Bass")) {
							// Bass uses separate values for five bands rather than a shortened
							// copy of the six-band table.
							if (lastBand == 5) {
								mEqualizer.setBandLevel((short) 0, (short) 800);
								mEqualizer.setBandLevel((short) 1, (short) 750);
								mEqualizer.setBandLevel((short) 2, (short) 600);
								mEqualizer.setBandLevel((short) 3, (short) 0);
								mEqualizer.setBandLevel((short) 4, (short) 0);
								mEqualizer.setBandLevel((short) 5, (short) 0);
							} else {
								mEqualizer.setBandLevel((short) 0, (short) 900);
								mEqualizer.setBandLevel((short) 1, (short) 700);
								mEqualizer.setBandLevel((short) 2, (short) 0);
								mEqualizer.setBandLevel((short) 3, (short) 0);
								mEqualizer.setBandLevel((short) 4, (short) 0);
							}
							short band1 = mEqualizer.getBandLevel((short) 0);
							short band2 = mEqualizer.getBandLevel((short) 1);
							short band3 = mEqualizer.getBandLevel((short) 2);
							short band4 = mEqualizer.getBandLevel((short) 3);
							short band5 = mEqualizer.getBandLevel((short) 4);
							short band6 = 0;
							if (lastBand == 5)
								band6 = mEqualizer.getBandLevel((short) 5);
							bar60.setProgress(maxEQLevel + band1);
							bar230.setProgress(maxEQLevel + band2);
							bar910.setProgress(maxEQLevel + band3);
							bar3600.setProgress(maxEQLevel + band4);
							bar14000.setProgress(maxEQLevel + band5);
							if (lastBand == 5)
								bar16000.setProgress(maxEQLevel + band6);
							disableSeekBars();
						} else if (eq.equals("Custom 1") || eq.equals("Benutzerdefiniert 1")) {

							// Because custom1 is already true, each setProgress below also runs
							// the slider listeners, which save the same positions back to storage.
							custom1 = true;
							custom2 = false;
							custom3 = false;
							// A stored value of 0 for the first band is read as "this custom set
							// was never saved". In that case no band level is applied, every band
							// of the set is stored at maxEQLevel and the sliders move there. A
							// custom set whose first band was saved at the very bottom is
							// therefore treated as unsaved too.
							if (custom1seekBar1 != 0) {

								// Converts a stored position to a level: with maxEQLevel 1500,
								// position 1800 gives 300 mB.
								mEqualizer.setBandLevel((short) 0, (short) (custom1seekBar1 - maxEQLevel));
								mEqualizer.setBandLevel((short) 1, (short) (custom1seekBar2 - maxEQLevel));
								mEqualizer.setBandLevel((short) 2, (short) (custom1seekBar3 - maxEQLevel));
								mEqualizer.setBandLevel((short) 3, (short) (custom1seekBar4 - maxEQLevel));
								mEqualizer.setBandLevel((short) 4, (short) (custom1seekBar5 - maxEQLevel));
								if (lastBand == 5)
									mEqualizer.setBandLevel((short) 5, (short) (custom1seekBar6 - maxEQLevel));

								bar60.setProgress(custom1seekBar1);
								bar230.setProgress(custom1seekBar2);
								bar910.setProgress(custom1seekBar3);
								bar3600.setProgress(custom1seekBar4);
								bar14000.setProgress(custom1seekBar5);
								if (lastBand == 5)
									bar16000.setProgress(custom1seekBar6);
							} else {
								// A slider already at maxEQLevel does not move, so its listener
								// would not store it.
								custom1seekBar1 = custom1seekBar2 = custom1seekBar3 = custom1seekBar4 = custom1seekBar5 = custom1seekBar6 = maxEQLevel;
								// Six keys are written even when the equalizer has five bands.
								for (int i = 1; i <= 6; i++)
									saveCustomLevel("custom1seekBar" + i, maxEQLevel);
								bar60.setProgress(maxEQLevel);
								bar230.setProgress(maxEQLevel);
								bar910.setProgress(maxEQLevel);
								bar3600.setProgress(maxEQLevel);
								bar14000.setProgress(maxEQLevel);
								if (lastBand == 5)
									bar16000.setProgress(maxEQLevel);
							}
							// Custom sets are the only presets whose sliders can be edited.
							enableSeekBars();

						} else if (eq.equals("Custom 2") || eq.equals("Benutzerdefiniert 2")) {
							// Custom 2 works the same way as Custom 1, using its own fields and
							// keys.
							custom2 = true;
							custom1 = false;
							custom3 = false;

							if (custom2seekBar1 != 0) {

								mEqualizer.setBandLevel((short) 0, (short) (custom2seekBar1 - maxEQLevel));
								mEqualizer.setBandLevel((short) 1, (short) (custom2seekBar2 - maxEQLevel));
								mEqualizer.setBandLevel((short) 2, (short) (custom2seekBar3 - maxEQLevel));
								mEqualizer.setBandLevel((short) 3, (short) (custom2seekBar4 - maxEQLevel));
								mEqualizer.setBandLevel((short) 4, (short) (custom2seekBar5 - maxEQLevel));
								if (lastBand == 5)
									mEqualizer.setBandLevel((short) 5, (short) (custom2seekBar6 - maxEQLevel));

								bar60.setProgress(custom2seekBar1);
								bar230.setProgress(custom2seekBar2);
								bar910.setProgress(custom2seekBar3);
								bar3600.setProgress(custom2seekBar4);
								bar14000.setProgress(custom2seekBar5);
								if (lastBand == 5)
									bar16000.setProgress(custom2seekBar6);
							} else {
								custom2seekBar1 = custom2seekBar2 = custom2seekBar3 = custom2seekBar4 = custom2seekBar5 = custom2seekBar6 = maxEQLevel;
								for (int i = 1; i <= 6; i++)
									saveCustomLevel("custom2seekBar" + i, maxEQLevel);
								bar60.setProgress(maxEQLevel);
								bar230.setProgress(maxEQLevel);
								bar910.setProgress(maxEQLevel);
								bar3600.setProgress(maxEQLevel);
								bar14000.setProgress(maxEQLevel);
								if (lastBand == 5)
									bar16000.setProgress(maxEQLevel);
							}
							enableSeekBars();

						} else if (eq.equals("Custom 3") || eq.equals("Benutzerdefiniert 3")) {
							// Custom 3 works the same way as Custom 1, using its own fields and
							// keys.
							custom3 = true;
							custom2 = false;
							custom1 = false;

							if (custom3seekBar1 != 0) {

								mEqualizer.setBandLevel((short) 0, (short) (custom3seekBar1 - maxEQLevel));
								mEqualizer.setBandLevel((short) 1, (short) (custom3seekBar2 - maxEQLevel));
								mEqualizer.setBandLevel((short) 2, (short) (custom3seekBar3 - maxEQLevel));
								mEqualizer.setBandLevel((short) 3, (short) (custom3seekBar4 - maxEQLevel));
								mEqualizer.setBandLevel((short) 4, (short) (custom3seekBar5 - maxEQLevel));
								if (lastBand == 5)
									mEqualizer.setBandLevel((short) 5, (short) (custom3seekBar6 - maxEQLevel));

								bar60.setProgress(custom3seekBar1);
								bar230.setProgress(custom3seekBar2);
								bar910.setProgress(custom3seekBar3);
								bar3600.setProgress(custom3seekBar4);
								bar14000.setProgress(custom3seekBar5);
								if (lastBand == 5)
									bar16000.setProgress(custom3seekBar6);
							} else {
								custom3seekBar1 = custom3seekBar2 = custom3seekBar3 = custom3seekBar4 = custom3seekBar5 = custom3seekBar6 = maxEQLevel;
								for (int i = 1; i <= 6; i++)
									saveCustomLevel("custom3seekBar" + i, maxEQLevel);
								bar60.setProgress(maxEQLevel);
								bar230.setProgress(maxEQLevel);
								bar910.setProgress(maxEQLevel);
								bar3600.setProgress(maxEQLevel);
								bar14000.setProgress(maxEQLevel);
								if (lastBand == 5)
									bar16000.setProgress(maxEQLevel);
							}
							enableSeekBars();
						}

					} else {
						// With no player loaded, the screen shows a toast and locks the sliders
						// and all three transport buttons.
						Toast.makeText(this, R.string.nofileloaded, Toast.LENGTH_SHORT).show();
						disableSeekBars();
						play.setEnabled(false);
						next.setEnabled(false);
						previous.setEnabled(false);
					}
				}
			}

		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// The "checkboxPortrait" preference, false by default, locks the screen to portrait;
		// otherwise the user's orientation setting applies.
		boolean portrait = preferences.getBoolean("checkboxPortrait", false);
		if (portrait) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {

			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		}
		// Restarts waveform capture paused by onPause, but only when the equalizer toggle is on.
		if (called) {
			if (startEqualizer.isChecked()) {
				if (!mVisualizer.getEnabled())
					mVisualizer.setEnabled(true);
			}
		}

	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	/**
	 * Unbinds the connection bound in onStart; the log line records which connection was released.
	 */
	public void unBindService() {
		unbindService(mConnection);
		Log.d(TAG, "unBindService done context =>  serviceConnection => " + mConnection);

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops capture while the screen is not in the foreground; onResume restarts it.
		if (called) {
			if (mVisualizer.getEnabled()) {
				mVisualizer.setEnabled(false);
			}
		}

	}

	/**
	 * Acts only when the toggle is on. On the built-in path, it ensures the Equalizer exists,
	 * marks it on, creates the visualizer, labels each band's dB range and centre frequency, and
	 * gives every slider a 0..(max - min) range with a listener that sets the level to min +
	 * progress. On the external DSP path, only the visualizer is set up.
	 */
	private void setupEqualizerFxAndUI() {
		if (startEqualizer.isChecked()) {

			if (!MusicService.dspRunning) {
				if (mService != null) {
					if (mService.hasPlayer()) {
						// If the equalizer is unsupported, the method shows a dialog, unchecks the
						// toggle and returns before bolCheck is set.
						if (!mService.checkEqualizer()) {
							boolean supported = mService.setEqualizer();
							if (!supported) {
								showUnsupportedDialog();
								startEqualizer.setChecked(false);
								return;
							}
						}
						bolCheck = true;
						setTextEqualizer(false, bolCheck);

						spinner.setEnabled(true);

						mEqualizer = mService.getEqualizer();
						if (mEqualizer != null) {
							// A new Visualizer is made on each call, replacing the previous one.
							setupVisualizerFxAndUI();
							if (called)
								mVisualizer.setEnabled(true);

							// The range is in millibels: -1500..1500 gives the labels "-15 dB" and
							// "15 dB" and a slider maximum of 3000. Integer division truncates, so
							// -1450 shows as -14.
							final short minEQLevel = mEqualizer.getBandLevelRange()[0];
							final short maxEQLevel = mEqualizer.getBandLevelRange()[1];

							final short lastBand = (short) (mEqualizer.getNumberOfBands() - 1);

							tvminus15_60.setText((minEQLevel / 100 + " dB"));
							tvplus15_60.setText((maxEQLevel / 100 + " dB"));

							tvminus15_230.setText((minEQLevel / 100 + " dB"));
							tvplus15_230.setText((maxEQLevel / 100 + " dB"));

							tvminus15_910.setText((minEQLevel / 100 + " dB"));
							tvplus15_910.setText((maxEQLevel / 100 + " dB"));

							tvminus15_3600.setText((minEQLevel / 100 + " dB"));
							tvplus15_3600.setText((maxEQLevel / 100 + " dB"));

							tvminus15_14000.setText((minEQLevel / 100 + " dB"));
							tvplus15_14000.setText((maxEQLevel / 100 + " dB"));

							// sixth band
							if (lastBand == 5) {
								// Recording the sixth band lets setPresets and the enable methods
								// include bar16000 and its container.
								saveSixtbBand(true);
								lastSeekbar.setVisibility(View.VISIBLE);
								freqTextView16000.setVisibility(View.VISIBLE);

								tvminus15_16000.setText((minEQLevel / 100 + " dB"));
								tvplus15_16000.setText((maxEQLevel / 100 + " dB"));
							}
							// getCenterFreq returns milliHertz, so dividing by 1000 gives Hz;
							// 60000000 mHz shows as "60000 Hz".
							freqTextView60.setText((mEqualizer.getCenterFreq((short) 0) / 1000) + " Hz");
							freqTextView230.setText((mEqualizer.getCenterFreq((short) 1) / 1000) + " Hz");
							freqTextView910.setText((mEqualizer.getCenterFreq((short) 2) / 1000) + " Hz");
							freqTextView3600.setText((mEqualizer.getCenterFreq((short) 3) / 1000) + " Hz");
							freqTextView14000.setText((mEqualizer.getCenterFreq((short) 4) / 1000) + " Hz");
							if (lastBand == 5)
								freqTextView16000.setText((mEqualizer.getCenterFreq(lastBand) / 1000) + " Hz");

							// //////////////////////// FREQ
							// ////////////////////////////////////////////

							bar60.setMax(maxEQLevel - minEQLevel);

							// Maps progress p to the level minEQLevel + p; with a minimum of
							// -1500, p = 1800 gives 300 mB. The position is also stored into
							// whichever custom set is active, and the label appends the level
							// divided by 100.
							bar60.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
								@Override
								public void onStopTrackingTouch(SeekBar seekBar) {

								}

								@Override
								public void onStartTrackingTouch(SeekBar seekBar) {
								}

								@Override
								public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

									// The equalizer is re-fetched from the service on every change
									// instead of reusing an earlier reference.
									mEqualizer = mService.getEqualizer();
									mEqualizer.setBandLevel((short) 0, (short) (minEQLevel + progress));
									if (custom1) {
										custom1seekBar1 = progress;
										saveCustomLevel("custom1seekBar1", progress);
									} else if (custom2) {
										custom2seekBar1 = progress;
										saveCustomLevel("custom2seekBar1", progress);
									} else if (custom3) {
										custom3seekBar1 = progress;
										saveCustomLevel("custom3seekBar1", progress);
									}
									freqTextView60.setText((mEqualizer.getCenterFreq((short) 0) / 1000) + " Hz "
											+ mEqualizer.getBandLevel((short) 0) / 100 + "dp");
								}
							});

							// Same mapping as the first slider, applied to band 1 and the second
							// custom key.
							bar230.setMax(maxEQLevel - minEQLevel); // sets
																	// limit on
																	// the
																	// higher
																	// side
							bar230.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
								@Override
								public void onStopTrackingTouch(SeekBar seekBar) {
								}

								@Override
								public void onStartTrackingTouch(SeekBar seekBar) {

								}

								@Override
								public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

									mEqualizer = mService.getEqualizer();
									mEqualizer.setBandLevel((short) 1, (short) (minEQLevel + progress));
									freqTextView230.setText((mEqualizer.getCenterFreq((short) 1) / 1000) + " Hz "
											+ mEqualizer.getBandLevel((short) 1) / 100 + "dp");
									if (custom1) {
										custom1seekBar2 = progress;
										saveCustomLevel("custom1seekBar2", progress);
									} else if (custom2) {
										custom2seekBar2 = progress;
										saveCustomLevel("custom2seekBar2", progress);
									} else if (custom3) {
										custom3seekBar2 = progress;
										saveCustomLevel("custom3seekBar2", progress);
									}

								}
							});

							// Same mapping as the first slider, applied to band 2 and the third
							// custom key.
							bar910.setMax(maxEQLevel - minEQLevel); // sets
																	// limit on
																	// the
																	// higher
																	// side
							bar910.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
								@Override
								public void onStopTrackingTouch(SeekBar seekBar) {
								}

								@Override
								public void onStartTrackingTouch(SeekBar seekBar) {

								}

								@Override
								public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

									mEqualizer = mService.getEqualizer();
									mEqualizer.setBandLevel((short) 2, (short) (minEQLevel + progress));
									freqTextView910.setText((mEqualizer.getCenterFreq((short) 2) / 1000) + " Hz "
											+ mEqualizer.getBandLevel((short) 2) / 100 + "dp");
									if (custom1) {
										custom1seekBar3 = progress;
										saveCustomLevel("custom1seekBar3", progress);
									} else if (custom2) {
										custom2seekBar3 = progress;
										saveCustomLevel("custom2seekBar3", progress);
									} else if (custom3) {
										custom3seekBar3 = progress;
										saveCustomLevel("custom3seekBar3", progress);
									}

								}
							});

							// Same mapping as the first slider, applied to band 3 and the fourth
							// custom key.
							bar3600.setMax(maxEQLevel - minEQLevel); // sets
																		// limit
																		// on
																		// the
																		// higher
																		// side
							bar3600.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
								@Override
								public void onStopTrackingTouch(SeekBar seekBar) {
								}

								@Override
								public void onStartTrackingTouch(SeekBar seekBar) {

								}

								@Override
								public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

									mEqualizer = mService.getEqualizer();
									mEqualizer.setBandLevel((short) 3, (short) (minEQLevel + progress));
									freqTextView3600.setText((mEqualizer.getCenterFreq((short) 3) / 1000) + " Hz "
											+ mEqualizer.getBandLevel((short) 3) / 100 + "dp");
									if (custom1) {
										custom1seekBar4 = progress;
										saveCustomLevel("custom1seekBar4", progress);
									} else if (custom2) {
										custom2seekBar4 = progress;
										saveCustomLevel("custom2seekBar4", progress);
									} else if (custom3) {
										custom3seekBar4 = progress;
										saveCustomLevel("custom3seekBar4", progress);
									}

								}
							});

							// Same mapping as the first slider, applied to band 4 and the fifth
							// custom key.
							bar14000.setMax(maxEQLevel - minEQLevel); // sets
																		// limit
																		// on
																		// the
																		// higher
																		// side
							bar14000.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

								@Override
								public void onStopTrackingTouch(SeekBar seekBar) {
								}

								@Override
								public void onStartTrackingTouch(SeekBar seekBar) {
								}

								@Override
								public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

									mEqualizer = mService.getEqualizer();
									mEqualizer.setBandLevel((short) 4, (short) (minEQLevel + progress));
									freqTextView14000.setText((mEqualizer.getCenterFreq((short) 4) / 1000) + " Hz "
											+ mEqualizer.getBandLevel((short) 4) / 100 + "dp");
									if (custom1) {
										custom1seekBar5 = progress;
										saveCustomLevel("custom1seekBar5", progress);
									} else if (custom2) {
										custom2seekBar5 = progress;
										saveCustomLevel("custom2seekBar5", progress);
									} else if (custom3) {
										custom3seekBar5 = progress;
										saveCustomLevel("custom3seekBar5", progress);
									}

								}
							});

							if (lastBand == 5) {
								// Set up only for six bands; the slider drives the last band
								// index, 5, captured in the final lastBand.
								bar16000.setMax(maxEQLevel - minEQLevel); // sets
																			// limit
																			// on
																			// the
																			// higher
																			// side
								bar16000.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
									@Override
									public void onStopTrackingTouch(SeekBar seekBar) {
									}

									@Override
									public void onStartTrackingTouch(SeekBar seekBar) {
									}

									@Override
									public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

										mEqualizer = mService.getEqualizer();
										mEqualizer.setBandLevel(lastBand, (short) (minEQLevel + progress));
										freqTextView16000.setText((mEqualizer.getCenterFreq(lastBand) / 1000) + " Hz "
												+ mEqualizer.getBandLevel(lastBand) / 100 + "dp");
										if (custom1) {
											custom1seekBar6 = progress;
											saveCustomLevel("custom1seekBar6", progress);
										} else if (custom2) {
											custom2seekBar6 = progress;
											saveCustomLevel("custom2seekBar6", progress);
										} else if (custom3) {
											custom3seekBar6 = progress;
											saveCustomLevel("custom3seekBar6", progress);
										}

									}
								});
							}
						}
					} else {
						// With no player loaded, nothing is set up and only a log line is written.
						Log.d(TAG, "not");
					}
				}

			} else {

				// With the external DSP running, only the waveform display is prepared.
				setupVisualizerFxAndUI();
				if (called)
					mVisualizer.setEnabled(true);
			}

		}
	}

	private void showUnsupportedDialog() {
		// Shows a generic dialog through Util with a fixed title and message.
		Util.showDialog(this, "Unsupported", "Equalizer is not supported by your ROM.");
	}

	/** Kicks the visualizer. */
	private void setupVisualizerFxAndUI() {
		// Any exception in setup is swallowed, so a failed setup leaves the screen without a
		// waveform but keeps the rest working.
		try {

			if (mService != null) {
				if (mService.hasPlayer()) {
					// Attach to the player's audio session, letting go of the visualizer made
					// before. `called` becomes true only here, once the new one is made, and every
					// other mVisualizer access checks it first.
					if (called)
						mVisualizer.release();
					called = false;
					// Attaches to the player's audio session id from the service.
					mVisualizer = new Visualizer(mService.getAudioId());
					called = true;
				}
				// Uses the largest capture size the platform allows. The new Visualizer starts
				// disabled, and callers enable it only after this returns; setCaptureSize requires
				// that because it fails on an enabled Visualizer.
				mVisualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
				// Requests waveform data only, with waveform true and FFT false, at half the
				// maximum rate, which is given in milliHertz. Each capture is passed to the
				// VisualizerView for drawing.
				mVisualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
					public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
						mVisualizerView.updateVisualizer(bytes);
					}

					// Never called, because FFT capture is not requested.
					public void onFftDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
					}
				}, Visualizer.getMaxCaptureRate() / 2, true, false);

			}
		} catch (Exception e) {
		}

	}

}
