/*
 * Shows a simplified player screen. Each control sends an action intent to MusicService after a
 * 100 ms delay, and the track title shown comes from the shared PlayList. The constructor builds
 * the handler and a runnable that reposts itself every 5 seconds. onCreate starts that runnable
 * once the views exist, and onDestroy removes it. setName waits another 600 ms and updates the
 * title and background only when the title changed. Finally the button backgrounds are tinted to
 * match the saved color scheme.
 */
package com.lantetro.playerfree;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lantetro.playerfree.logic.BackgroundChanger;
import com.lantetro.playerfree.logic.GetTrackName;
import com.lantetro.playerfree.logic.PreferenceProfile;
import com.lantetro.playerfree.logic.Util;
import com.lantetro.playerfree.service.MusicService;
import com.lantetro.playerfree.service.PlayList;

import java.io.File;

public class CarMode extends ActionBarActivity {
	private int theme;
	private View root;
	private Button forward, rewind, next, previous;
	private ToggleButton play;
	private File playFileType;
	private Handler m_handler;
	private SharedPreferences preferences;
	Runnable m_statusChecker;
	private TextView name;
	/**
	 * Shared PlayList instance read by setName to find the current file and whether it comes from
	 * a cloud source.
	 */
	private PlayList playList = PlayList.instance;

	public CarMode() {
		m_handler = new Handler();
		// refreshes the track name every 5 seconds until the activity is destroyed
		m_statusChecker = new Runnable() {
			public void run() {
				setName();
				// Reposting the same runnable object is what lets removeCallbacks in onDestroy
				// stop the loop.
				m_handler.postDelayed(m_statusChecker, 5000);
			}
		};
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		theme = PreferenceProfile.getInstance(this).getTheme();
		Util.setTheme(this);
		setContentView(R.layout.car_mode);

		name = (TextView) findViewById(R.id.musicNameCarMode);

		Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar_carMode);
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle(getString(R.string.carMode));

		if (theme != FolderPlayerActivity.COLOR_SCHEME_WHITE)
			toolbar.setTitleTextColor(getResources().getColor(R.color.White));

		if (theme == FolderPlayerActivity.COLOR_SCHEME_WHITE)
			name.setTextColor(Color.BLACK);

