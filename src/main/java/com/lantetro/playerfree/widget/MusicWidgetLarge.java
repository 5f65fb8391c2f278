/*
 * Drives the large home-screen player widget, which has the controls of MusicWidget plus album
 * art. onUpdate builds the full views with click intents, keeps them in control and registers this
 * instance with the ImageLoader singleton. When art arrives, onReturnedAlbumArt puts it into
 * control and pushes control to every large widget, after refreshing the small widgets. onReceive
 * records the pressed button in three flags, and updateWidget sends the matching action to
 * MusicService and rebuilds control with new text and icon. updateWidget never calls the widget
 * manager itself, so its views reach the screen only through the album-art callback.
 */
package com.lantetro.playerfree.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.lantetro.playerfree.FolderPlayerActivity;
import com.lantetro.playerfree.R;
import com.lantetro.playerfree.TabPlayerActivity;
import com.lantetro.playerfree.logic.GetTrackName;
import com.lantetro.playerfree.logic.ImageLoader;
import com.lantetro.playerfree.service.MusicService;
import com.lantetro.playerfree.service.PlayList;

import java.io.File;

public class MusicWidgetLarge extends AppWidgetProvider implements ImageLoader.AlbumArt {
	
	/**
	 * Same action strings as MusicWidget, so a click routed to either provider is matched the same
	 * way.
	 */
	public static String ACTION_WIDGET_PLAY = "play";
	public static String ACTION_WIDGET_NEXT = "next";
	public static String ACTION_WIDGET_PREVIOUS = "previous";
	public static String ACTION_WIDGET_ACTIVITY = "open";
	boolean play;
	boolean next;
	boolean previuos;
	/**
	 * Set by onReceive and onUpdate, and read later by setText and by the album-art callback for
	 * its manager lookups.
	 */
	Context context;
	PlayList playList = PlayList.instance;
	private File playFileType;
	boolean checkState;
	Intent intentMusic;
	/**
	 * Views last built by onUpdate or updateWidget; onReturnedAlbumArt adds the bitmap to these
	 * and publishes them, so whichever of the two ran last decides what is shown.
	 */
	RemoteViews control;
	String defaultAlbum;

