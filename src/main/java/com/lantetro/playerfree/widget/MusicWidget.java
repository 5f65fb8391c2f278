/*
 * Drives a home-screen player widget whose buttons send broadcasts back to this provider. The
 * provider forwards them to MusicService as play/pause, skip and rewind actions, then redraws the
 * title, the artist and the play button. onUpdate builds the full views with every click intent.
 * onReceive records the pressed button in three flags and calls updateWidget, which sends the
 * service action and then pushes a partial update. The current track comes from the shared
 * PlayList instance, or else from the path saved under "file" in the "playfile" preferences. Each
 * control change also re-runs MusicWidgetLarge.onUpdate, so placed large widgets follow along.
 */
package com.lantetro.playerfree.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.lantetro.playerfree.FolderPlayerActivity;
import com.lantetro.playerfree.R;
import com.lantetro.playerfree.TabPlayerActivity;
import com.lantetro.playerfree.logic.GetTrackName;
import com.lantetro.playerfree.service.MusicService;
import com.lantetro.playerfree.service.PlayList;

import java.io.File;

public class MusicWidget extends AppWidgetProvider {
	
	
	/**
	 * Actions of the click broadcasts this provider sends to itself; onReceive compares the
	 * incoming action against these exact strings.
	 */
	public static String ACTION_WIDGET_PLAY = "play";
	public static String ACTION_WIDGET_NEXT = "next";
	public static String ACTION_WIDGET_PREVIOUS = "previous";
	public static String ACTION_WIDGET_ACTIVITY = "open";
	/**
	 * For a play, next or previous click, onReceive sets one of these true and clears the other
	 * two; updateWidget acts on the first one that is true, in that order.
	 */
	boolean play;
	boolean next;
	boolean previuos;
	/**
	 * Stored by onReceive and read later by updateWidget and setText.
	 */
	Context context;
	PlayList playList = PlayList.instance;
	boolean serviceReg = false;
	/**
	 * Current track file; it stays null when neither the play list nor the saved preference names
	 * one.
	 */
	private File playFileType;
	boolean checkState;
	