		play = (ToggleButton) findViewById(R.id.bPlayFileCarMode);
		play.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Only the PLAY_PAUSE action is sent; the toggle flips its own checked state when
				// pressed.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						Intent pause = new Intent(CarMode.this, MusicService.class);
						pause.setAction("com.lantetro.player.action.PLAY_PAUSE");
						startService(pause);
					}
				}, 100);
			}
		});

		next = (Button) findViewById(R.id.bnextSongCarMode);
		next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						Intent next = new Intent(CarMode.this, MusicService.class);
						next.setAction("com.lantetro.player.action.SKIP");
						startService(next);
						// Assumes skipping starts playback, so the toggle is shown as playing.
						// setName then rereads the title about 700 ms after the press.
						play.setChecked(true);
						setName();
					}
				}, 100);
			}
		});

		previous = (Button) findViewById(R.id.bPreviousSongCarMode);
		previous.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						Intent previous = new Intent(CarMode.this, MusicService.class);
						previous.setAction("com.lantetro.player.action.REWIND");
						startService(previous);
						play.setChecked(true);
						setName();
					}
				}, 100);
			}
		});

		rewind = (Button) findViewById(R.id.bPreviousSongCarModeRewind);
		rewind.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						Intent rewind = new Intent(CarMode.this, MusicService.class);
						rewind.setAction("com.lantetro.player.action.rewind_action");
						// Seeking keeps the same track, so rewind and forward skip setName and
						// leave the title to the 5-second poll.
						startService(rewind);
						play.setChecked(true);
					}
				}, 100);
			}
		});

		forward = (Button) findViewById(R.id.bnextSongCarModeForward);
		forward.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						Intent forward = new Intent(CarMode.this, MusicService.class);
						forward.setAction("com.lantetro.player.action.forward_action");
						startService(forward);
						play.setChecked(true);
					}
				}, 100);
			}
		});

		View someView = findViewById(R.id.layoutCarMode);
		// Stored in root because setName repaints the same view's background whenever the title
		// changes.
		root = someView.getRootView();
		BackgroundChanger.getInstance(this).backGround(root, CarMode.this);
		// MusicService.checkIfPlaying sets the starting state. The title's focus and selection and
		// the toggle's checked state follow it.
		if (MusicService.checkIfPlaying) {
			name.setFocusable(true);
			name.setSelected(true);
			play.setChecked(true);
		} else {
			name.setFocusable(false);
			name.setSelected(false);
			play.setChecked(false);
		}
		// The first run is direct and must come after name and root are set, because setName uses
		// both. The run also schedules the next one 5 seconds later.
		m_statusChecker.run();

		// MULTIPLY blends the scheme color into each button's existing background. A scheme
		// matching none of these branches leaves the buttons untinted.
		if (theme == FolderPlayerActivity.COLOR_SCHEME_BLACK) {
			play.getBackground().setColorFilter(getResources().getColor(R.color.grey_800), PorterDuff.Mode.MULTIPLY);
			next.getBackground().setColorFilter(getResources().getColor(R.color.grey_800), PorterDuff.Mode.MULTIPLY);
			previous.getBackground().setColorFilter(getResources().getColor(R.color.grey_800), PorterDuff.Mode.MULTIPLY);
			rewind.getBackground().setColorFilter(getResources().getColor(R.color.grey_800), PorterDuff.Mode.MULTIPLY);
			forward.getBackground().setColorFilter(getResources().getColor(R.color.grey_800), PorterDuff.Mode.MULTIPLY);
		} else if (theme == FolderPlayerActivity.COLOR_SCHEME_GREY) {
			play.getBackground().setColorFilter(getResources().getColor(R.color.grey_600), PorterDuff.Mode.MULTIPLY);
			next.getBackground().setColorFilter(getResources().getColor(R.color.grey_600), PorterDuff.Mode.MULTIPLY);
			previous.getBackground().setColorFilter(getResources().getColor(R.color.grey_600), PorterDuff.Mode.MULTIPLY);
			rewind.getBackground().setColorFilter(getResources().getColor(R.color.grey_600), PorterDuff.Mode.MULTIPLY);
			forward.getBackground().setColorFilter(getResources().getColor(R.color.grey_600), PorterDuff.Mode.MULTIPLY);
		} else if (theme == FolderPlayerActivity.COLOR_SCHEME_BLUE) {
			play.getBackground().setColorFilter(getResources().getColor(R.color.light_blue_700), PorterDuff.Mode.MULTIPLY);
			next.getBackground().setColorFilter(getResources().getColor(R.color.light_blue_700), PorterDuff.Mode.MULTIPLY);
			previous.getBackground().setColorFilter(getResources().getColor(R.color.light_blue_700), PorterDuff.Mode.MULTIPLY);
			rewind.getBackground().setColorFilter(getResources().getColor(R.color.light_blue_700), PorterDuff.Mode.MULTIPLY);
			forward.getBackground().setColorFilter(getResources().getColor(R.color.light_blue_700), PorterDuff.Mode.MULTIPLY);
		} else if (theme == FolderPlayerActivity.COLOR_SCHEME_GREEN) {
			play.getBackground().setColorFilter(getResources().getColor(R.color.light_green_700), PorterDuff.Mode.MULTIPLY);
			next.getBackground().setColorFilter(getResources().getColor(R.color.light_green_700), PorterDuff.Mode.MULTIPLY);
			previous.getBackground().setColorFilter(getResources().getColor(R.color.light_green_700), PorterDuff.Mode.MULTIPLY);
			rewind.getBackground().setColorFilter(getResources().getColor(R.color.light_green_700), PorterDuff.Mode.MULTIPLY);
			forward.getBackground().setColorFilter(getResources().getColor(R.color.light_green_700), PorterDuff.Mode.MULTIPLY);
		} else if (theme == FolderPlayerActivity.COLOR_SCHEME_WHITE) {
			play.getBackground().setColorFilter(getResources().getColor(R.color.grey_400), PorterDuff.Mode.MULTIPLY);
			next.getBackground().setColorFilter(getResources().getColor(R.color.grey_400), PorterDuff.Mode.MULTIPLY);
			previous.getBackground().setColorFilter(getResources().getColor(R.color.grey_400), PorterDuff.Mode.MULTIPLY);
			rewind.getBackground().setColorFilter(getResources().getColor(R.color.grey_400), PorterDuff.Mode.MULTIPLY);
			forward.getBackground().setColorFilter(getResources().getColor(R.color.grey_400), PorterDuff.Mode.MULTIPLY);
		} else if (theme == FolderPlayerActivity.COLOR_SCHEME_RED) {
			play.getBackground().setColorFilter(getResources().getColor(R.color.red_600), PorterDuff.Mode.MULTIPLY);
			next.getBackground().setColorFilter(getResources().getColor(R.color.red_600), PorterDuff.Mode.MULTIPLY);
			previous.getBackground().setColorFilter(getResources().getColor(R.color.red_600), PorterDuff.Mode.MULTIPLY);
			rewind.getBackground().setColorFilter(getResources().getColor(R.color.red_600), PorterDuff.Mode.MULTIPLY);
			forward.getBackground().setColorFilter(getResources().getColor(R.color.red_600), PorterDuff.Mode.MULTIPLY);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only the repeating poll is removed; delayed posts already made by setName or the buttons
		// use their own handlers.
		m_handler.removeCallbacks(m_statusChecker);
	}

	private void setName() {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {

				// A null current file leaves the title as it is.
				playFileType = playList.playFile();
				if (playFileType != null) {
					final String playFileName;
					// Only a change in the local file's title triggers an update. When Dropbox and
					// Drive flags are both set, Dropbox is checked first. Since the comparison
					// uses the local title, a cloud title that differs from it is set again, with
					// the background, on every poll.
					if (!name.getText().equals(GetTrackName.getTitle(playFileType))) {
						if (playList.getDropbox()) {
							if (playList.getDropboxPlayFile() != null)
								playFileName = GetTrackName.getTitleDropbox(playList.getDropboxPlayFile());
							else
								playFileName = GetTrackName.getTitle(playFileType);
						} else if (playList.getDrive()) {
							if (playList.getDrivePlayFile() != null)
								playFileName = GetTrackName.getTitleDrive(playList.getDrivePlayFile());
							else
								playFileName = GetTrackName.getTitle(playFileType);
						} else {
							playFileName = GetTrackName.getTitle(playFileType);
						}
						name.setText(playFileName);
						name.setFocusable(true);
						name.setSelected(true);
						// The background is refreshed only here and in onCreate, so it follows
						// track changes.
						BackgroundChanger.getInstance(CarMode.this).backGround(root, CarMode.this);
					}
				}
			}
		}, 600);
	}
}