	/**
	 * Handles every broadcast to this provider; super.onReceive at the end passes system update
	 * broadcasts on to onUpdate.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		
		this.context = context;
		
		// Same fallback as onUpdate: the play list first, then the "file" entry of the "playfile"
		// preferences.
		playFileType = playList.playFile();
		
		if (playFileType == null) 
			loadPlayFile(context);
		
		if (playFileType != null) {
	
			// Each button branch sets its own flag and clears the other two; the open action
			// changes none of them and starts FolderPlayerActivity in a new task.
			if (intent.getAction().equals(ACTION_WIDGET_PLAY)) {
				play = true;
				next = false;
				previuos = false;
				Log.i("onReceive", ACTION_WIDGET_PLAY);
			} else if (intent.getAction().equals(ACTION_WIDGET_NEXT)) {
				next = true;
				previuos = false;
				play = false;
				Log.i("onReceive", ACTION_WIDGET_NEXT);
			} else if (intent.getAction().equals(ACTION_WIDGET_PREVIOUS)) {
				previuos = true;
				next = false;
				play = false;
				Log.i("onReceive", ACTION_WIDGET_PREVIOUS);
			}else if (intent.getAction().equals(ACTION_WIDGET_ACTIVITY)){
				Log.i("onReceive", ACTION_WIDGET_ACTIVITY);
				
				Intent i = new Intent(context, FolderPlayerActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(i);
			}
			
			// Called for every action once a track is known; the flags decide which branch, if
			// any, runs.
			updateWidget();
		} else {
			// Shown for any action, the system update included, whenever no track can be found.
			Toast.makeText(context, R.string.startplayer, Toast.LENGTH_SHORT).show();
		}
		
		super.onReceive(context, intent);
	}
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		
		// Stored here as well because onReturnedAlbumArt and setText use this field.
		this.context = context;

		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widgetlarge);
		// Kept so onReturnedAlbumArt can add the cover to these same views, click intents
		// included.
		control = remoteViews;

		playFileType = playList.playFile();
		
		if (playFileType == null) 
			loadPlayFile(context);
		
		if (playFileType != null) {
			
			// The pause icon is shown while MusicService reports playing, the play icon otherwise.
			checkState = MusicService.checkIfPlaying;
			if (checkState) {
				remoteViews.setImageViewResource(R.id.bPlayFileWidgetMedium, R.drawable.pause);
			} else {
				remoteViews.setImageViewResource(R.id.bPlayFileWidgetMedium, R.drawable.play);
			}
			
			setText(remoteViews);
		}


		Intent intentMusicAlb = new Intent(context, MusicWidgetLarge.class);
		intentMusicAlb.setAction(ACTION_WIDGET_ACTIVITY);
		// Every PendingIntent here uses request code 0; intents that differ in action or target
		// class stay separate, while equal ones share one PendingIntent.
		PendingIntent pendingIntentMusicAlb = PendingIntent.getBroadcast(context, 0, intentMusicAlb, 0);
		remoteViews.setOnClickPendingIntent(R.id.titleWidgetMedium, pendingIntentMusicAlb);

		Intent intentMusicArt = new Intent(context, MusicWidget.class);
		intentMusicArt.setAction(ACTION_WIDGET_ACTIVITY);
		PendingIntent pendingIntentMusicArt = PendingIntent.getBroadcast(context, 0, intentMusicArt, 0);
		remoteViews.setOnClickPendingIntent(R.id.titleWidgetArtistMedium, pendingIntentMusicArt);
		
		
		Intent intentPlay = new Intent(context, MusicWidgetLarge.class);
		intentPlay.setAction(ACTION_WIDGET_PLAY);
		PendingIntent pendingIntentPlay = PendingIntent.getBroadcast(context, 0, intentPlay, 0);
		remoteViews.setOnClickPendingIntent(R.id.bPlayFileWidgetMedium, pendingIntentPlay);

		Intent intentNext = new Intent(context, MusicWidgetLarge.class);
		intentNext.setAction(ACTION_WIDGET_NEXT);
		PendingIntent pendingIntentNext = PendingIntent.getBroadcast(context, 0, intentNext, 0);
		remoteViews.setOnClickPendingIntent(R.id.bnextSongWidgetMedium, pendingIntentNext);

		Intent intentPrevious = new Intent(context, MusicWidgetLarge.class);
		intentPrevious.setAction(ACTION_WIDGET_PREVIOUS);
		PendingIntent pendingIntentPrevious = PendingIntent.getBroadcast(context, 0, intentPrevious, 0);
		remoteViews.setOnClickPendingIntent(R.id.bPreviousSongWidgetMedium, pendingIntentPrevious);
		
		Intent intentAlbum = new Intent(context, MusicWidgetLarge.class);
		intentAlbum.setAction(ACTION_WIDGET_ACTIVITY);
		PendingIntent pendingIntentAlbum = PendingIntent.getBroadcast(context, 0, intentMusicAlb, 0);
		remoteViews.setOnClickPendingIntent(R.id.ivAlbumWidgetMedium, pendingIntentAlbum);
		
		// Registers this instance for the next album art; the cover is added later by
		// onReturnedAlbumArt, not by the update below.
		ImageLoader.getInstance(context).setListener(this);
		
		// Publishes text, icon and intents right away, without the cover.
		appWidgetManager.updateAppWidget(appWidgetIds, remoteViews);

		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}
	
	/**
	 * Reads the last played path from preferences and also makes it the play list's current file;
	 * does nothing when no path was saved.
	 */
	public void loadPlayFile(Context context) {
		String songPlay;
		SharedPreferences listPlayFile = context.getSharedPreferences("playfile", Context.MODE_PRIVATE);
		songPlay = listPlayFile.getString("file", null);
		
		if (songPlay != null) {
			playFileType = new File(songPlay);
			playList.current = playFileType;
		}
	}
	
	public void updateWidget() {
		
		// Replaces control with fresh views that have no click intents; they are pushed only by
		// onReturnedAlbumArt, as a partial update that leaves the intents from onUpdate in place.
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widgetlarge);
		control = remoteViews;
			
