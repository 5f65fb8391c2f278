package com.lantetro.playerfree.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.lantetro.playerfree.FolderPlayerActivity;
import com.lantetro.playerfree.R;
import com.lantetro.playerfree.TabPlayerActivity;
import com.lantetro.playerfree.logic.GetTrackName;
import com.lantetro.playerfree.logic.ImageLoader;
import com.lantetro.playerfree.widget.MusicWidget;
import com.lantetro.playerfree.widget.MusicWidgetLarge;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Service that handles media playback.
 */
public class MusicService extends Service implements
		  MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
		  MusicFocusable, ImageLoader.AlbumArt {
	// The tag we put on debug messages
	static final String TAG = "LanteTroMusicPlayer";

	// These are the Intent actions that we are prepared to handle.
	public static final String ACTION_PLAY_PAUSE = "com.lantetro.player.action.PLAY_PAUSE";
	public static final String ACTION_PLAY_PAUSE_WIDGET = "com.lantetro.player.action.PLAY_PAUSE_WIDGET";
	public static final String ACTION_PAUSE = "com.lantetro.player.action.PAUSE";
	public static final String ACTION_PLAY = "com.lantetro.player.action.PLAY";
	public static final String ACTION_STOP = "com.lantetro.player.action.STOP";
	public static final String ACTION_PREVIOUS = "com.lantetro.player.action.REWIND";
	public static final String ACTION_NEXT = "com.lantetro.player.action.SKIP";
	public static final String ACTION_FORWARD = "com.lantetro.player.action.forward_action";
	public static final String ACTION_REWIND = "com.lantetro.player.action.rewind_action";

	private static final short TEST_STRENGTH = 1000;
	// Current State Playing
	public static boolean checkIfPlaying = false;
	/**
	 * Static: set by startDSPManager and cleared by stopDSPManager. onDestroy sends the close
	 * broadcast only while it is true.
	 */
	public static boolean dspRunning = false;
	 File file;
	 private ExampleServiceClient listener;
	public AlbumServiceClient listenerAlbum;
	public ProgressClient listenerProgress;
	/** The volume we set the media player to when we lose audio focus, but are
	 * allowed to reduce the volume instead of stopping playback. */
	public final float DUCK_VOLUME = 0.1f;
	SharedPreferences shufflePrefs;
	boolean shuffleState;
	boolean eqType;
	boolean stopAfterOneSong;
	
	private String defaultAlbum;
	private SharedPreferences preferences;
	boolean bolCheck;
	/** The actual {@link MediaPlayer} that will be used to play our music. */
	MediaPlayer mPlayer = null;
	final int NOTIFICATION_ID = 1;
	Notification mNotification = null;
	public PlayList playList = PlayList.instance;
	/**
	 * True only between onPrepared and the next createMediaPlayerIfNeeded or stopMusic.
	 */
	boolean preparingDone = false;
	// Lockscreen remote control client
	RemoteControlClientCompat mRemoteControlClientCompat;
	/**
	 * Saved playback position in milliseconds, restored in onCreate.
	 */
	int position = 0;
	/**
	 * True until the first onPrepared, so the saved position is restored only once.
	 */
	boolean playerStarted = true;
	ComponentName mMediaButtonReceiverComponent;
	/**
	 * True until the first playback error. See onError.
	 */
	boolean errorFile = true;
	boolean oneTime = true;
	private int seekForwardTime = 5000;
	private int seekBackwardTime = 5000;
	NotificationManager mNotificationManager;
	RemoteViews remoteViews;
	private BassBoost mBassBoost;
	private Equalizer mEqualizer;
	private final BroadcastReceiver receiverFolder = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Notification buttons arrive here as broadcasts. Shuffle is read again each time for
			// the same reason as in onStartCommand.
			shuffleState = shufflePrefs.getBoolean("shuffle", false);
			if(action.equals(ACTION_NEXT)){
				if(shuffleState) {
					processPlayShuffleRequest();
				}
				else {
					processPlayNextRequest();
				}
			} else if(intent.getAction().equals(ACTION_PREVIOUS)){
				if(shuffleState) {
					processPlayShuffleBackRequest();
				}
				else {
					processPlayPreviousRequest();
				}
			} else if(intent.getAction().equals(ACTION_PLAY)){
				processTogglePlaybackRequest();
				setUpAsForeground(false);
				updateAllWidgets();
			} else if(action.equals(ACTION_STOP)){
				// Stop is ignored unless the tab player activity is active.
				if(TabPlayerActivity.active) {
					pausePlayer();
					updateAllWidgets();
					setUpAsForeground(true);
					// The player is kept here. stopSelf leads to onDestroy, which saves the
					// position and then releases it.
					relaxResources(false);
					sendBroadcast(new Intent("com.lantetro.playerfree.finishactivity"));
					stopSelf();
				}
			}
			
		}
	};
	AudioManager mAudioManager;

	private final IBinder mBinder = new LocalBinder();
	public WeakReference<ExampleServiceClient> mClient;
	AudioFocusHelper mAudioFocusHelper = null;
	public State mState = State.Stopped;

	boolean mStartPlayingAfterRetrieve = false;
	Uri mWhatToPlayAfterRetrieve = null;
	/** The reason why we paused; differentiates between the cases in which we
	 * would want to resume playing (UserRequest) and those in which we
	 * would not (FocusLoss). */
	PauseReason mPauseReason = PauseReason.UserRequest;
	/** Focus state of our app. Whether we have focus or not in one way or the
	 * other. */
	AudioFocus mAudioFocus = AudioFocus.NoFocusNoDuck;

	/**
	 * Returned from onBind so a client in the same process can call the service directly.
	 */
	public class LocalBinder extends Binder {
		public MusicService getService() {
			return MusicService.this;
		}
	}

	/** Sets the client that is asked for the next, previous, shuffled or repeated song. */
	public void setServiceClient( ExampleServiceClient client ) {
		// Passing null clears only mClient. listener keeps the previous client, and the next,
		// previous, shuffle and repeat calls use listener.
		if ( client == null ) {
			mClient = null;
		} else {
			// Held strongly as well as through the weak reference, so a client must be set before
			// any song change request.
			listener = client;
			mClient = new WeakReference<>( listener );
		}
	}
	public void setServiceClientAlbum(AlbumServiceClient client ) {
		if ( client == null ) {
			listenerAlbum = null;
		} else {
			listenerAlbum= client;
		}
	}
	public void setServiceClientProgress(ProgressClient client){
		if ( client == null ) {
			listenerProgress= null;
		} else {
			listenerProgress= client;
		}
	}

	/**
	 * setServiceClientProgress must have been called with a client first. onProgress and
	 * offProgress do not check for null.
	 */
	public void onProgress(){
		//Buffering on
		listenerProgress.turnOnProgress();
	}
	
	public void offProgress(){
		//Buffering off
		listenerProgress.turnOffProgress();
	}

	/** Makes sure the media player exists and has been reset. This will create the media player
	 * if needed, or reset the existing media player if one already exists. */
	void createMediaPlayerIfNeeded() {
		// Until the next onPrepared, getDuration, getAudioId and the equalizer setup treat the
		// player as not ready and return 0 or false.
		preparingDone = false;
		// A new player is built once and then reused. reset() returns an existing player to the
		// idle state so setDataSource can be called again.
		if ( mPlayer == null ) {
			mPlayer = new MediaPlayer();
			setUpAsForeground(false);
			// Make sure the media player will acquire a wake-lock while
			// playing. If we don't do that,
			// the CPU might go to sleep while the song is playing, causing
			// playback to stop.
			mPlayer.setWakeMode( getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK );

			// we want the media player to notify us when it's ready preparing,
			mPlayer.setOnPreparedListener( this );

			// the media player to notify us when it's played the complete
			// playback,
			mPlayer.setOnCompletionListener( this );

			// and when there's an error playing
			mPlayer.setOnErrorListener( this );
		} else
			mPlayer.reset();
	}

	public MusicService() {
	}

	@Override
	public void onCreate() {

		Log.i( TAG, "debug: Creating service" );
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_NEXT);
		filter.addAction(ACTION_PLAY);
		filter.addAction(ACTION_PREVIOUS);
		filter.addAction(ACTION_STOP);

		registerReceiver(receiverFolder, filter);

		playList.service = MusicService.this;

        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		mAudioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
		
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			mAudioFocusHelper  = new AudioFocusHelper(getApplicationContext(), this);
		} else {
			mAudioFocus = AudioFocus.Focused;
		}
		mMediaButtonReceiverComponent = new ComponentName(this, MusicIntentReceiver.class);
		shufflePrefs = getSharedPreferences("shuffle", Context.MODE_PRIVATE);
		shuffleState = shufflePrefs.getBoolean("shuffle", false);
		// Restore the saved playback position
		SharedPreferences positionPrefs = getSharedPreferences("songsduration", Context.MODE_PRIVATE); 
		position = positionPrefs.getInt("songsduration", 0);
		
	}

	/** Toggles between playing and paused. */
	void processTogglePlaybackRequest() {
		// Preparing counts as playing here, so a toggle during preparation leads to a pause
		// request.
		if ( mState == State.Paused || mState == State.Stopped ) {
				processPlayRequest();
		} else {
			processPauseRequest();
		}
	}

	/** Called when there's been a request to start playback. Handles the case where
	 * someone requested to enter the playing state while we were in Stopped or Pause state. */
	public void processPlayRequest() {
		tryToGetAudioFocus();
		// In Stopped, playback starts asynchronously. onPrepared starts the player once it is
		// ready.
		if ( mState == State.Stopped ) 		
				playSong();
			
		else if ( mState == State.Paused ) {
			mState = State.Playing;
			setUpAsForeground(false);
			configAndStartMediaPlayer();
		}
		if ( mRemoteControlClientCompat != null )
			mRemoteControlClientCompat.setPlaybackState( RemoteControlClient.PLAYSTATE_PLAYING );
	}

	/** Called when there's been a request to pause playback. Handles the case where
	 * someone requested to pause while we were not playing (nothing happens). Also does not relaxResources. */
	public void processPauseRequest() {
		// A pause while Preparing or Stopped changes nothing. Pausing does not give up focus and
		// does not leave the foreground.
		if ( mState == State.Playing ) {
			// Pause media player.
			mState = State.Paused;
			mPlayer.pause();
			MusicService.checkIfPlaying = false;
		}
		if ( mRemoteControlClientCompat != null )
			mRemoteControlClientCompat.setPlaybackState( RemoteControlClient.PLAYSTATE_PAUSED );
	}

	/** Handles the actions sent via startService(); if the player activity is not active,
	 * it is opened instead. */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Re-read on every command so a shuffle change saved elsewhere takes effect without
		// restarting the service.
		shuffleState = shufflePrefs.getBoolean("shuffle", false);
		if(intent!=null){	
		if(intent.getAction()!=null) {
			String action = intent.getAction();
			Log.d( "playeraaa", "Got action" );
			if(action.equals(ACTION_PLAY_PAUSE)){	
				 // For every action below, if the tab player activity is not active, the folder
				 // activity is opened and the action itself is dropped. FLAG_ACTIVITY_NEW_TASK is
				 // required to start an activity from a service.
				 if(!TabPlayerActivity.active) {
				        Intent iMain = new Intent(this, FolderPlayerActivity.class);
				        iMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				        startActivity(iMain);
				    } 
				 else {
					Log.d( "playeraaa", "KEYCODE_MEDIA_PLAY_PAUSE" );
					processTogglePlaybackRequest();
					updateAllWidgets();
				 }		
			} else if(action.equals(ACTION_PLAY_PAUSE_WIDGET)){	
				 if(!TabPlayerActivity.active) {
				        Intent iMain = new Intent(this, FolderPlayerActivity.class);
				        iMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				        startActivity(iMain);
				    } 
				 else {	
				Log.d( "playeraaa", "KEYCODE_MEDIA_PLAY_PAUSE" );
				processPlayPauseRequest();
				updateAllWidgets();
				 }			
			} else if(action.equals(ACTION_PLAY)){	
				 if(!TabPlayerActivity.active) {
				        Intent iMain = new Intent(this, FolderPlayerActivity.class);
				        iMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				        startActivity(iMain);
				    } 
				 else {
					Log.d( "playeraaa", "KEYCODE_MEDIA_PLAY" );
					processPlayRequest();
				}
			} else if(action.equals(ACTION_PAUSE)){
				 if(!TabPlayerActivity.active) {
				        Intent iMain = new Intent(this, FolderPlayerActivity.class);
				        iMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				        startActivity(iMain);
				    } 
				 else{
					 	Log.d( "playeraaa", "KEYCODE_MEDIA_PAUSE" );
					processPauseRequest();
					updateAllWidgets();
					}	
			} else if(action.equals(ACTION_NEXT)){	
				 if(!TabPlayerActivity.active) {
				        Intent iMain = new Intent(this, FolderPlayerActivity.class);
				        iMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				        startActivity(iMain);
				    } 
				 else {
					 Log.d( "playeraaa", "KEYCODE_MEDIA_PLAY_next" );
					 if(shuffleState) {
							processPlayShuffleRequest();
						}
						else {
							processPlayNextRequest();
						}
					 // The widgets show the new song at once, not only when its art arrives.
					 updateAllWidgets();
					}	
			} else if(action.equals(ACTION_PREVIOUS)){
				 if(!TabPlayerActivity.active) {
				        Intent iMain = new Intent(this, FolderPlayerActivity.class);
				        iMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				        startActivity(iMain);
				    } 
				 else {
					Log.d( "playeraaa", "KEYCODE_MEDIA_PLAY_Previuos" );
					if(shuffleState) {
						processPlayShuffleBackRequest();
					}
					else {
						processPlayPreviousRequest();
					}
					updateAllWidgets();
				 }
			} else if(action.equals(ACTION_REWIND)){
				 if(!TabPlayerActivity.active) {
				        Intent iMain = new Intent(this, FolderPlayerActivity.class);
				        iMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				        startActivity(iMain);
				    } 
				 else {
					Log.d( "playeraaa", "KEYCODE_MEDIA_PLAY_Previuos" );
					processRewindRequest();
				 }
			} else if(action.equals(ACTION_FORWARD)){
				 if(!TabPlayerActivity.active) {
				        Intent iMain = new Intent(this, FolderPlayerActivity.class);
				        iMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				        startActivity(iMain);
				    } 
				 else {
					Log.d( "playeraaa", "KEYCODE_MEDIA_PLAY_Previuos" );
					processForwardRequest();
				 }
			}
		}
		}
		return START_NOT_STICKY; // Means we started the service, but don't want it to
									// restart in case it's killed.	
	}

	public void processPlayPauseRequest() {
		switch ( mState ) {
			case Playing:{
				mState = State.Paused;
				setUpAsForeground(false);
				relaxResources(false);
				Log.d( "playeraaa", "Playing" );
				if ( mRemoteControlClientCompat != null ) 
					mRemoteControlClientCompat.setPlaybackState( RemoteControlClient.PLAYSTATE_PAUSED );
			}
			case Preparing:{
				mState = State.Paused;
				updateAllWidgets();
				// A player still preparing cannot be paused; asking it would raise an error.
				if ( mPlayer.isPlaying() ) mPlayer.pause();
				relaxResources(false);
				giveUpAudioFocus();
				break;
			}
			// Resuming also rebuilds the lockscreen client, which reports playing and asks for
			// album art again.
			case Paused: {
				tryToGetAudioFocus();
				mState = State.Playing;
				setUpAsForeground(false);
				configAndStartMediaPlayer();
				// Update the remote controls
				setLockscreenButtons();
				break;
			}
			// From Stopped, the current song is prepared and started in onPrepared.
			case Stopped: {
				tryToGetAudioFocus();
				playSong();
				break;
			}
		}
	}

	public void processPlayNowRequest() {
		tryToGetAudioFocus();
		playSong();
	}

	public void processPlayNextRequest() {
		tryToGetAudioFocus();
		playNextSong();
	}

	public void processPlayPreviousRequest() {
		tryToGetAudioFocus();
		playPreviousSong();
	}
	public void processPlayShuffleRequest(){
		tryToGetAudioFocus();	
		playShuffleSongs();			
	}
	public void processPlayShuffleBackRequest(){
		tryToGetAudioFocus();	
		playShuffleBackSongs();			
	}

	public void processRepeatSongRequest(){
		tryToGetAudioFocus();	
		playRepeatSong();
	}
	
	public void setPosition(int pos){
		if(mPlayer != null){
			mPlayer.seekTo(pos);
		}
	}

	void processRewindRequest() {
		if(mState == State.Playing){
			// Rewind clamps at 0. From 12000 ms it seeks to 7000 ms, and from 3000 ms it seeks to
			// 0. listenerAlbum must be set for either case.
			int currentPosition = mPlayer.getCurrentPosition();
			// check if the position after seeking back is still 0 or more
			if(currentPosition - seekBackwardTime >= 0){
				// rewind song
				mPlayer.seekTo(currentPosition - seekBackwardTime);
				listenerAlbum.seekBar(currentPosition - seekBackwardTime);
			}else{
				// backward to starting position
				mPlayer.seekTo(0);
				listenerAlbum.seekBar(0);
			}
		}
		}

	void processForwardRequest() {
		if(mState == State.Playing){
			// get current song position	
			int currentPosition = mPlayer.getCurrentPosition();
			// check if seeking forward would pass the end of the song
			if(currentPosition + seekBackwardTime >= mPlayer.getDuration()){
				// back to starting position
				mPlayer.seekTo(0);
				listenerAlbum.seekBar(0);
			}else{
				// forward song
				mPlayer.seekTo(currentPosition + seekForwardTime);
				listenerAlbum.seekBar(currentPosition + seekBackwardTime);
			}
		}
		}
	public void stopMusic(){
		stopForeground(true); // removes notification but could start again
		if(mPlayer != null){
			// reset() drops the error that stop() raises in a state where it is not allowed. The
			// player is then idle, so it counts as stopped and not prepared.
			mPlayer.stop();
			mPlayer.reset();
			mState = State.Stopped;
			preparingDone = false;
		}
	}
	/** Releases resources used by the service for playback. This includes the "foreground service" status and
	 * notification, and possibly the MediaPlayer.
	 * 
	 * @param releaseMediaPlayer Indicates whether the Media Player should also be released or not */
	void relaxResources(boolean releaseMediaPlayer) {
		
		// stop being a foreground service
		stopForeground(true);
		

		// stop and release the Media Player, if it's available
		if (releaseMediaPlayer && mPlayer != null ) {
			// Reset before release so a player in any state is taken down. mPlayer is then null
			// until createMediaPlayerIfNeeded runs again.
			mPlayer.reset();
			mPlayer.release();
			mPlayer = null;
			Log.d( "resources", "relaxed" );
		}
	}

	/** Give up the audio focus. */
	void giveUpAudioFocus() {
		if ( mAudioFocus == AudioFocus.Focused && mAudioFocusHelper != null && mAudioFocusHelper.abandonFocus() ) mAudioFocus = AudioFocus.NoFocusNoDuck;
	}

	/** Reconfigures MediaPlayer according to audio focus settings and starts/restarts it. This method starts/restarts
	 * the MediaPlayer respecting the current audio focus state. So if we have focus, it will play normally; if we
	 * don't have focus, it will either leave the MediaPlayer paused or set it to a low volume, depending on what is
	 * allowed by the current focus settings. This method assumes mPlayer != null, so if you are calling it, you have to
	 * do so from a context where you are sure this is the case. */
	void configAndStartMediaPlayer() {
		// The state stays Playing while paused for focus loss, so that regaining focus resumes
		// playback.
		if ( mAudioFocus == AudioFocus.NoFocusNoDuck ) {
			// If we don't have audio focus and can't duck, we have to pause,
			// even if mState
			// is State.Playing. But we stay in the Playing state so that we
			// know we have to resume
			// playback once we get the focus back.
			if ( mPlayer.isPlaying() ) mPlayer.pause();
			return;
		} else {
			if ( mAudioFocus == AudioFocus.NoFocusCanDuck ) {
				// We're permitted to play, but only if we 'duck', ie: play
				// softly
				mPlayer.setVolume( DUCK_VOLUME, DUCK_VOLUME );
			} else {
				// Focus is Focused, play at full volume
				mPlayer.setVolume( 1.0f, 1.0f );
			}
			
			if ( !mPlayer.isPlaying() ) mPlayer.start();
		}
	}

	/** Try to get the system audio focus. */
	void tryToGetAudioFocus() {
		// On SDK below 8 there is no helper. onCreate marks focus as Focused there, so this call
		// changes nothing.
		if ( mAudioFocus != AudioFocus.Focused && mAudioFocusHelper != null && mAudioFocusHelper.requestFocus() ) 
			mAudioFocus = AudioFocus.Focused;
	}

	/** Registers the media button receiver and the lockscreen remote control client. */
	@SuppressWarnings({ "deprecation" })
	public void setLockscreenButtons() {
		MediaButtonHelper.registerMediaButtonEventReceiverCompat( mAudioManager, mMediaButtonReceiverComponent );

		// The previous client is unregistered before a new one is made, so only one lockscreen
		// client stays registered.
		if ( mRemoteControlClientCompat != null ) RemoteControlHelper.unregisterRemoteControlClient( mAudioManager, mRemoteControlClientCompat );

		Intent mediaButtonIntent = new Intent( Intent.ACTION_MEDIA_BUTTON );
		mediaButtonIntent.setComponent( mMediaButtonReceiverComponent );
		// Compatibility
		mRemoteControlClientCompat = new RemoteControlClientCompat( PendingIntent.getBroadcast( this /* context */, 0 /* requestCode, ignored */, mediaButtonIntent /* intent */, 0 /* flags */
																									) );

		RemoteControlHelper.registerRemoteControlClient( mAudioManager, mRemoteControlClientCompat );

		mRemoteControlClientCompat.setPlaybackState( RemoteControlClient.PLAYSTATE_PLAYING );

		mRemoteControlClientCompat
			.setTransportControlFlags( RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE | RemoteControlClient.FLAG_KEY_MEDIA_NEXT | RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS );

		// Album art arrives later through onReturnedAlbumArt, which also sends the title to the
		// lockscreen.
		ImageLoader.getInstance( this ).setListener( this );
	}

	@Override
	public void onReturnedAlbumArt(  final Bitmap defaultArt ) {
		// Arriving album art marks the service as playing for the widgets, whatever mState is.
		checkIfPlaying = true;
		if (TabPlayerActivity.active) {
		listenerAlbum.getAlbum(defaultArt);
	}
		 updateAllWidgets();
		String title = "";
		// Cloud titles are used only for uncached Dropbox or Drive songs. Otherwise the title
		// comes from the local file.
		if(playList.getDropbox() && !playList.getCurrentCacheFile()) {
			if(playList.getDropboxPlayFile()!=null)
				title = GetTrackName.getTitleDropbox(playList.getDropboxPlayFile());
		} else if(playList.getDrive() && !playList.getCurrentCacheFile()) {
			if(playList.getDrivePlayFile()!=null)
				title = GetTrackName.getTitleDrive(playList.getDrivePlayFile());
		}
		else 
			title = GetTrackName.getTitle(file);
		// Update the lockscreen controls
		try {
		// Failures are swallowed, including when no lockscreen client has been created yet.
		mRemoteControlClientCompat.editMetadata( true ).putString( MediaMetadataRetriever.METADATA_KEY_TITLE, title )
			.putBitmap( RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, defaultArt ).apply();
		} catch(Exception e ) {
		}
	}

	/** Starts playing the current song of the play list. */
	public void playSong(){
		// The state becomes Preparing only after the data source is set. If that throws
		// IOException, the service is left in Stopped.
		mState = State.Stopped;
		// For Dropbox or Drive songs that are not cached, file is not refreshed, and the stream
		// URL is used as the source instead.
		if((!playList.getDropbox() && !playList.getDrive()) ||playList.getCurrentCacheFile() ){
			file = playList.playFile();
		if ( file == null ) {
			return;
		}
		}
		// set the source of the media player
		try {
			
			createMediaPlayerIfNeeded();

			mPlayer.setAudioStreamType( AudioManager.STREAM_MUSIC );
			if(playList.getDropbox() && !playList.getCurrentCacheFile()) {
				// A link that could not be fetched fails like a source that can't be read.
				if(playList.getLink() == null)
					throw new IOException("no Dropbox media link");
				mPlayer.setDataSource(playList.getLink().url);
			}
			else if(playList.getDrive() && !playList.getCurrentCacheFile()) {
				mPlayer.setDataSource(playList.getDriveUrl());
			}
			else
				mPlayer.setDataSource(file.getAbsolutePath());
			// Set before setUpAsForeground so the notification already shows the pause icon while
			// preparing.
			mState = State.Preparing;
			setUpAsForeground(false);
			// starts preparing the media player in the background. When it's
			// done, it will call
			// our OnPreparedListener (that is, the onPrepared() method on this
			// class, since we set
			// the listener to 'this').
			//
			// Until the media player is prepared, we *cannot* call start() on
			// it!
			mPlayer.prepareAsync();
		}
		catch ( IOException ex ) {
			Log.e( "MusicService", "IOException playing next song: " + ex.getMessage() );
			ex.printStackTrace();
		}
	}

	public void pausePlayer() {
		processPauseRequest();
	}

	public void playNextSong() {
		// The current song is paused before the client picks the next one. The client is expected
		// to start it.
		pausePlayer();
		listener.playNextSong();
	}

	public void playPreviousSong() {
		pausePlayer();
		listener.playPreviousSong();
	}
	void playShuffleSongs(){
		pausePlayer();
		listener.shuffleSongs();
			}
	void playShuffleBackSongs(){
		pausePlayer();
		listener.backShuffleSongs();
			}
	void playRepeatSong(){
		pausePlayer();
		listener.repeatSong();
	}
	/** Called by MediaPlayer when the song has reached the end. */
	@Override
	public void onCompletion( MediaPlayer player ) {
		SharedPreferences repeatSettings = getSharedPreferences("repeat", Context.MODE_PRIVATE); 
		SharedPreferences shuffleSettings = getSharedPreferences("shuffle", Context.MODE_PRIVATE); 
		boolean checkState = repeatSettings.getBoolean("repeat", false);
		boolean shuffleState = shuffleSettings.getBoolean("shuffle", false);
		 stopAfterOneSong = preferences.getBoolean("stopAfterOneSong", false);
		
		 // Stopping after one song takes precedence over repeat, and repeat over shuffle. All
		 // three preferences are read again at every completion.
		 if(stopAfterOneSong) {
			 pausePlayer();
		 }
		 else {
		if ( checkState ) {
			playRepeatSong();
		} else if(shuffleState){
			playShuffleSongs();
		} else {
			playNextSong();
		}
		 }
	}

	/** Called when media player is done preparing. */
	@Override
	public void onPrepared( MediaPlayer player ) {
		// The media player is done preparing. That means we can start playing
		// if we have audio focus. A pause asked for while preparing holds; play then starts it.
		if ( mState != State.Paused ) {
		mState = State.Playing;
		setLockscreenButtons();
		configAndStartMediaPlayer();	
		}
		// The position saved in onDestroy, or read in onCreate, is applied only on the first
		// prepare of this service instance. A saved 0 means start from the beginning, so no seek
		// is done.
		if(position != 0 && playerStarted){
			
			setPosition(position);
		}
		playerStarted = false;
		preparingDone = true;
		// Effects need the player's audio session, and that id is only reported once preparingDone
		// is true. So equalizer, DSP and bass settings are applied after every prepare and not
		// before.
		loadEqualizer(this);
		savePlayFile(this);

	}

	/** Configures service as a foreground service. A foreground service is a service that's doing something the user
	 * is actively aware of (such as playing music), and must appear to the user as a notification. That's why we
	 * create the notification here. 
	 * @param exit whether the notification should be shown without title and artist.*/
	void setUpAsForeground(boolean exit) {
		String title = "";
		String desc = "";
		
		// With exit true, title and artist are null, so the notification is posted without text,
		// as used on stop and destroy.
		if(exit){
			title = null;
			desc = null;
		}
		else if(playList.getDropbox()){
			if(playList.getDropboxPlayFile()!=null && playList.getDropboxList()!=null) {
				title = GetTrackName
		                .getTitleDropbox(playList.getDropboxPlayFile());
				desc = GetTrackName.getArtistAndAlbumDropbox(MusicService.this,
		                playList.getDropboxList(), playList.getDropboxPlayFile());
			}
		}
		else if(playList.getDrive()){
			if(playList.getDrivePlayFile()!=null && playList.getDriveList()!=null) {
				title = GetTrackName
		                .getTitleDrive(playList.getDrivePlayFile());
				desc = GetTrackName.getArtistAndAlbumDrive(MusicService.this,
		                playList.getDriveList(), playList.getDrivePlayFile());
			}
		}
		else{
			 title = GetTrackName
                .getTitle(file);
         desc = (GetTrackName.getArtistAndAlbum(MusicService.this,
                playList.getList(), file));
		}
		
		 // Created once and then reused, so each call only updates buttons, texts and the play
		 // icon.
		 if(remoteViews == null) {
			remoteViews=new RemoteViews( getApplicationContext().getPackageName() , R.layout.notification );
		 }
		
		// create the Intent used to start the FolderPlayerActivity if the user clicks on
		// the notification (don't confuse this with the ACTION_PLAY Intent)
		PendingIntent pi = null;
		 pi = PendingIntent.getActivity( getApplicationContext(), 0, new Intent( getApplicationContext(), FolderPlayerActivity.class ),
		 PendingIntent.FLAG_UPDATE_CURRENT );
		// Set notification buttons and text
		Intent nextSong = new Intent(ACTION_NEXT);
		nextSong.setAction(ACTION_NEXT);
	    // All four broadcasts use request code 0, but they stay distinct PendingIntents because
	    // their actions differ.
	    PendingIntent pendingNextSong = PendingIntent.getBroadcast(getApplicationContext(), 0, nextSong, 0);
		remoteViews.setOnClickPendingIntent(R.id.bnextSongNot, pendingNextSong);
		Intent previousSong = new Intent(ACTION_PREVIOUS);
		previousSong.setAction(ACTION_PREVIOUS);
	    PendingIntent pendingPreviousSong = PendingIntent.getBroadcast(getApplicationContext(), 0, previousSong, 0);
		remoteViews.setOnClickPendingIntent(R.id.bPreviousSongNot, pendingPreviousSong);
	
			Intent playFile = new Intent(ACTION_PLAY);
			playFile.setAction(ACTION_PLAY);
		    PendingIntent pendingPlayFile = PendingIntent.getBroadcast(getApplicationContext(), 0, playFile, 0);
			remoteViews.setOnClickPendingIntent(R.id.bPlayFileNot, pendingPlayFile);
		
		Intent stopSong = new Intent(ACTION_STOP);
		stopSong.setAction(ACTION_STOP);
		PendingIntent pendingStopSong = PendingIntent.getBroadcast(getApplicationContext(), 0, stopSong, 0);
		remoteViews.setOnClickPendingIntent(R.id.bstopSongNot, pendingStopSong);
		remoteViews.setTextViewText(R.id.titleNot, title);
		remoteViews.setTextViewText(R.id.titleArtistNot, desc);
		if ( remoteViews != null ) {
		// The play button shows pause while Playing or Preparing, and play otherwise.
		switch ( mState ) {
			case Playing:
			case Preparing: {
				remoteViews.setImageViewResource(R.id.bPlayFileNot,
		                 R.drawable.pausenotification);
				break;
			}
			case Paused:
			case Stopped: {

			      remoteViews.setImageViewResource(R.id.bPlayFileNot,
			              R.drawable.playnot);
			      break;
			}
			}
		}
	
		android.support.v4.app.NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		mNotification = builder.setContentIntent(pi)
				.setSmallIcon(R.drawable.ic_launcher).setContentTitle(title)
				.setContentText(desc).setContent(remoteViews).build();

		// note that the flag FLAG_ONGOING_EVENT makes the notification
		// non-cancellable
		mNotification.flags |= Notification.FLAG_ONGOING_EVENT;
		// The same NOTIFICATION_ID is used every time, so each call replaces the previous
		// notification.
		startForeground( NOTIFICATION_ID, mNotification );

	
	}
	
	public void updateAllWidgets() {
		  // checkIfPlaying is updated before the widgets are refreshed. Preparing counts as
		  // playing.
		  switch (mState) {
	        case Playing:
	        case Preparing:
	        	checkIfPlaying = true;
	            break;
	        case Stopped:
	        case Paused:
	        	checkIfPlaying = false;
	        	break;	        
		  }
	    	
	        AppWidgetManager widgetManager = AppWidgetManager.getInstance(this);

	        int[] widgetIds = widgetManager.getAppWidgetIds(
	                        new ComponentName(this, MusicWidget.class));
	        // Each widget class is updated only if instances of it exist.
	        if(widgetIds.length > 0)
	                new MusicWidget().onUpdate(this, widgetManager, widgetIds);

	        widgetManager = AppWidgetManager.getInstance(this);
	        widgetIds = widgetManager.getAppWidgetIds(
	                        new ComponentName(this, MusicWidgetLarge.class));
	        
	        if(widgetIds.length > 0) {
	                new MusicWidgetLarge().onUpdate(this, widgetManager, widgetIds);
	        }
	}
	
	@Override
	public boolean onError( MediaPlayer mp, int what, int extra ) {
		Log.e( TAG, "Error: what=" + String.valueOf( what ) + ", extra=" + String.valueOf( extra ) );
		if(errorFile){
		Toast.makeText(this, R.string.errorfile, Toast.LENGTH_SHORT).show();
		}
		// Cleared after the first error and never set back, so the error toast appears once per
		// service instance while later errors stay silent.
		errorFile = false;
		mState = State.Stopped;
		relaxResources( true );
		giveUpAudioFocus();
		updateAllWidgets();
		// After a failed source, the player is released and playback moves on as the next button
		// does, on a new MediaPlayer, so a song that cannot be played is not prepared again.
		if(shufflePrefs.getBoolean("shuffle", false))
			processPlayShuffleRequest();
		else
			processPlayNextRequest();
		
		// Returning true means MediaPlayer does not also call onCompletion for this error, so the
		// step above is the only one taken.
		return true; // true indicates we handled the error
	}

	//Audio focus check
	@Override
	public void onGainedAudioFocus() {
		// Focus changes are applied only when the user enabled the audioFocus preference.
		boolean checkFocus = preferences.getBoolean("audioFocus", false);
		if(checkFocus){
		mAudioFocus = AudioFocus.Focused;
		if(mState == State.Playing)
		// restart media player with new focus settings
		configAndStartMediaPlayer();
		updateAllWidgets();
		}
		// Without the preference nothing is resumed: a player that focus loss paused is marked
		// Paused, so that play resumes it. A player still playing stays Playing.
		else if(mState == State.Playing && !mPlayer.isPlaying())
			mState = State.Paused;
	}

	@Override
	public void onLostAudioFocus( boolean canDuck ) {
		boolean checkFocusLost = preferences.getBoolean("audioFocusLost", false);
		// Focus loss is honoured only with the audioFocusLost preference. Otherwise playback goes
		// on at its current volume.
		if(checkFocusLost){
		// The player is adjusted only if it is currently playing. A paused player just records the
		// new focus state.
		mAudioFocus = canDuck ? AudioFocus.NoFocusCanDuck : AudioFocus.NoFocusNoDuck;
		
		// start/restart/pause media player with new focus settings
		if ( mPlayer != null && mPlayer.isPlaying() )
			configAndStartMediaPlayer();
		updateAllWidgets();
		}
	}
	
	@Override
    public void onDestroy() {
     Log.d("event", "onDestroy was Called!");
        super.onDestroy();
        mState = State.Stopped;
		// Read the position before relaxResources(true) below. Once the player is released,
		// getPosition returns 0, and that 0 would be saved and restored on the next start.
		int position = getPosition();
		saveSongsCurrentDuration(this, position);
        setUpAsForeground(true);
		// The DSP session is closed only if it was opened, and while the player still holds it,
		// so the close names the real session.
		if(dspRunning){
			stopDSPManager();	
		}
        relaxResources(true);
        giveUpAudioFocus();
        updateAllWidgets();
        // Unregistered here to match the registerReceiver call in onCreate.
        unregisterReceiver(receiverFolder);
		// The effects are released after the player.
		releaseBassBoost();
		releaseEqualizer();
    }
	
	/**
	 * Focus state driven by AudioFocusHelper callbacks. configAndStartMediaPlayer maps it to
	 * pause, duck volume 0.1 or full volume.
	 */
	enum AudioFocus {
		NoFocusNoDuck, // we don't have audio focus, and can't duck
		NoFocusCanDuck, // we don't have focus, but can play at a low volume
						// ("ducking")
		Focused // we have full audio focus
	}
	

	/** An enum indicating the reason why we may have paused playback. This is important to differentiate because, for
	 * example, if we paused because we lost focus, we should give it back to the user when focus is regained, while
	 * if we paused because the user hit the pause button, we should not automatically start playing again. */
	enum PauseReason {
		UserRequest, // paused by user request
		FocusLoss, // paused because of audio focus loss
	}

	/** Encapsulates the state of playback. */
	public enum State {
		/** Playback is stopped. */
		Stopped,
		/** The media player is preparing to play, however this is a period which you can't trust the media player, you
		 * should not set a position or use it's monitors(it may cause a crash). */
		Preparing,
		/** Playback is in progress. */
		Playing,
		/** Playback is paused. */
		Paused,
	}
	
	/**
	 * Implemented by the player screen. It receives album art and seek bar positions in
	 * milliseconds.
	 */
	public interface AlbumServiceClient {
		public void getAlbum( Bitmap albumReturn );
		public void seekBar( int position );
	}
	/**
	 * Implemented by whoever owns the song order. The service pauses first and then asks it to
	 * move.
	 */
	public interface ExampleServiceClient {
		public void playNextSong();
		public void playPreviousSong();
		public void shuffleSongs();
		public void backShuffleSongs();
		public void repeatSong();
	}
	
	public interface ProgressClient {
		public void turnOnProgress();
		public void turnOffProgress();
	}
	

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	/**
	 * commit writes synchronously, so the position is stored before the service goes away.
	 */
	public void saveSongsCurrentDuration(Context context, int duration) {
		  SharedPreferences settings = context.getSharedPreferences("songsduration", Context.MODE_PRIVATE); 
		  SharedPreferences.Editor editor = settings.edit();
		   editor.putInt("songsduration", duration);
		   editor.commit();
		}
	
	public void savePlayFile(Context context) {
		  SharedPreferences settings = context.getSharedPreferences("playfile", Context.MODE_PRIVATE); 
		  SharedPreferences.Editor editor = settings.edit();
		  File playFileType = playList.playFile();
		  // Only local files are saved. If the play list has no current file, nothing is written.
		  if(playFileType != null){
		   editor.putString("file", playFileType.getAbsolutePath());
		   editor.commit();
		   Log.d(TAG, "File saved Service");
		  }		   
		}
	
	
	 /**
	  * Returns 0 when no player exists, for example after relaxResources(true).
	  */
	 public int getPosition(){
		 if(mPlayer != null ){
			return mPlayer.getCurrentPosition();
		 }else{
			return 0;
		 }
	 }
	 public int getDuration(){
		 // Duration and session id are read only after prepare, because asking a preparing player
		 // is invalid.
		 if(mPlayer != null && preparingDone){
				return mPlayer.getDuration();
			 }else{
				return 0;
			 }
		 }
	 
	 public int getAudioId() {
		 if(mPlayer != null && preparingDone){
				return mPlayer.getAudioSessionId();
			 }else{
				return 0;
			 }	
	 }
		
	 public boolean setEqualizer() { 
		 try{   
			 	
			 // A new equalizer is created only when none exists and the player is prepared. An
			 // existing one is kept and false is returned.
			 if(mPlayer != null && preparingDone && mEqualizer == null){
			 
			 if (mEqualizer != null) 
				 {
			     mEqualizer.release();
			     mEqualizer = null;
			     }
			 
			    // Attached with priority 0 to the player's session. Any exception, for example
			    // from an unsupported effect, makes the method return false.
			    mEqualizer = new Equalizer(0, getAudioId());
			        
			    mEqualizer.setEnabled(true);                            
			    return true;
			    
			 } else {		
				 return false;
			 }		 
			} catch (Exception e) {
				 return false;
			}
		 }
	 
	 public boolean checkEqualizer() { 
				if(mEqualizer != null){
				 return true;
			 } else {		
				 return false;
			 }		 
			 }
	 
	 public Equalizer getEqualizer() {
		 
		 // setEqualizer does nothing before preparing finishes, so this can still return null.
		 if(mEqualizer == null || !preparingDone){
			 setEqualizer();
	        } 
	        
		return mEqualizer;
		}
	 
	 public boolean hasPlayer() {
		 if(mPlayer != null){
			 return true;
		 }
		 else 		
			 return false;

		}
	 
	 public void startDSPManager() {
		 dspRunning = true;
		    // The built-in effects are released before the session is handed to the external DSP
		    // app, so only one of them processes the audio.
		    releaseEqualizer();
			releaseBassBoost();
		    
		    Intent i = new Intent(AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION);
		    // getAudioId returns 0 until the player is prepared, so call this after onPrepared to
		    // pass the real session.
		    i.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, getAudioId());
		    i.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, this.getPackageName());
		    sendBroadcast(i);
		}
	 
	 public void stopDSPManager() {
		 dspRunning = false;
		    Intent audioEffectsIntent = new Intent(AudioEffect.ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION);
			audioEffectsIntent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, getAudioId());
			audioEffectsIntent.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, getPackageName());
			sendBroadcast(audioEffectsIntent);
			
		}
	 
	 public boolean isDSPInstalled() {
		 
		    try {
			     // Only checks whether the package is installed. NameNotFoundException means it is
			     // absent.
			     getPackageManager().getApplicationInfo("com.bel.android.dspmanager", 0);
			     return true;
			} catch (PackageManager.NameNotFoundException e) {			
				return false;
			}
		}
	public void loadEqType(){
		SharedPreferences settings = getSharedPreferences("eqType", Context.MODE_PRIVATE); 
		
			eqType = settings.getBoolean("eqType", false);
		}
	
	public void setBass(int bass){
		if(mBassBoost != null){
		mBassBoost.setEnabled(bass > 0);
		if (bass > 0) {
		    if (mBassBoost.getStrengthSupported()) {  
		    	// BassBoost strength is a short in the range 0 to 1000. A bass value of 0 or less
		    	// only disables the effect.
		    	mBassBoost.setStrength((short) bass);
			} else {
				// The unsupported warning is shown at most once per service instance.
				if(oneTime){
				Toast.makeText(this, "Bass Boost not supported", Toast.LENGTH_SHORT).show();
				}
				oneTime = false;
				}
		}
	}	
	}
	
	public void useBassBoost(int bassLevel){
		loadEqType();
		// Bass boost is used only when the DSP app is not running and the built-in equalizer type
		// is selected.
		if(!dspRunning){
			if(!eqType){
				// An existing BassBoost is left as it is, so a new level is not applied to it
				// here.
				if(mBassBoost == null){ 	
				if (mBassBoost != null) {
					mBassBoost.release();
					 mBassBoost = null;	
				}
				 try{
		        mBassBoost = new BassBoost(0, getAudioId());
		        setBass(bassLevel);
		      } catch (Exception e) {
					Log.d(TAG, "getBassBoost() BassBoost not found exception: " );
				}		      
       	}	 
		}
	}
	}
	public void releaseBassBoost(){
		if(mBassBoost != null){
			mBassBoost.setEnabled(false);
			mBassBoost.release(); 
			mBassBoost = null;	
		}
	}
	
	public void releaseEqualizer(){
		if(mEqualizer != null){
			mEqualizer.setEnabled(false);
			mEqualizer.release();
			mEqualizer = null;
		}
	}
	
	public void loadBass(){
		SharedPreferences settings = getSharedPreferences("bass", Context.MODE_PRIVATE);
		int bass = settings.getInt("bass", 0);
		useBassBoost(bass);
	}

	/** Applies the saved DSP manager or equalizer preset, then the saved bass boost.
	 * 
	 * @param context context used to read the equalizer settings */
	public void loadEqualizer( final Context context ) {
		loadEqType();
		
		// The external DSP app takes precedence only when it is chosen and installed. Otherwise
		// the built-in Equalizer is used if the user enabled it.
		if(eqType && isDSPInstalled()){
			startDSPManager();
		}else{
			SharedPreferences settings = context.getSharedPreferences("equalizer", Context.MODE_PRIVATE);
			bolCheck = settings.getBoolean("eqUser", false);
			if(bolCheck){
			// setEqualizer returns false when an equalizer already exists or the player is not
			// prepared. In that case no preset is applied.
			boolean created = setEqualizer();
			// This return also skips loadBass at the end of the method.
			if(!created)  
			return;
			// index of the last band; 5 means the equalizer has six bands
			short numberBands = (short) (mEqualizer.getNumberOfBands() - 1);
				short none = 0;
				short five = 5;
				// Upper bound of the band level range in millibels. The custom presets below
				// subtract it from the stored seek bar values.
				short maxEQLevel = mEqualizer.getBandLevelRange() [1];
 
            String preset;
            preset = settings.getString("preset", null);
            // These four names all mean the flat preset: every band is set to 0.
            if(preset.equals("Flat") || preset.equals("Neutral") || preset.equals("Ploche") || preset.equals("Duz")){
            	if(mPlayer != null){  
            	mEqualizer.setBandLevel(none, none);
            	mEqualizer.setBandLevel((short) 1, none);
            	mEqualizer.setBandLevel((short) 2, none);
            	mEqualizer.setBandLevel((short) 3, none);
            	mEqualizer.setBandLevel((short) 4, none);
            	if(numberBands == 5){
            	mEqualizer.setBandLevel(five, none);
            	}
            }
            }	
		
            else if(preset.equals("Dance")){
            	if(mPlayer != null){
            		if(numberBands == 5){
            			// Preset levels are in millibels, so 600 is +6 dB. The five band branch
            			// applies the same shape with one value fewer.
            			mEqualizer.setBandLevel(none, (short) 600);
            			mEqualizer.setBandLevel((short) 1, (short) 600);
            			mEqualizer.setBandLevel((short) 2, none);
            			mEqualizer.setBandLevel((short) 3, (short) 200);
            			mEqualizer.setBandLevel((short) 4, (short) 400);
            			mEqualizer.setBandLevel((short) 5, (short) 100);
            		} else{
            			mEqualizer.setBandLevel(none, (short) 600);
            			mEqualizer.setBandLevel((short) 1, none);
            			mEqualizer.setBandLevel((short) 2, (short) 200);
            			mEqualizer.setBandLevel((short) 3, (short) 400);
            			mEqualizer.setBandLevel((short) 4, (short) 100);
            		}
            		
            	}
            	
            }
            else if(preset.equals("Hip-Hop")){
            	if(mPlayer != null){
            		if(numberBands == 5){
            			mEqualizer.setBandLevel(none, (short) 700);
            			mEqualizer.setBandLevel((short) 1, (short) 600);
            			mEqualizer.setBandLevel((short) 2, (short) 400);
            			mEqualizer.setBandLevel((short) 3, none);
            			mEqualizer.setBandLevel((short) 4, (short) 300);
            			mEqualizer.setBandLevel((short) 5, (short) 500);
            		} else{
            			mEqualizer.setBandLevel(none, (short) 700);
            			mEqualizer.setBandLevel((short) 1, (short) 600);
            			mEqualizer.setBandLevel((short) 2, none);
            			mEqualizer.setBandLevel((short) 3, (short) 300);
            			mEqualizer.setBandLevel((short) 4, (short) 500);
            		}

            	}
            }
            else if(preset.equals("Pop")){
            	if(mPlayer != null){
            		if(numberBands == 5){
            			mEqualizer.setBandLevel(none, (short) -200);
            			mEqualizer.setBandLevel((short) 1, (short) -100);
            			mEqualizer.setBandLevel((short) 2, (short) 200);
            			mEqualizer.setBandLevel((short) 3, (short) 500);
            			mEqualizer.setBandLevel((short) 4, (short) 100);
            			mEqualizer.setBandLevel((short) 5, (short) -300);
            		} else{
            			mEqualizer.setBandLevel(none, (short) -200);
            			mEqualizer.setBandLevel((short) 1, (short) 200);
            			mEqualizer.setBandLevel((short) 2, (short) 500);
            			mEqualizer.setBandLevel((short) 3, (short) 100);
            			mEqualizer.setBandLevel((short) 4, (short) -300);
            		}

            	}
            } 
            else if(preset.equals("Rock")){
            	if(mPlayer != null){
            		if(numberBands == 5){
            			mEqualizer.setBandLevel(none, (short) 500);
            			mEqualizer.setBandLevel((short) 1, (short) 400);
            			mEqualizer.setBandLevel((short) 2, (short) 300);
            			mEqualizer.setBandLevel((short) 3, (short) -200);
            			mEqualizer.setBandLevel((short) 4, (short) 300);
            			mEqualizer.setBandLevel((short) 5, (short) 500);
            		} else{
            			mEqualizer.setBandLevel(none, (short) 500);
            			mEqualizer.setBandLevel((short) 1, (short) 300);
            			mEqualizer.setBandLevel((short) 2, (short) -200);
            			mEqualizer.setBandLevel((short) 3, (short) 300);
            			mEqualizer.setBandLevel((short) 4, (short) 500);
            		}

            	}
            }
            else if(preset.equals("Bass")){
            	if(mPlayer != null){
            		if(numberBands == 5){
            			mEqualizer.setBandLevel(none, (short) 800);
            			mEqualizer.setBandLevel((short) 1, (short) 750);
            			mEqualizer.setBandLevel((short) 2, (short) 600);
            			mEqualizer.setBandLevel((short) 3, none);
            			mEqualizer.setBandLevel((short) 4, none);
            			mEqualizer.setBandLevel((short) 5, none);
            		} else{
            			mEqualizer.setBandLevel(none, (short) 900);
            			mEqualizer.setBandLevel((short) 1, (short) 700);
            			mEqualizer.setBandLevel((short) 2, none);
            			mEqualizer.setBandLevel((short) 3, none);
            			mEqualizer.setBandLevel((short) 4, none);
            		}
            		

            	}
            }
            else if(preset.equals("Custom 1") || preset.equals("Benutzerdefiniert 1")){
            	int custom1seekBar1 = settings.getInt("custom1seekBar1", (int) none);
					int custom1seekBar2 = settings.getInt("custom1seekBar2", (int) none);
					int custom1seekBar3 = settings.getInt("custom1seekBar3", (int) none);
					int custom1seekBar4 = settings.getInt("custom1seekBar4", (int) none);
					int custom1seekBar5 = settings.getInt("custom1seekBar5", (int) none);
					int custom1seekBar6 = 0;
					// A sixth value is read only on a six band equalizer. Otherwise band 5 is
					// never set.
					if(numberBands == five){
					custom1seekBar6 = settings.getInt("custom1seekBar6", (int) none);	
					}
						if(mPlayer != null){ 
							// Only band 1 is checked. A saved value of 0 there, including the
							// default for a preset never stored, resets every band to flat
							// whatever the other bands hold.
							if(custom1seekBar1 !=  none){  	
								// Saved seek bar values are offset by the upper band level. With a
								// range of -1500 to 1500 millibels, a saved 1500 gives 0, 2100
								// gives +600 and 900 gives -600. The added none is 0 and changes
								// nothing.
								mEqualizer.setBandLevel(none, (short) ((custom1seekBar1 + none) - maxEQLevel));
								mEqualizer.setBandLevel((short) 1, (short) ((custom1seekBar2 + none) - maxEQLevel));
								mEqualizer.setBandLevel((short) 2, (short) ((custom1seekBar3 + none) - maxEQLevel));
								mEqualizer.setBandLevel((short) 3, (short) ((custom1seekBar4 + none) - maxEQLevel));
								mEqualizer.setBandLevel((short) 4, (short) ((custom1seekBar5 + none) - maxEQLevel));
								if(numberBands == five)
								mEqualizer.setBandLevel(five, (short) ((custom1seekBar6 + none) - maxEQLevel));
							}
								else {
									mEqualizer.setBandLevel(none, none);
									mEqualizer.setBandLevel((short) 1, none);
									mEqualizer.setBandLevel((short) 2, none);
									mEqualizer.setBandLevel((short) 3, none);
									mEqualizer.setBandLevel((short) 4, none);
									if(numberBands == five)
									mEqualizer.setBandLevel(five, none);
								}		
									} 
            	
		         }
            else if(preset.equals("Custom 2") || preset.equals("Benutzerdefiniert 2")){
            	int custom2seekBar1 = settings.getInt("custom2seekBar1", (int) none);
					int custom2seekBar2 = settings.getInt("custom2seekBar2", (int) none);
					int custom2seekBar3 = settings.getInt("custom2seekBar3", (int) none);
					int custom2seekBar4 = settings.getInt("custom2seekBar4", (int) none);
					int custom2seekBar5 = settings.getInt("custom2seekBar5", (int) none);
					int custom2seekBar6 = 0;
					if(numberBands == five){
					custom2seekBar6 = settings.getInt("custom2seekBar6", (int) none);
					}
						if(mPlayer != null){
							if(custom2seekBar1 !=  none){   
								mEqualizer.setBandLevel(none, (short) (custom2seekBar1 - maxEQLevel));
								mEqualizer.setBandLevel((short) 1, (short) (custom2seekBar2 - maxEQLevel));
								mEqualizer.setBandLevel((short) 2, (short) (custom2seekBar3 - maxEQLevel));
								mEqualizer.setBandLevel((short) 3, (short) (custom2seekBar4 - maxEQLevel));
								mEqualizer.setBandLevel((short) 4, (short) (custom2seekBar5 - maxEQLevel));
								if(numberBands == five)
								mEqualizer.setBandLevel(five, (short) (custom2seekBar6 - maxEQLevel));
							}
								else {
									mEqualizer.setBandLevel(none, none);
									mEqualizer.setBandLevel((short) 1, none);
									mEqualizer.setBandLevel((short) 2, none);
									mEqualizer.setBandLevel((short) 3, none);
									mEqualizer.setBandLevel((short) 4, none);
									if(numberBands == five)
									mEqualizer.setBandLevel(five, none);
								}		
									} 
		         }
            else if(preset.equals("Custom 3") || preset.equals("Benutzerdefiniert 3")){
            	int custom3seekBar1 = settings.getInt("custom3seekBar1", (int) none);
					int custom3seekBar2 = settings.getInt("custom3seekBar2", (int) none);
					int custom3seekBar3 = settings.getInt("custom3seekBar3", (int) none);
					int custom3seekBar4 = settings.getInt("custom3seekBar4", (int) none);
					int custom3seekBar5 = settings.getInt("custom3seekBar5", (int) none);
					int custom3seekBar6 = 0;
					if(numberBands == five){
					custom3seekBar6 = settings.getInt("custom3seekBar6", (int) none);
					}
						if(mPlayer != null){
							if(custom3seekBar1 !=  none){  	
								mEqualizer.setBandLevel(none, (short) ((custom3seekBar1 + none) - maxEQLevel));
								mEqualizer.setBandLevel((short) 1, (short) ((custom3seekBar2 + none) - maxEQLevel));
								mEqualizer.setBandLevel((short) 2, (short) ((custom3seekBar3 + none) - maxEQLevel));
								mEqualizer.setBandLevel((short) 3, (short) ((custom3seekBar4 + none) - maxEQLevel));
								mEqualizer.setBandLevel((short) 4, (short) ((custom3seekBar5 + none) - maxEQLevel));
								if(numberBands == five)
								mEqualizer.setBandLevel(five, (short) ((custom3seekBar6 + none) - maxEQLevel));
							}
								else {
									mEqualizer.setBandLevel(none, none);
									mEqualizer.setBandLevel((short) 1, none);
									mEqualizer.setBandLevel((short) 2, none);
									mEqualizer.setBandLevel((short) 3, none);
									mEqualizer.setBandLevel((short) 4, none);
									if(numberBands == five)
									mEqualizer.setBandLevel(five, none);
								}		
									} 
		         }
			}
		}
		
		loadBass();
      }

}
