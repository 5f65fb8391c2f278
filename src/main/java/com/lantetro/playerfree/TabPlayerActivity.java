/*
 * Drives the player screen of a music app: it binds to MusicService, mirrors its state on screen
 * and sends the user's play, skip, seek, shuffle and repeat actions to it. Control starts in
 * onCreateView, which inflates the layout, runs initialize to wire the views and applies the
 * colour theme; onStart then binds the service, starts a once-a-second Updater loop and loads the
 * last saved file once. The service reports back through getAlbum and seekBar, and the image
 * loader reports through onReturnedAlbumArt. Each of these reads the current track from the shared
 * PlayList, so the screen follows whatever the service changes. A sleep timer with a wake lock and
 * headset and phone-call listeners can pause playback; onDestroy saves the position, unbinds and
 * stops the service, and unregisters the receivers.
 */
package com.lantetro.playerfree;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.lantetro.playerfree.logic.CheckFullVersion;
import com.lantetro.playerfree.logic.FileType;
import com.lantetro.playerfree.logic.GetMp3Info;
import com.lantetro.playerfree.logic.GetTrackName;
import com.lantetro.playerfree.logic.ImageLoader;
import com.lantetro.playerfree.logic.PreferenceProfile;
import com.lantetro.playerfree.logic.ScaleImageView;
import com.lantetro.playerfree.logic.SeekBarBackgroundDrawable;
import com.lantetro.playerfree.logic.SeekBarProgressDrawable;
import com.lantetro.playerfree.service.MusicService;
import com.lantetro.playerfree.service.PlayList;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.musixmatch.lyrics.musiXmatchLyricsConnector;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class TabPlayerActivity extends Fragment implements View.OnClickListener, MusicService.AlbumServiceClient,
        ImageLoader.AlbumArt {

    /**
     * Log tag used by every Log.d call in this class and its inner receiver.
     */
    private String TAG = "playerLantetro";

    /**
     * Static playlist object that other code also reads and changes; playFile() gives the file
     * this screen treats as current, and loadPlayFile sets its current field at startup.
     */
    private PlayList playList = PlayList.instance;

    private SharedPreferences preferences;

    /**
     * Main-thread handler for the sleep timer; it is created in initialize, so startRepeatingTask
     * must not run before onCreateView.
     */
    private android.os.Handler m_handler;
    // sleep timer tick, reposts itself every second until time() stops the countdown at zero
    private Runnable m_statusChecker = new Runnable() {
        @Override
        public void run() {
            time();
            // time() sets this flag at the start of each tick and clears it through
            // stopRepeatingTask when the count reaches zero, so the last tick does not repost
            // itself.
            if (checkSleepThread)
                m_handler.postDelayed(m_statusChecker, 1000);
        }
    };
    /**
     * Seconds left on the sleep timer. startRepeatingTask sets it, time() lowers it by one per
     * tick, and the stop button resets it to zero.
     */
    private int m_interval;

    /**
     * Stays null until onServiceConnected and becomes null again on disconnect, so every use first
     * checks it.
     */
    private MusicService mService = null;

    private MusicIntentReceiver myReceiver;
    /**
     * Last file read from the playlist. It feeds the details dialog, the lyrics search, setName
     * and findFileInTheList, and getAlbum refreshes it on every call.
     */
    private File playFileType = null;
    /**
     * Preference flags read in onResume: headsetConnect resumes playback when a plug is detected,
     * and headsetDisconnect pauses playback when the plug is removed.
     */
    boolean headsetConnect, headsetDisconnect;

    /**
     * Last plug state the receiver has seen. An unplug only pauses playback if a plug event was
     * seen before it.
     */
    boolean headset = false;

    /**
     * Becomes true after the first service connection. setUserVisibleHint only refreshes the title
     * once the service and the views are ready.
     */
    boolean fragmentVisible = false;
    /**
     * True while the sleep timer runs. setName leaves bitRate alone while this is set, because the
     * countdown text shares that view.
     */
    boolean checkSleepThread = false;

    FileType type;

    /**
     * Posts the Updater loop; onStop clears everything queued on it.
     */
    private android.os.Handler updateHandler = new android.os.Handler();

    /**
     * Held so that onDestroy can stop the call-state listener registered in initialize.
     */
    private TelephonyManager mgr;

    private ToggleButton play, shuffle;

    private ToggleButton repeatSongButton;
    private Button previous;
    private Button next;
    private ScaleImageView art;
    private Button info;
    private Button equalizer;
    private Button stopTimer;

    /**
     * Bitmap shown most recently in the album view, either the one passed to getAlbum or the
     * default from ImageLoader.
     */
    private Bitmap defaultArt;

    /**
     * Connector to the external lyrics app; it is bound on demand in startLirics and unbound in
     * onDestroy if it is still bound.
     */
    private musiXmatchLyricsConnector lyricsPlugin = null;

    private Intent intentMusic;

    private TextView totalTime;
    private TextView playTime;
    private TextView name;
    private SeekBar bar;
    private TextView bitRate;

    private View view;

    /**
     * Partial wake lock held only while the sleep timer counts down.
     */
    PowerManager.WakeLock wl;
    PowerManager manager;

    /**
     * One-shot flag: a skip, a swipe or a new service connection sets it, and getAlbum plays the
     * bounce animation once and clears it.
     */
    private boolean anim = false;

    /**
     * Context stored by startRepeatingTask; time() uses it to load the countdown strings.
     */
    Context context;

    /**
     * Copy of the local playlist taken in setName, which findFileInTheList then searches.
     */
    private List<File> songy = new ArrayList<File>();

    /**
     * lan and por hold the orientation found in initialize or onConfigurationChanged; getAlbum
     * compares por with the current configuration to pick the scale type.
     */
    boolean firstStart, progress = false, lan, por;
    boolean resumePlayback, lockscreen, trackCounter;

    /**
     * Colour scheme id from PreferenceProfile, compared with the FolderPlayerActivity scheme
     * constants.
     */
    private int theme;

    /**
     * Direction of the album-art bounce: next and downward swipes use BounceInRight, previous and
     * upward swipes use BounceInLeft.
     */
    private boolean bounceRight = true;

    /**
     * Pauses playback when the phone starts ringing. processPlayPauseRequest is called only in the
     * Playing state, so a call that arrives while playback is paused or stopped does not start it.
     */
    PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {

            if (state == TelephonyManager.CALL_STATE_RINGING) {
                if (mService != null) {
                    switch (mService.mState) {
                        case Playing:
                            mService.processPlayPauseRequest();
                            break;
                        default:
                    }
                }
            }

            super.onCallStateChanged(state, incomingNumber);
        }
    };

    /**
     * Static flag that other code can read; it is true from onStart until onDestroy.
     */
    public static boolean active = false;

    /**
     * Minimum vertical travel, in pixels, that onFling counts as a swipe on the album art.
     */
    private final static int SWIPE_MIN_DISTANCE = 120;
    /**
     * Minimum vertical fling speed, in pixels per second, that also has to be exceeded for a swipe
     * to count.
     */
    private final static int SWIPE_THRESHOLD_VELOCITY = 200;

    /**
     * Only forwards to the superclass; all setup happens in onCreateView and onStart.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Must be loaded before initialize runs, because initialize reads resumePlayback from it.
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());

        theme = PreferenceProfile.getInstance(getActivity()).getTheme();

        //Inflate the layout for this fragment
        view = inflater.inflate(R.layout.tab_player, container, false);

        // Needs the inflated view; it finds all widgets that the theme code below changes.
        initialize();

        // The dark scheme only recolours the seek bar. Every other scheme sets dark text first.
        // White, red, green and blue apply the light styling only when the full version is found;
        // otherwise they keep the layout's default look with black text. Grey and any other id get
        // the light styling without that check.
        if (theme != FolderPlayerActivity.COLOR_SCHEME_BLACK) {

            bitRate.setTextColor(Color.BLACK);
            name.setTextColor(Color.BLACK);

            if (theme == FolderPlayerActivity.COLOR_SCHEME_WHITE ||
                    theme == FolderPlayerActivity.COLOR_SCHEME_RED ||
                    theme == FolderPlayerActivity.COLOR_SCHEME_GREEN ||
                    theme == FolderPlayerActivity.COLOR_SCHEME_BLUE) {
                // full version needed, but if not installed use standard black background
                if (CheckFullVersion.getInstance(getActivity()).isFullInstalled() == true) {
                    setBaseLightTheme();
                }
            } else {
                setBaseLightTheme();
            }


        } else {
            // set black/dark theme
            customSeekbar(getResources().getColor(R.color.grey_300), getResources().getColor(R.color.grey_700));
        }

        return view;
    }

    /**
     * Builds the seek bar track from two layers: a background and a fill made from a plain colour,
     * built with left gravity and horizontal clipping so the fill grows from the left. The layer
     * ids background and progress are the ids the platform SeekBar looks for, so without setId it
     * would not know which layer to scale with the progress.
     */
    private void customSeekbar(int colorBackground, int colorProgress) {

        SeekBarBackgroundDrawable backgroundDrawable = new SeekBarBackgroundDrawable(getActivity(), colorBackground);
        ColorDrawable progressDrawable = new ColorDrawable(colorProgress);
        SeekBarProgressDrawable clipProgressDrawable = new SeekBarProgressDrawable(progressDrawable, Gravity.LEFT, ClipDrawable.HORIZONTAL, getActivity());
        Drawable backArr[] = new Drawable[2];

        backArr[0] = backgroundDrawable;
        backArr[1] = clipProgressDrawable;
        LayerDrawable layerDrawable = new LayerDrawable(backArr);
        layerDrawable.setId(0, android.R.id.background);
        layerDrawable.setId(1, android.R.id.progress);
        bar.setProgressDrawable(layerDrawable);
    }

    /**
     * Picks the play-button shape and the seek colours for the grey, blue, green, white and red
     * schemes, with white reusing the grey look. It then gives the other buttons and text views
     * white backgrounds and black text. A scheme id outside these five gets only the shared part.
     */
    private void setBaseLightTheme() {

        if (theme == FolderPlayerActivity.COLOR_SCHEME_GREY) {
            play.setBackgroundResource(R.drawable.fab_style_grey);
            customSeekbar(getResources().getColor(R.color.grey_300), getResources().getColor(R.color.grey_600));
        } else if (theme == FolderPlayerActivity.COLOR_SCHEME_BLUE) {
            play.setBackgroundResource(R.drawable.fab_style_blue);
            customSeekbar(getResources().getColor(R.color.light_blue_300), getResources().getColor(R.color.light_blue_700));
        } else if (theme == FolderPlayerActivity.COLOR_SCHEME_GREEN) {
            play.setBackgroundResource(R.drawable.fab_style_green);
            customSeekbar(getResources().getColor(R.color.light_green_300), getResources().getColor(R.color.light_green_700));
        } else if (theme == FolderPlayerActivity.COLOR_SCHEME_WHITE) {
            play.setBackgroundResource(R.drawable.fab_style_grey);
            customSeekbar(getResources().getColor(R.color.grey_300), getResources().getColor(R.color.grey_600));
        } else if (theme == FolderPlayerActivity.COLOR_SCHEME_RED) {
            play.setBackgroundResource(R.drawable.fab_style_red);
            customSeekbar(getResources().getColor(R.color.red_300), getResources().getColor(R.color.red_600));
        }

        previous.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.previous_white, 0, 0);
        previous.setBackgroundResource(R.drawable.fab_style_white);

        next.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.next_white, 0, 0);
        next.setBackgroundResource(R.drawable.fab_style_white);

        play.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_play_pause, 0, 0);

        bar.setBackgroundColor(getResources().getColor(R.color.White));

        totalTime.setBackgroundColor(getResources().getColor(R.color.White));
        totalTime.setTextColor(Color.parseColor("#000000"));

        playTime.setBackgroundColor(getResources().getColor(R.color.White));
        playTime.setTextColor(Color.parseColor("#000000"));

        repeatSongButton.setBackgroundResource(R.drawable.fab_style_white);
        repeatSongButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.bg_repeat, 0, 0);

        shuffle.setBackgroundResource(R.drawable.fab_style_white);
        shuffle.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.bg_shuffle, 0, 0);

        name.setBackgroundResource(R.drawable.custom_button_player_light);
        name.setTextColor(Color.parseColor("#000000"));

        stopTimer.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.stop_sleep_white, 0, 0);
        stopTimer.setBackgroundResource(R.drawable.fab_style_white);

        equalizer.setBackgroundResource(R.drawable.fab_style_white);
        equalizer.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.eq_white, 0, 0);

        info.setBackgroundResource(R.drawable.fab_style_white);
        info.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.about_white, 0, 0);

        bitRate.setBackgroundColor(Color.WHITE);
        bitRate.setTextColor(Color.parseColor("#000000"));

        // Replaces the white shaped background set a few lines above with a plain white colour, so
        // the stop-sleep button ends up with the flat background.
        stopTimer.setBackgroundColor(Color.WHITE);
        stopTimer.setTextColor(Color.parseColor("#000000"));

    }

    /**
     * Must run after the layout is inflated and the preferences are loaded. Besides finding the
     * views, it restores the saved repeat and shuffle toggles, creates the sleep-timer handler and
     * the lyrics connector, and registers the call and finish listeners that onDestroy removes.
     */
    public void initialize() {

        playTime = (TextView) view.findViewById(R.id.musicCurrentTime);

        art = (ScaleImageView) view.findViewById(R.id.ivAlbum);

        // Shows the default art right away, before the service connects and getAlbum can supply
        // real art.
        art.setImageBitmap(ImageLoader.getInstance(getActivity()).checkAlbumPreferences());

        info = (Button) view.findViewById(R.id.bOpenPlayer);
        info.setOnClickListener(this);
        previous = (Button) view.findViewById(R.id.bPreviousSong);
        previous.setOnClickListener(this);

        next = (Button) view.findViewById(R.id.bnextSong);
        next.setOnClickListener(this);

        play = (ToggleButton) view.findViewById(R.id.bPlayFile);
        play.setOnClickListener(this);

        repeatSongButton = (ToggleButton) view.findViewById(R.id.bStopPlaying);
        repeatSongButton.setOnClickListener(this);

        shuffle = (ToggleButton) view.findViewById(R.id.bShuffle);
        shuffle.setOnClickListener(this);

        equalizer = (Button) view.findViewById(R.id.bOpenEqualizer);
        equalizer.setOnClickListener(this);

        stopTimer = (Button) view.findViewById(R.id.bStopSleep);
        stopTimer.setOnClickListener(this);

        bar = (SeekBar) view.findViewById(R.id.musicSeekBar);
        totalTime = (TextView) view.findViewById(R.id.musicTotalTime);

        myReceiver = new MusicIntentReceiver();

        name = (TextView) view.findViewById(R.id.musicName);
        bitRate = (TextView) view.findViewById(R.id.filler);

        type = new FileType();

        SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // Only touches by the user seek the service. The Updater's own setProgress calls
            // arrive with fromUser false, so they do not feed back into setPosition. Progress uses
            // the same milliseconds as getPosition and getDuration.
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && mService != null) {
                    mService.setPosition(progress);
                }
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };

        bar.setOnSeekBarChangeListener(seekListener);

        mgr = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        // Registers the call listener only when a telephony manager was returned.
        if (mgr != null) {
            mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }

        // Makes the next onStart load the last saved file once; loadPlayFile clears the flag.
        firstStart = true;
        resumePlayback = preferences.getBoolean("resumePlayback", false);

        m_handler = new android.os.Handler();
        lyricsPlugin = new musiXmatchLyricsConnector(getActivity());

        // Repeat and shuffle each live in their own private preference file under a single key of
        // the same name, written by saveRepeatState and saveShuffleState.
        SharedPreferences repeatSettings = getActivity().getSharedPreferences("repeat", Context.MODE_PRIVATE);
        SharedPreferences shuffleSettings = getActivity().getSharedPreferences("shuffle", Context.MODE_PRIVATE);

        boolean checkState = repeatSettings.getBoolean("repeat", false);
        boolean shuffleState = shuffleSettings.getBoolean("shuffle", false);

        if (checkState) {
            repeatSongButton.setChecked(true);
        }
        if (shuffleState) {
            shuffle.setChecked(true);
        }

        // Gestures on the album art: a double tap toggles play and pause, and a vertical fling
        // skips tracks. The listener returns true for every event, so the art view keeps receiving
        // the whole touch sequence after ACTION_DOWN, which the detector needs to see a fling or a
        // second tap.
        GestureDetector gdt = new GestureDetector(new GestureListener());

        art.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gdt.onTouchEvent(event);
                return true;
            }
        });

        // Stores the orientation at creation time. An orientation other than these two leaves both
        // flags false.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            lan = true;
            por = false;
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            por = true;
            lan = false;
        }

        // Any broadcast with this action closes the hosting activity; onDestroy unregisters the
        // receiver.
        getActivity().registerReceiver(finishActivityReceiver, new IntentFilter("com.lantetro.playerfree.finishactivity"));

    }

    /**
     * getApplicationInfo throws NameNotFoundException when the package is absent, so reaching the
     * next line means the lyrics app is installed.
     */
    public boolean isMusiXmatchInstalled() {

        boolean installed = false;
        PackageManager pm = getActivity().getPackageManager();

        try {
            pm.getApplicationInfo("com.musixmatch.android.lyrify", 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            return installed;
        }
        return installed;
    }

    /**
     * Opens lyrics for the current track. If the lyrics app is missing, a dialog offers its store
     * page. Otherwise the connector is bound if needed and given artist and title, falling back to
     * the title shown on screen. A RemoteException, or a connector that still reports unbound,
     * leads to the same install dialog if the app has gone or to a startlirics toast if it is
     * still present.
     */
    public void startLirics(Context context) {

        if (!isMusiXmatchInstalled()) {

            new AlertDialog.Builder(getActivity()).
                    setTitle(R.string.missing).
                    setMessage(getString(R.string.installmusix)).
                    setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                        }
                    }).
                    setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                                    "market://details?id=com.musixmatch.android.lyrify"
                            ));
                            startActivity(intent);
                        }
                    }).show();

        } else {
            // The file is re-read only while the service is connected; otherwise the last value is
            // kept, such as the one set by loadPlayFile.
            if (mService != null)
                playFileType = playList.playFile();

            if (playFileType != null) {

                if (!lyricsPlugin.getIsBound()) {

                    lyricsPlugin.doBindService();

                }
                if (lyricsPlugin.getIsBound()) {
                    String artist = GetMp3Info.getInstance(getActivity()).getArtist(playFileType);
                    String title = GetMp3Info.getInstance(getActivity()).getTitle(playFileType);
                    try {
                        // Both tag fields empty, an empty title, or the title "Unknown Title" all
                        // make the search use the on-screen name as the title. For example, artist
                        // "A" with title "Unknown Title" searches for "A" and the text shown in
                        // name.
                        if (artist.length() <= 0 && title.length() <= 0) {
                            Toast.makeText(context, R.string.searching, Toast.LENGTH_SHORT).show();
                            lyricsPlugin.startLyricsActivity(artist, name.getText().toString());
                        } else if (title.length() == 0 || title.equals("Unknown Title")) {
                            Toast.makeText(context, R.string.searching, Toast.LENGTH_SHORT).show();
                            lyricsPlugin.startLyricsActivity(artist, name.getText().toString());
                        } else {
                            Toast.makeText(context, R.string.searching, Toast.LENGTH_SHORT).show();
                            lyricsPlugin.startLyricsActivity(artist, title);
                        }
                    } catch (RemoteException e) {

                        if (!isMusiXmatchInstalled()) {
                            new AlertDialog.Builder(getActivity()).
                                    setTitle(R.string.missing).
                                    setMessage(getString(R.string.installmusix)).
                                    setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {

                                        }
                                    }).
                                    setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                                                    "market://details?id=com.musixmatch.android.lyrify"
                                            ));
                                            startActivity(intent);
                                        }
                                    }).show();

                        } else {
                            Toast.makeText(context, R.string.startlirics, Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    if (!isMusiXmatchInstalled()) {

                        new AlertDialog.Builder(getActivity()).
                                setTitle(R.string.missing).
                                setMessage(getString(R.string.installmusix)).
                                setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {

                                    }
                                }).
                                setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                                                "market://details?id=com.musixmatch.android.lyrify"
                                        ));
                                        startActivity(intent);
                                    }
                                }).show();

                    } else {
                        Toast.makeText(context, R.string.startlirics, Toast.LENGTH_SHORT).show();
                    }
                }

            } else {
                // Shown when no current file is known, even though the lyrics app is installed.
                Toast.makeText(context, R.string.nofileloaded, Toast.LENGTH_SHORT).show();
            }

        }

    }

    @Override
    public void onClick(View v) {

        // Dispatches by view id; each button registered itself with this listener in initialize.
        switch (v.getId()) {
            case R.id.bOpenPlayer:

                if (mService != null)
                    playFileType = playList.playFile();

                // Local files get a full tag dialog. Files from Dropbox or Drive get a shorter one
                // with name, size, type and source, because the tag reader here works on a File.
                if (!playList.getDropbox() && !playList.getDrive()) {

                    if (playFileType != null) {

                        String name = playFileType.getName();

                        // The extension is split at the last dot; for "song.mp3" period is 4, so
                        // the title is "song" and the type is "mp3".
                        int period = name.lastIndexOf(".");

                        String mp3Title = name.substring(0, period);
                        String type = name.substring(period + 1, name.length());

                        double fileSize = playFileType.length();

                        String s = getFileSize(fileSize);
                        String artist = GetMp3Info.getInstance(getActivity()).getArtist(playFileType);
                        String year = GetMp3Info.getInstance(getActivity()).getYear(playFileType);
                        String album = GetMp3Info.getInstance(getActivity()).getAlbum(playFileType);
                        String genre = GetMp3Info.getInstance(getActivity()).getGenre(playFileType);
                        // The reader returns the bitrate as a string in bits per second; integer
                        // division by 1000 gives kbps and drops the remainder, so "128000" shows
                        // as 128 and "127999" as 127.
                        String bit = Integer.toString(Integer.parseInt(GetMp3Info.getInstance(getActivity()).getBitRate(playFileType)) / 1000);
                        String length = GetMp3Info.getInstance(getActivity()).getLength(playFileType);
                        new AlertDialog.Builder(getActivity())

                                .setIcon(R.drawable.music)
                                .setTitle(getString(R.string.details))
                                .setMessage

                                        (

                                                getString(R.string.titlee) + " " + mp3Title + "\n\n"
                                                        + getString(R.string.size) + " " + s + "\n\n"
                                                        + getString(R.string.type) + " " + type + "\n\n"
                                                        + getString(R.string.artist) + " " + artist + "\n\n"
                                                        + getString(R.string.year) + " " + year + "\n\n"
                                                        + getString(R.string.album) + " " + album + "\n\n"
                                                        + getString(R.string.genre) + " " + genre + "\n\n"
                                                        + getString(R.string.bitrate) + " " + bit + " " + "kbps" + "\n\n"
                                                        + getString(R.string.length) + " " + length

                                        )

                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {

                                            }
                                        }).show();

                    } else {
                        Toast.makeText(getActivity(), R.string.nofileloaded, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // All four fields start empty, so if the cloud flag is set but no file object
                    // is present, the dialog still opens with blank values.
                    String mp3Title = "", type = "", s = "", cloud = "";

                    if (playList.getDropboxPlayFile() != null && playList.getDropbox()) {
                        String name = playList.getDropboxPlayFile().fileName();
                        int period = name.lastIndexOf(".");

                        mp3Title = name.substring(0, period);
                        type = name.substring(period + 1, name.length());
                        // The Dropbox size is shown as the string it already is, while the Drive
                        // size is a byte count that goes through getFileSize.
                        s = playList.getDropboxPlayFile().size;
                        cloud = "Dropbox";
                    } else if (playList.getDrivePlayFile() != null && playList.getDrive()) {
                        String name = playList.getDrivePlayFile().getTitle();
                        int period = name.lastIndexOf(".");

                        mp3Title = name.substring(0, period);
                        type = name.substring(period + 1, name.length());

                        double fileSize = playList.getDrivePlayFile().getFileSize().longValue();

                        s = getFileSize(fileSize);

                        cloud = "Drive";
                    }

                    new AlertDialog.Builder(getActivity())

                            .setIcon(R.drawable.music)
                            .setTitle(getString(R.string.details))
                            .setMessage

                                    (

                                            getString(R.string.titlee) + " " + mp3Title + "\n\n" +
                                                    getString(R.string.size) + " " + s + "\n\n" +
                                                    getString(R.string.type) + " " + type + "\n\n" +
                                                    "Cloud:" + " " + cloud

                                    )

                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            }).show();

                }
                break;

            case R.id.bStopSleep:

                // Cancelling the timer releases the wake lock and clears checkSleepThread. The
                // countdown text is then cleared, and getAlbum(null) runs setName again, which can
                // put the track counter back into the same view.
                stopRepeatingTask();

                stopTimer.setVisibility(View.GONE);
                bitRate.setText("");

                // Zero remaining seconds, so a new start begins from the value passed to
                // startRepeatingTask.
                m_interval = 0;

                getAlbum(null);

                break;

            case R.id.bOpenEqualizer:

                Intent in = new Intent(getActivity(), EqualizerActivity.class);
                startActivity(in);
                break;

            case R.id.bShuffle:
                // By the time the click arrives the toggle has already flipped, so isChecked is
                // the new state, which is saved and announced.
                if (shuffle.isChecked()) {
                    saveShuffleState(getActivity(), true);
                    Toast.makeText(getActivity(), R.string.shuffleon, Toast.LENGTH_SHORT).show();
                } else {
                    saveShuffleState(getActivity(), false);
                    Toast.makeText(getActivity(), R.string.shuffleoff, Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.bStopPlaying:

                // Same pattern as shuffle: the new checked state is written to the repeat
                // preference file.
                if (repeatSongButton.isChecked()) {

                    saveRepeatState(getActivity(), true);
                    Toast.makeText(getActivity(), R.string.repeaton, Toast.LENGTH_SHORT).show();

                } else {
                    saveRepeatState(getActivity(), false);
                    Toast.makeText(getActivity(), R.string.repeatoff, Toast.LENGTH_SHORT).show();
                }

                break;

            case R.id.bPreviousSong:

                // Set before the request so that the art update that follows the track change
                // bounces in from the left. With shuffle on, the shuffle-back request is used
                // instead of plain previous.
                anim = true;
                bounceRight = false;

                Handler previousHandler = new Handler();

                previousHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        if (shuffle.isChecked() == true) {
                            if (mService != null && playList.playFile() != null) {
                                mService.processPlayShuffleBackRequest();
                            } else {
                                Toast.makeText(getActivity(), R.string.nofileloaded, Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            if (mService != null && playList.playFile() != null) {
                                mService.processPlayPreviousRequest();
                            } else {
                                Toast.makeText(getActivity(), R.string.nofileloaded, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }, 100);//100 milliseconds

                break;

            case R.id.bPlayFile:

                // The play/pause request runs 100 ms after the click; when no service or no
                // current file exists, it shows nofileloaded instead.
                Handler playHandler = new Handler();

                playHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        if (mService != null && playList.playFile() != null) {
                            mService.processPlayPauseRequest();
                        } else {
                            Toast.makeText(getActivity(), R.string.nofileloaded, Toast.LENGTH_SHORT).show();

                        }
                    }
                }, 100);//100 milliseconds

                break;

            case R.id.bnextSong:

                // Mirror of previous: the art bounces in from the right, and shuffle chooses
                // processPlayShuffleRequest instead of processPlayNextRequest.
                anim = true;
                bounceRight = true;

                Handler nextHandler = new Handler();

                nextHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        if (shuffle.isChecked() == true) {

                            if (mService != null && playList.playFile() != null) {
                                mService.processPlayShuffleRequest();
                            } else {
                                Toast.makeText(getActivity(), R.string.nofileloaded, Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            if (mService != null && playList.playFile() != null) {
                                mService.processPlayNextRequest();
                            } else {
                                Toast.makeText(getActivity(), R.string.nofileloaded, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }, 100);//100 milliseconds

                break;
        }
    }

    /**
     * commit writes the value at once, so initialize on the next start sees it.
     */
    public void saveShuffleState(Context context, boolean checkState) {

        SharedPreferences settings = context.getSharedPreferences("shuffle", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putBoolean("shuffle", checkState);
        editor.commit();
    }

    /**
     * Stored under the same name and key that initialize reads to restore the repeat toggle.
     */
    public void saveRepeatState(Context context, boolean checkState) {

        SharedPreferences settings = context.getSharedPreferences("repeat", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putBoolean("repeat", checkState);
        editor.commit();
    }

    /**
     * Formats a byte count with binary units and up to two decimals, using the default locale's
     * separator. For example, 1536 gives "1.5 KB" and 5242880 gives "5 MB". Sizes from
     * 1073741824 on are in GB.
     */
    public String getFileSize(double fileSize) {

        String size = "";
        double fileS = 0.0;
        String type = "";

        // Each step is a power of 1024: 1024 bytes, 1048576 (1024 squared) and 1073741824 (1024
        // cubed) mark the switches to KB, MB and GB.
        if (fileSize < 1024) {
            fileS = fileSize;
            type = "B";
        } else if (fileSize < 1048576) {
            fileS = fileSize / 1024;
            type = "KB";
        } else if (fileSize < 1073741824) {
            fileS = fileSize / 1024 / 1024;
            type = "MB";
        } else {
            fileS = fileSize / 1024 / 1024 / 1024;
            type = "GB";
        }

        // The pattern keeps at most two decimals and drops trailing zeros: 1500 bytes gives
        // 1.46484375, shown as "1.46 KB", and exactly 2048 gives "2 KB".
        DecimalFormat df = new DecimalFormat("#.##");

        String fi = df.format(fileS);

        size = fi + " " + type;

        return size;
    }

    /**
     * Handles the headset plug broadcast. The state extra is 0 for unplugged and 1 for plugged,
     * and -1 here when the extra is missing.
     */
    private class MusicIntentReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                int state = intent.getIntExtra("state", -1);
                switch (state) {
                    case 0:
                        Log.d(TAG, "Headset is unplugged");
                        // Pauses only if a plug was seen before, playback is on, and the
                        // pauseHeadset preference is enabled.
                        if (mService != null && headset) {
                            switch (mService.mState) {
                                case Playing:
                                    if (headsetDisconnect) {
                                        mService.processPlayPauseRequest();
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        // Records the unplug even when nothing was paused, so the next plug event
                        // starts from a known state.
                        headset = false;
                        break;
                    case 1:
                        Log.d(TAG, "Headset is plugged");
                        headset = true;
                        // The plugged state that registering redelivers is no plug-in, so it
                        // resumes nothing.
                        if (mService != null && headset && !isInitialStickyBroadcast()) {
                            switch (mService.mState) {
                                case Paused:
                                case Stopped:
                                    // Paused or Stopped playback restarts only when the
                                    // resumeHeadset preference is on; Preparing and Playing are
                                    // left alone.
                                    if (headsetConnect) {
                                        mService.processPlayPauseRequest();
                                    }
                                    break;
                                case Preparing:
                                case Playing:
                                    break;
                            }
                        }
                        break;
                    default:
                        Log.d(TAG, "I have no idea what the headset state is");
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Headset plug is a sticky broadcast, so registering delivers the current state at once;
        // the receiver recognises that delivery through isInitialStickyBroadcast.
        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        getActivity().registerReceiver(myReceiver, filter);

        // The headset, lock-screen and counter preferences are read on every resume, so changes
        // made in settings apply when the user comes back.
        headsetConnect = preferences.getBoolean("resumeHeadset", false);
        headsetDisconnect = preferences.getBoolean("pauseHeadset", false);

        lockscreen = preferences.getBoolean("lockCheck", false);

        trackCounter = preferences.getBoolean("trackCounter", true);

        // With lockCheck on, the window shows over the lock screen and dismisses the keyguard. The
        // flags are only added here, never cleared.
        if (lockscreen) {
            getActivity().getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            getActivity().getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        }

        // Registers this fragment for album-art callbacks 400 ms after resume instead of at once.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                ImageLoader.getInstance(getActivity()).setListener(TabPlayerActivity.this);
            }
        }, 400);

    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Refreshes the title and the counter 400 ms after the page becomes visible, but only
        // after the first service connection, because setName needs the views and the playlist
        // state.
        if (isVisibleToUser) {
            if (fragmentVisible) {

                Handler nameHandler = new Handler();

                nameHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setName();
                    }
                }, 400);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        intentMusic = new Intent(getActivity(), MusicService.class);

        // BIND_AUTO_CREATE creates the service if it is not running; mService is only set later,
        // when mConnection's callback runs.
        getActivity().bindService(intentMusic, mConnection, Context.BIND_AUTO_CREATE);

        // Starts the one-second refresh loop. Updater reposts itself until onStop.
        updateHandler.postDelayed(new Updater(), 1000);

        // Only the first onStart after initialize restores the saved file; later starts rely on
        // the service and the playlist.
        if (firstStart) {
            loadPlayFile(getActivity());
        }

        active = true;

    }

    /**
     * Restores the last played path from the playfile preference into playList.current and
     * playFileType, and shows its title with marquee focus. firstStart is cleared even when
     * nothing was saved.
     */
    public void loadPlayFile(Context context) {

        SharedPreferences getPrefs = context.getSharedPreferences("playfile", Context.MODE_PRIVATE);

        String path = getPrefs.getString("file", null);

        if (path != null) {

            File file = new File(path);
            playList.current = file;
            playFileType = file;

            Log.d(TAG, "File is " + file.getAbsolutePath());

            Log.d(TAG, "File loaded");

            String title = GetTrackName.getTitle(playFileType);

            name.setText(title);
            name.setFocusable(true);
            name.setSelected(true);
        }

        firstStart = false;
    }

    /**
     * Despite the name, onDestroy passes the current playback position in milliseconds here,
     * stored under the songsduration key.
     */
    public void saveSongsCurrentDuration(Context context, int duration) {
        SharedPreferences getPrefs = context.getSharedPreferences("songsduration", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = getPrefs.edit();

        editor.putInt("songsduration", duration);

        editor.commit();

    }

    @Override
    public void onPause() {
        // Only logs; the receivers and listeners stay registered until onDestroy.
        super.onPause();
        Log.d(TAG, "onPause TabPlayerActivity");
    }

    @Override
    public void onStop() {
        super.onStop();
        // Ends the refresh loop; onStart begins a new one.
        updateHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Playback is paused and the position saved while the service is still bound, before
        // unBindService below.
        if (mService != null) {
            switch (mService.mState) {
                case Playing:
                    mService.processPlayPauseRequest();
                    break;
                default:
                    break;
            }

            int position = mService.getPosition();

            saveSongsCurrentDuration(getActivity(), position);

        }

        active = false;

        // Stops any pending sleep-timer tick, and releases the wake lock if the timer was holding
        // it.
        m_handler.removeCallbacks(m_statusChecker);
        if (wl != null && wl.isHeld()) {
            wl.release();
        }
        if (mgr != null) {
            mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }


        // Unbinds and also stops the service, so playback does not outlive this screen.
        unBindService();

        getActivity().unregisterReceiver(myReceiver);
        getActivity().unregisterReceiver(finishActivityReceiver);

        if (lyricsPlugin.getIsBound()) {
            lyricsPlugin.doUnbindService();
        }

        active = false;
    }

    /**
     * Closes the hosting activity when the finish broadcast registered in initialize arrives.
     */
    private final BroadcastReceiver finishActivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            getActivity().finish();
        }
    };

    /**
     * Requires that intentMusic was set in onStart, since stopService uses it.
     */
    public void unBindService() {
        getActivity().unbindService(mConnection);
        getActivity().stopService(intentMusic);
    }

    /**
     * Starts the sleep timer; time is in seconds. A partial wake lock keeps the CPU running so
     * ticks go on with the screen off; stopRepeatingTask releases it, as does a new start. The
     * first tick runs at once rather than after a second.
     */
    public void startRepeatingTask(int time) {

        // Any wake lock from an earlier timer is released before a new one is acquired, so
        // restarting never holds two.
        manager = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
        if (wl != null && wl.isHeld())
            wl.release();
        wl = manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Your Tag");
        wl.acquire();

        context = getActivity();

        // Removes a pending tick from a timer that is already running, so restarting leaves only
        // one self-posting chain.
        if (checkSleepThread)
            m_handler.removeCallbacks(m_statusChecker);

        m_interval = time;

        if (stopTimer != null)
            stopTimer.setVisibility(View.VISIBLE);

        // Calling the runnable directly makes the first decrement immediate. For time 60, the text
        // shows 0:59 at once and the count reaches zero on the 60th call, about 59 seconds after
        // the start.
        m_statusChecker.run();

    }

    public void stopRepeatingTask() {
        m_handler.removeCallbacks(m_statusChecker);
        if (wl != null && wl.isHeld())
            wl.release();

        checkSleepThread = false;

    }

    /**
     * One sleep-timer tick: it lowers the remaining seconds, shows them in bitRate and, at zero,
     * stops the timer, pauses playback if it is playing and finishes the activity.
     */
    public void time() {

        // Set before the zero check, so that stopRepeatingTask can clear it again and the runnable
        // then stops reposting.
        checkSleepThread = true;
        m_interval--;


        // getAsTime takes milliseconds, so the seconds are scaled up: 125 seconds left shows as
        // "2:5".
        int mili = m_interval * 1000;
        bitRate.setText(context.getString(R.string.sleeptimer) + " " + getAsTime(mili) + " " + context.getString(R.string.minutesleft));

        if (m_interval == 0) {
            stopRepeatingTask();

            if (mService != null) {
                switch (mService.mState) {
                    case Playing:
                        mService.processPlayPauseRequest();
                        break;
                    default:
                        break;
                }
            }

            // Closing the activity ends the screen, which leads to the onDestroy cleanup and the
            // service stop.
            getActivity().finish();
        }

    }

    /**
     * The binder is cast to MusicService.LocalBinder, so the service object is reached directly.
     * On connect this fragment registers as album client, optionally resumes playback, and loads
     * art and title. It then syncs the seek bar, the times and the play toggle with the service
     * state.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {

            MusicService.LocalBinder binder = (MusicService.LocalBinder) service;

            mService = binder.getService();

            mService.setServiceClientAlbum(TabPlayerActivity.this);

            // Resumes only with the resumePlayback preference on and a current file; playback that
            // is already preparing or playing is left as it is.
            if (resumePlayback && mService != null && playList.playFile() != null) {

                switch (mService.mState) {
                    case Stopped:
                    case Paused:
                        mService.processPlayPauseRequest();
                        break;
                    case Preparing:
                    case Playing:
                        break;
                }
                playFileType = playList.playFile();
            }

            // Makes the first art shown after connecting play the bounce animation.
            anim = true;

            TabPlayerActivity.this.getAlbum(null);
            // From now on setUserVisibleHint can refresh the title.
            fragmentVisible = true;

            int position = mService.getPosition();
            int duration = mService.getDuration();

            playTime.setText(getAsTime(position));
            totalTime.setText(getAsTime(duration));

            // The max is set before the progress because SeekBar clamps progress to its current
            // max; the other order could cut a position that is beyond the old duration.
            bar.setMax(duration);
            bar.setProgress(position);

            switch (mService.mState) {
                case Preparing:
                case Playing:
                    play.setChecked(true);
                    name.setFocusable(true);
                    name.setSelected(true);
                    break;
                case Paused:
                case Stopped:
                    play.setChecked(false);
                    name.setFocusable(false);
                    name.setSelected(false);
                    break;
            }
        }

        // The platform calls this when the service connection is lost unexpectedly, not on a
        // normal unbind; the null makes all later checks skip service calls.
        public void onServiceDisconnected(ComponentName arg0) {
            mService = null;

        }
    };

    /**
     * Polls the service once a second for position, duration and play state. The position and
     * duration fields keep their last values between runs.
     */
    private class Updater implements Runnable {

        int position = 0;
        int duration = 0;

        @Override
        public void run() {

            if (mService != null) {
                // Times and bar only move while playing or preparing; when paused or stopped they
                // stay on the last values, while the toggle below still follows the state.
                if (mService.mState.equals(MusicService.State.Playing) || mService.mState.equals(MusicService.State.Preparing)) {

                    position = mService.getPosition();
                    duration = mService.getDuration();

                    playTime.setText(getAsTime(position));
                    totalTime.setText(getAsTime(duration));

                    bar.setMax(duration);
                    bar.setProgress(position);

                }

                switch (mService.mState) {
                    case Preparing:
                    case Playing:
                        play.setChecked(true);
                        name.setFocusable(true);
                        name.setSelected(true);
                        break;
                    case Paused:
                    case Stopped:
                        play.setChecked(false);
                        name.setFocusable(false);
                        name.setSelected(false);
                        break;

                }

            } else {
                playTime.setText("");
                bar.setMax(0);
                bar.setProgress(0);
                play.setChecked(false);
            }

            // Reposts itself for as long as the fragment is started; onStop removes the pending
            // post.
            updateHandler.postDelayed(this, 1000);

        }
    }

    /**
     * Shows the current title and, if the trackCounter preference is on, a counter line in
     * bitRate. Dropbox and Drive modes use their own file objects for both when present and fall
     * back to the local File for the title.
     */
    public void setName() {

        if (playFileType != null) {

            String title;

            if (playList.getDropbox()) {
                if (playList.getDropboxPlayFile() != null) {
                    title = GetTrackName.getTitleDropbox(playList.getDropboxPlayFile());
                } else {
                    title = GetTrackName.getTitle(playFileType);
                }
            } else if (playList.getDrive()) {
                if (playList.getDrivePlayFile() != null) {
                    title = GetTrackName.getTitleDrive(playList.getDrivePlayFile());
                } else {
                    title = GetTrackName.getTitle(playFileType);
                }
            } else {
                title = GetTrackName.getTitle(playFileType);
            }

            name.setText(title);
            name.setFocusable(true);
            name.setSelected(true);

            // The counter is 1-based: the third of ten local songs at 192000 bps named "x.mp3"
            // shows "3/10 192 kbps mp3". Cloud modes show the source name, position and extension
            // instead of a bitrate.
            if (trackCounter) {

                try {

                    if (playList.getDropbox()) {

                        if (playList.getDropboxList() != null && playList.getDropboxPlayFile() != null) {

                            int size = playList.getDropboxList().size();
                            int currentIndex = GetTrackName.findFileInTheListDropbox(playList.getDropboxList(), playList.getDropboxPlayFile());

                            String name = playList.getDropboxPlayFile().fileName();
                            int period = name.lastIndexOf(".");

                            String type = name.substring(period + 1, name.length());

                            bitRate.setText("Dropbox " + (currentIndex + 1) + "/" + size + " " + type);

                        }

                    } else if (playList.getDrive()) {

                        if (playList.getDrivePlayFile() != null && playList.getDriveList() != null) {

                            int size = playList.getDriveList().size();
                            int currentIndex = GetTrackName.findFileInTheListDrive(playList.getDriveList(), playList.getDrivePlayFile());

                            String name = playList.getDrivePlayFile().getTitle();
                            int period = name.lastIndexOf(".");

                            String type = name.substring(period + 1, name.length());

                            bitRate.setText("Drive " + (currentIndex + 1) + "/" + size + " " + type);

                        }

                    } else {

                        // The local list is copied into songy first, because findFileInTheList
                        // searches that field.
                        songy = playList.getList();

                        int size;
                        int currentIndex;

                        size = songy.size();

                        currentIndex = findFileInTheList();

                        String bit = Integer.toString(Integer.parseInt(GetMp3Info.getInstance(getActivity()).getBitRate(playFileType)) / 1000);

                        String name = playFileType.getName();
                        int period = name.lastIndexOf(".");

                        String type = name.substring(period + 1, name.length());

                        bitRate.setText((currentIndex + 1) + "/" + size + " " + bit + " kbps" + " " + type);

                    }

                } catch (Exception e) {
                    // bitRate also holds the sleep countdown, so it is only cleared when no timer
                    // is running.
                    if (!checkSleepThread)
                        bitRate.setText("");
                }

            } else {
                if (!checkSleepThread)
                    bitRate.setText("");
            }

        }

    }

    /**
     * Returns the index of the first list entry whose path string equals the current file's
     * absolute path. No match returns 0, the same as the first entry, so the counter then shows 1.
     */
    public int findFileInTheList() {

        int count = 0;

        if (playFileType != null) {

            for (int i = 0; i < songy.size(); i++) {

                // File.toString gives the path as it was stored, so the match only works when the
                // list holds absolute paths.
                if (songy.get(i).toString().equals(playFileType.getAbsolutePath())) {
                    count = i;
                    break;
                }

            }
        }

        return count;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Runs only when the activity handles orientation changes itself; it updates the flags and
        // redraws the art for the new layout.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {

            lan = true;
            por = false;

            getAlbum(null);

        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {

            por = true;
            lan = false;

            getAlbum(null);

        }

    }

    /**
     * Called by the service and from several places in this class. It refreshes the current file,
     * updates the title and, 10 ms later, sets the art: the given bitmap, or the default from
     * preferences when null. Nothing happens without a service or a current file, and anim then
     * stays set for the next call.
     */
    @Override
    public void getAlbum(final Bitmap albumArt) {

        playFileType = playList.playFile();

        if (mService != null && playFileType != null) {

            setName();

            Handler artHandler = new Handler();

            artHandler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    if (albumArt == null)
                        defaultArt = ImageLoader.getInstance(getActivity()).checkAlbumPreferences();
                    else
                        defaultArt = albumArt;

                    // Plays the bounce once for an 800 ms duration, using bounceRight to pick the
                    // side, and clears anim after the image is set.
                    if (anim) {

                        Techniques bounce = Techniques.BounceInRight;

                        if (!bounceRight) {
                            bounce = Techniques.BounceInLeft;
                        }

                        YoYo.with(bounce)
                                .duration(800)
                                .playOn(view.findViewById(R.id.ivAlbum));
                    }

                    // In portrait with por set, the view keeps its current scale type; any other
                    // case switches to FIT_CENTER before setting the bitmap.
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
                            && por) {

                        art.setImageBitmap(defaultArt);

                    } else {

                        art.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        art.setImageBitmap(defaultArt);

                    }

                    anim = false;

                }
            }, 10);

        }

    }

    /**
     * Image-loader callback; it sends the loaded bitmap through getAlbum so title refresh and
     * animation follow the same path.
     */
    @Override
    public void onReturnedAlbumArt(Bitmap defaultArt) {

        this.getAlbum(defaultArt);

    }

    /**
     * Service callback that moves the seek bar to the given position; it looks up the bar from the
     * view on each call instead of using the bar field.
     */
    @Override
    public void seekBar(int position) {

        SeekBar seek = (SeekBar) view.findViewById(R.id.musicSeekBar);
        seek.setProgress(position);

    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        // event when double tap occurs
        @Override
        public boolean onDoubleTap(MotionEvent e) {

            // The tap coordinates are only used for the log line below.
            float x = e.getX();
            float y = e.getY();

            if (mService != null && playList.playFile() != null) {
                mService.processPlayPauseRequest();
            } else {
                Toast.makeText(getActivity(), R.string.nofileloaded, Toast.LENGTH_SHORT).show();
            }

            Log.d("Double Tap", "Tapped at: (" + x + "," + y + ")");

            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            // An upward swipe (start y minus end y above 120 pixels, speed above 200) goes to the
            // previous track, and a downward swipe goes to the next. For example, y from 500 to
            // 300 at -800 px/s gives 200 > 120 and 800 > 200, so it goes back.
            if (e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {

                bounceRight = false;
                anim = true;

                Handler previousHandler = new Handler();

                // Same previous and shuffle-back choice as the previous button, but after 400 ms
                // instead of 100 ms.
                previousHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        if (shuffle.isChecked() == true) {
                            if (mService != null && playList.playFile() != null) {
                                mService.processPlayShuffleBackRequest();
                            } else {
                                Toast.makeText(getActivity(), R.string.nofileloaded, Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            if (mService != null && playList.playFile() != null) {
                                mService.processPlayPreviousRequest();
                            } else {
                                Toast.makeText(getActivity(), R.string.nofileloaded, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }, 400);


            } else if (e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {

                bounceRight = true;
                anim = true;

                Handler nextHandler = new Handler();

                nextHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        if (shuffle.isChecked() == true) {
                            if (mService != null && playList.playFile() != null) {
                                mService.processPlayShuffleRequest();
                            } else {
                                Toast.makeText(getActivity(), R.string.nofileloaded, Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            if (mService != null && playList.playFile() != null) {
                                mService.processPlayNextRequest();
                            } else {
                                Toast.makeText(getActivity(), R.string.nofileloaded, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }, 400);

            }

            // Returns false even for a handled swipe; the touch listener already consumes every
            // event.
            return false;
        }

    }

    /**
     * Formats milliseconds as minutes:seconds without zero padding and without an hour field:
     * 125000 gives "2:5" and 3725000 gives "62:5".
     */
    public String getAsTime(int miliseconds) {
        return String.format("%d:%d",
                TimeUnit.MILLISECONDS.toSeconds(miliseconds) / 60,
                TimeUnit.MILLISECONDS.toSeconds(miliseconds) % 60);
    }


}