		if (play) {
			
			// The service is driven only while TabPlayerActivity reports itself active; otherwise
			// the press opens FolderPlayerActivity.
			if (TabPlayerActivity.active) {
				Log.d("playeraaa", "KEYCODE_MEDIA_PLAY_PAUSE");
				Intent ServiceIntent = new Intent(context, MusicService.class);
				ServiceIntent.setAction("com.lantetro.player.action.PLAY_PAUSE_WIDGET");
				// MusicService receives the toggle; the icon below follows checkIfPlaying as read
				// right after this call.
				context.startService(ServiceIntent);
				playFileType = playList.playFile();
				Log.i("onReceive", "not null");
				checkState = MusicService.checkIfPlaying;
				// Only the playing case registers for album art again; the paused case rebuilds
				// control but asks for no callback here.
				if (checkState == false) {
					Log.i("onReceive", "paused");
					remoteViews.setImageViewResource(R.id.bPlayFileWidgetMedium, R.drawable.play);
				} else {
					Log.i("onReceive", "playing");
					remoteViews.setImageViewResource(R.id.bPlayFileWidgetMedium, R.drawable.pause);
					ImageLoader.getInstance(context).setListener(this);
				}
				
				setText(remoteViews);
			} else {
				Intent i = new Intent(context, FolderPlayerActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(i);
			}
			
		} else if (next) {
			
			if (TabPlayerActivity.active) {
				Log.d("playeraaa", "KEYCODE_MEDIA_PLAY_SKIP");
				Intent ServiceIntent = new Intent(context, MusicService.class);
				ServiceIntent.setAction("com.lantetro.player.action.SKIP");
				context.startService(ServiceIntent);
				playFileType = playList.playFile();
				// Skip and rewind redraw only when the list still yields a file, and they always
				// show the pause icon.
				if (playFileType != null) {
					setText(remoteViews);
					ImageLoader.getInstance(context).setListener(this);
					remoteViews.setImageViewResource(R.id.bPlayFileWidgetMedium, R.drawable.pause);
				}
			} else {
				Intent i = new Intent(context, FolderPlayerActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(i);
			}
			
		} else if (previuos) {
			
			if (TabPlayerActivity.active) {
				Log.d("playeraaa", "KEYCODE_MEDIA_PLAY_Previous");
				Intent ServiceIntent = new Intent(context, MusicService.class);
				ServiceIntent.setAction("com.lantetro.player.action.REWIND");
				context.startService(ServiceIntent);
				playFileType = playList.playFile();
				if (playFileType != null) {
					setText(remoteViews);
					ImageLoader.getInstance(context).setListener(this);
					remoteViews.setImageViewResource(R.id.bPlayFileWidgetMedium, R.drawable.pause);
				}
			} else {
				Intent i = new Intent(context, FolderPlayerActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(i);
			}
			
		}

	}
	
	/**
	 * Rebuilds the small widgets by running MusicWidget.onUpdate on a new instance; does nothing
	 * when none is placed.
	 */
	public void updateAllWidgets(Context context) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		ComponentName componentName = new ComponentName(context, MusicWidget.class);
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
		if (appWidgetIds.length > 0) {
			new MusicWidget().onUpdate(context, appWidgetManager, appWidgetIds);
		}
	}
	
		
	/**
	 * Sources are checked in order: Dropbox, then Drive, then the local file; a null remote file
	 * or list leaves both texts empty.
	 */
	public void setText(RemoteViews remoteViews) {
		String title = "";
		String artist = "";
		
		if (playList.getDropbox()) {
			
			if(playList.getDropboxPlayFile() != null && playList.getDropboxList() != null){
				title = GetTrackName.getTitleDropbox(playList.getDropboxPlayFile());
				artist = GetTrackName.getArtistAndAlbumDropbox(context, playList.getDropboxList(), playList.getDropboxPlayFile());
			}
			
		} else if (playList.getDrive()) {
			
			if(playList.getDrivePlayFile() != null && playList.getDriveList() != null){
				title = GetTrackName.getTitleDrive(playList.getDrivePlayFile());
				artist = GetTrackName.getArtistAndAlbumDrive(context, playList.getDriveList(), playList.getDrivePlayFile());
			}
			
		} else {
			
		// For local files, title and artist/album come from GetTrackName, using the whole play
		// list and the current file.
		title = GetTrackName.getTitle(playFileType);
		artist = GetTrackName.getArtistAndAlbum(context, playList.getList(), playFileType);
		
		}
		
		remoteViews.setTextViewText(R.id.titleWidgetMedium, title);
		remoteViews.setTextViewText(R.id.titleWidgetArtistMedium, artist);
	}

	/**
	 * A null bitmap changes nothing. Otherwise the small widgets are refreshed first, then control
	 * is pushed to every large widget, as a partial update that keeps the click intents onUpdate
	 * set (the views of updateWidget have none).
	 */
	@Override
	public void onReturnedAlbumArt(Bitmap albumBitmap) {
		if(albumBitmap != null){
			if(control != null){
				// When control is still null, the bitmap is dropped, but the refresh below still
				// runs.
				control.setImageViewBitmap(R.id.ivAlbumWidgetMedium, albumBitmap);
			}
			updateAllWidgets(context);
			ComponentName componentName = new ComponentName(context, MusicWidgetLarge.class);
			AppWidgetManager manager = AppWidgetManager.getInstance(context);
			// getAppWidgetIds lists every placed large widget, so all of them show the same cover,
			// text and icon.
			manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(componentName), control);
		}
		
	}
	
}