	/**
	 * Every broadcast to this provider passes through here, including the system's update
	 * broadcasts; super.onReceive at the end is what routes those on to onUpdate.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		
		this.context = context;
		
		// The in-memory play list is tried first and the saved preference second, so a track
		// stored by an earlier run is still found.
		playFileType = playList.playFile();
		
		if (playFileType == null) 
			loadPlayFile(context);
		
		if (playFileType != null) {
	
			// Any action other than these four leaves the flags as they were; on a fresh instance
			// all three are false, and updateWidget then only builds views and does nothing else.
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
				
				// NEW_TASK is set because the context handed to a broadcast receiver is not an
				// activity.
				Intent i = new Intent(context, FolderPlayerActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(i);
			}
			
			// Also runs after the open action, where the current flags decide what, if anything,
			// happens.
			updateWidget();		
		} else {
			// Shown for any action whenever no track is known, the system update broadcast
			// included.
			Toast.makeText(context, R.string.startplayer, Toast.LENGTH_SHORT).show();
		}
		
		super.onReceive(context, intent);
	}
	

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

		// Full rebuild: unlike the partial updates in updateWidget, this replaces the whole layout
		// and every click intent on the given widgets.
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget);

		playFileType = playList.playFile();
		
		if (playFileType == null) 
			loadPlayFile(context);
		
		if (playFileType != null) {
			
			// The static flag of MusicService picks the pause icon while playing and the play icon
			// otherwise.
			checkState = MusicService.checkIfPlaying;
			if (checkState) {
				remoteViews.setImageViewResource(R.id.bPlayFileWidget, R.drawable.ic_pause_widget);
			} else {
				remoteViews.setImageViewResource(R.id.bPlayFileWidget, R.drawable.ic_play_widget);
			}
			
			setText(remoteViews);
		}


		Intent intentActivity = new Intent(context, MusicWidget.class);
		intentActivity.setAction(ACTION_WIDGET_ACTIVITY);
		// All these PendingIntents share request code 0 and stay distinct only because their
		// actions differ; the two open intents are equal, so they resolve to the same
		// PendingIntent.
		PendingIntent pendingIntentActivity = PendingIntent.getBroadcast(context, 0, intentActivity, 0);
		remoteViews.setOnClickPendingIntent(R.id.titleWidget, pendingIntentActivity);

		Intent intentActivityArtist = new Intent(context, MusicWidget.class);
		intentActivityArtist.setAction(ACTION_WIDGET_ACTIVITY);
		PendingIntent pendingIntentActivityArtist = PendingIntent.getBroadcast(context, 0, intentActivityArtist, 0);
		remoteViews.setOnClickPendingIntent(R.id.titleArtistWidget, pendingIntentActivityArtist);
		
		
		Intent intentPlay = new Intent(context, MusicWidget.class);
		intentPlay.setAction(ACTION_WIDGET_PLAY);
		PendingIntent pendingIntentPlay = PendingIntent.getBroadcast(context, 0, intentPlay, 0);
		remoteViews.setOnClickPendingIntent(R.id.bPlayFileWidget, pendingIntentPlay);

		Intent intentNext = new Intent(context, MusicWidget.class);
		intentNext.setAction(ACTION_WIDGET_NEXT);
		PendingIntent pendingIntentNext = PendingIntent.getBroadcast(context, 0, intentNext, 0);
		remoteViews.setOnClickPendingIntent(R.id.bnextSongWidget, pendingIntentNext);

		Intent intentPrevious = new Intent(context, MusicWidget.class);
		intentPrevious.setAction(ACTION_WIDGET_PREVIOUS);
		PendingIntent pendingIntentPrevious = PendingIntent.getBroadcast(context, 0, intentPrevious, 0);
		remoteViews.setOnClickPendingIntent(R.id.bPreviousSongWidget, pendingIntentPrevious);

		// The same views go to every id the caller passed, whether the system or
		// MusicWidgetLarge.updateAllWidgets.
		appWidgetManager.updateAppWidget(appWidgetIds, remoteViews);

		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}
	
	/**
	 * Reads the last played path from preferences and also makes it the play list's current file;
	 * when nothing was saved, playFileType is left unchanged.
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
		
		// The views built here carry no click intents, which is why they are published only as
		// partial updates.
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget);
			
		if (play) {
			
			// The buttons act only while TabPlayerActivity reports itself active; otherwise any
			// press just opens FolderPlayerActivity in a new task.
			if (TabPlayerActivity.active) {
				Log.d("playeraaa", "KEYCODE_MEDIA_PLAY_PAUSE");
				Intent ServiceIntent = new Intent(context, MusicService.class);
				// startService hands the toggle to MusicService; the icon below is then chosen
				// from checkIfPlaying as it reads at this moment.
				ServiceIntent.setAction("com.lantetro.player.action.PLAY_PAUSE_WIDGET");
				context.startService(ServiceIntent);
				playFileType = playList.playFile();
				Log.i("onReceive", "not null");
				checkState = MusicService.checkIfPlaying;
				if (checkState == false) {
					Log.i("onReceive", "paused");
					remoteViews.setImageViewResource(R.id.bPlayFileWidget, R.drawable.ic_play_widget);
					// Both outcomes rebuild the large widgets too, so they pick up the same state.
					updateAllWidgetsMedium(context);
				} else {
					Log.i("onReceive", "playing");
					remoteViews.setImageViewResource(R.id.bPlayFileWidget, R.drawable.ic_pause_widget);
					updateAllWidgetsMedium(context);
				}
				
				setText(remoteViews);
				
				// A partial update applies these views to every placed instance of this widget and
				// keeps the click intents that onUpdate set, which these views lack.
				ComponentName componentName = new ComponentName(context, MusicWidget.class);
				AppWidgetManager manager = AppWidgetManager.getInstance(context);
				manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(componentName), remoteViews);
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
				// Unlike the play branch, skip and rewind redraw only when the list still yields a
				// file, and they show the pause icon whatever checkIfPlaying holds.
				playFileType = playList.playFile();
				if (playFileType != null) {
					Log.i("onReceive", "not null");
					setText(remoteViews);
					remoteViews.setImageViewResource(R.id.bPlayFileWidget, R.drawable.ic_pause_widget);
					updateAllWidgetsMedium(context);
					
					ComponentName componentName = new ComponentName(context, MusicWidget.class);
					AppWidgetManager manager = AppWidgetManager.getInstance(context);
					manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(componentName), remoteViews);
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
					Log.i("onReceive", "not null");
					remoteViews.setImageViewResource(R.id.bPlayFileWidget, R.drawable.ic_pause_widget);
					setText(remoteViews);
					updateAllWidgetsMedium(context);
					
					ComponentName componentName = new ComponentName(context, MusicWidget.class);
					AppWidgetManager manager = AppWidgetManager.getInstance(context);
					manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(componentName), remoteViews);
				}
			} else {
				Intent i = new Intent(context, FolderPlayerActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(i);
			}
			
		}

	}
	
	/**
	 * Rebuilds large widgets by calling MusicWidgetLarge.onUpdate on a new instance, which also
	 * registers that instance for album art; this is skipped when none is placed.
	 */
	public void updateAllWidgetsMedium(Context context) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		ComponentName componentName = new ComponentName(context, MusicWidgetLarge.class);
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
		if (appWidgetIds.length > 0) {
			new MusicWidgetLarge().onUpdate(context, appWidgetManager, appWidgetIds);
		}
	}
	
		
	/**
	 * Sources are checked in order: Dropbox, then Drive, then the local file; if the chosen remote
	 * file or its list is null, both fields get empty strings.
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
			
		// For the local case, the name and the artist/album line come from GetTrackName, which is
		// given the whole play list and the current file.
		title = GetTrackName.getTitle(playFileType);
		artist = GetTrackName.getArtistAndAlbum(context, playList.getList(), playFileType);
		
		}
		
		// Only the two text views are touched; icon and intents are set by the callers.
		remoteViews.setTextViewText(R.id.titleWidget, title);
		remoteViews.setTextViewText(R.id.titleArtistWidget, artist);
	}	
	
}
