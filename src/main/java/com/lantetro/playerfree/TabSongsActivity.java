/*
 * Lists the songs returned by SongLoader in a tab and lets the user play, locate, search, rename,
 * delete, send, inspect or set one as the ringtone. A finished load reaches onLoadFinished, and
 * getSongsList turns it into list rows, a path list and an id list that share indices, plus the
 * songy file list that is handed to the shared PlayList when playback starts. Playback is
 * requested from MusicService through a binding made in onStart and dropped in onDestroy.
 * Context-menu actions store the chosen song in fields that the nested dialog fragments read back
 * through their tab reference.
 */
package com.lantetro.playerfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.andraskindler.quickscroll.QuickScroll;
import com.lantetro.playerfree.adapters.CustomListViewAdapter;
import com.lantetro.playerfree.adapters.RowItem;
import com.lantetro.playerfree.logic.CheckFullVersion;
import com.lantetro.playerfree.logic.FileType;
import com.lantetro.playerfree.logic.GetMp3Info;
import com.lantetro.playerfree.logic.GetSdcardPath;
import com.lantetro.playerfree.logic.PreferenceProfile;
import com.lantetro.playerfree.logic.Song;
import com.lantetro.playerfree.logic.SongLoader;
import com.lantetro.playerfree.service.MusicService;
import com.lantetro.playerfree.service.PlayList;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves as its own loader callback, list item listener and button listener, so initialize and
 * getSongsList register this instance directly.
 */
public class TabSongsActivity extends Fragment implements
		LoaderManager.LoaderCallbacks<List<Song>>, AdapterView.OnItemClickListener, View.OnClickListener {

	/**
	 * The file, song, parent folder, rebuilt path and file name of the context-menu target are all
	 * set together in onContextItemSelected and read later by the details, ringtone, rename and
	 * delete paths.
	 */
	private File mContextFile;
	private Song mContextSong;
	private File oldFile;
	private String textOfTheFile;
	private File f;
	private View view;
	private ListView listView;
	private TextView myPath;
	private TextView fileCount;
	/**
	 * Holds one absolute path per list row, in row order; findFileInTheList and the click handlers
	 * turn a row index into a file through it.
	 */
	private List<String> path = null;
	/**
	 * Song ids collected at the same indices as path.
	 */
	private List<Long> id = null;
	private FileType type;
	private Drawable musicImage;
	private Intent intentMusic;
	private ViewGroup root;
	private FloatingActionButton scan;
	private FloatingActionButton go;
	private FloatingActionButton search;
	/**
	 * Stores the bound MusicService in mService once binding completes and clears it on
	 * disconnect; until then mService is null, which is why each play request checks it first.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className,
						IBinder binder) {

			// The binder handed back is MusicService's local binder, so the service object can be
			// taken from it directly.
			MusicService.LocalBinder b = (MusicService.LocalBinder) binder;
			mService = b.getService();

		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			mService = null;

		}

	};
	private MusicService mService = null;
	private InputMethodManager imm;
	/**
	 * Row index recorded when the context menu opens; onContextItemSelected reads this field
	 * rather than the menu info of the selected item.
	 */
	private int position;
	private AdView adView;
	/**
	 * Item ids for the song context menu, matched by the switch in onContextItemSelected.
	 */
	private static final int MENU_DELETE = 2;
	private static final int MENU_SEND = 3;
	private static final int MENU_DETAILS = 4;
	private static final int MENU_RENAME = 6;
	private static final int MENU_RINGTONE = 7;
	/**
	 * Shared PlayList singleton that holds the current file, the queue and the cloud flags read by
	 * MusicService.
	 */
	private PlayList playList = PlayList.instance;
	boolean portrait;
	boolean screen;
	protected PowerManager.WakeLock mWakeLock;
	private static String TAG = "playerLantetro";
	private List<RowItem> rowItems;
	private CustomListViewAdapter adapter;
	boolean bookmarkJump = false;
	private RowItem item;
	boolean firstTime = true;
	private File playFileType;
	private int mp3Position;
	/**
	 * Folder named cloudcache under the app data path; a playing file inside it counts as cloud
	 * playback in onClick.
	 */
	File musicCache;
	/**
	 * Last list delivered by the loader, kept for convertToFile, the context menu and getAllFiles.
	 */
	private List<Song> data;
	/**
	 * File objects built from data in load order, used as the play queue given to PlayList.
	 */
	private List<java.io.File> songy = new ArrayList<java.io.File>();
	/**
	 * True while this tab is the one the user sees; set by setUserVisibleHint.
	 */
	boolean bMenuS;
	/**
	 * List mode read from the listMode preference: "1" title only, "2" title, artist and size, "3"
	 * title, artist with album, and size.
	 */
	private String simpleList = "2";
	private String sdcard = Environment.getExternalStorageDirectory().getPath();

	// The ID of the Loader, arbitrarily defined
	private static final int LOADER = 0;
	private SharedPreferences preferences;
	private int theme;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// start the song loader
		getLoaderManager().initLoader(LOADER, null, this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Kept as a ViewGroup so getSongsList can later add the alphabet track to it.
		root = ViewGroup.class.cast(inflater.inflate(R.layout.tab_songs,
				container, false));

		preferences = PreferenceManager
				.getDefaultSharedPreferences(getActivity().getBaseContext());

						theme = PreferenceProfile.getInstance(getActivity())
										.getTheme();
								
		// initialize looks its views up through view, so view must be set before that call.
		view = root;

		initialize();

		// Cloud downloads live in this folder; onClick compares the playing file's path against
		// it.
		musicCache = new File(GetSdcardPath.getInstance(getActivity())
				.getDataPath().getAbsolutePath()
				+ "/cloudcache");

		// Every theme but black darkens the path and count texts.
		if (theme != FolderPlayerActivity.COLOR_SCHEME_BLACK){
			          		
			
			myPath.setTextColor(Color.BLACK);
			fileCount.setTextColor(Color.BLACK);
			          	}
						// The grey theme colours the three buttons in every case, while blue,
						// green, white and red do so only when the full version is installed.
						if (theme == FolderPlayerActivity.COLOR_SCHEME_GREY){
			          	scan.setColorNormalResId(R.color.grey_700);
						scan.setColorPressedResId(R.color.grey_600);
						scan.setIcon(R.drawable.scan);
						go.setColorNormalResId(R.color.grey_700);
						go.setColorPressedResId(R.color.grey_600);
						go.setIcon(R.drawable.go);
						search.setColorNormalResId(R.color.grey_700);
						search.setColorPressedResId(R.color.grey_600);
						search.setIcon(R.drawable.search);
													
						} else if (theme == FolderPlayerActivity.COLOR_SCHEME_BLUE){
							if (CheckFullVersion.getInstance(getActivity()).isFullInstalled()){
								scan.setColorNormalResId(R.color.light_blue_800);
								scan.setColorPressedResId(R.color.light_blue_700);
								scan.setIcon(R.drawable.scan);
								go.setColorNormalResId(R.color.light_blue_800);
								go.setColorPressedResId(R.color.light_blue_700);
								go.setIcon(R.drawable.go);
								search.setColorNormalResId(R.color.light_blue_800);
								search.setColorPressedResId(R.color.light_blue_700);
								search.setIcon(R.drawable.search);
					}
										} else if (theme == FolderPlayerActivity.COLOR_SCHEME_GREEN){
											if (CheckFullVersion.getInstance(getActivity()).isFullInstalled()){
												scan.setColorNormalResId(R.color.light_green_800);
												scan.setColorPressedResId(R.color.light_green_700);
												scan.setIcon(R.drawable.scan);
												go.setColorNormalResId(R.color.light_green_800);
												go.setColorPressedResId(R.color.light_green_700);
												go.setIcon(R.drawable.go);
												search.setColorNormalResId(R.color.light_green_800);
												search.setColorPressedResId(R.color.light_green_700);
												search.setIcon(R.drawable.search);
											}																				
										} else if (theme == FolderPlayerActivity.COLOR_SCHEME_WHITE){
			          							if (CheckFullVersion.getInstance(getActivity()).isFullInstalled()){
			          								scan.setColorNormalResId(R.color.grey_700);
													scan.setColorPressedResId(R.color.grey_600);
													scan.setIcon(R.drawable.scan);
													go.setColorNormalResId(R.color.grey_700);
													go.setColorPressedResId(R.color.grey_600);
													go.setIcon(R.drawable.go);
													search.setColorNormalResId(R.color.grey_700);
													search.setColorPressedResId(R.color.grey_600);
													search.setIcon(R.drawable.search);
			            				}
			          						}	else if (theme == FolderPlayerActivity.COLOR_SCHEME_RED){
			          							if (CheckFullVersion.getInstance(getActivity()).isFullInstalled()){
			          								scan.setColorNormalResId(R.color.red_700);
													scan.setColorPressedResId(R.color.red_600);
													scan.setIcon(R.drawable.scan);
													go.setColorNormalResId(R.color.red_700);
													go.setColorPressedResId(R.color.red_600);
													go.setIcon(R.drawable.go);
													search.setColorNormalResId(R.color.red_700);
													search.setColorPressedResId(R.color.red_600);
													search.setIcon(R.drawable.search);	
			            				}																
																
						}

		return view;
	}

	@Override
	public Loader<List<Song>> onCreateLoader(int id, Bundle args) {
		// Each start or restart of the loader builds a fresh SongLoader for the current activity.
		return new SongLoader(getActivity());
	}

	@Override
	public void onLoadFinished(Loader<List<Song>> loader, List<Song> data) {

		// Stored before getSongsList runs so that convertToFile, called at its end, reads the same
		// list.
		this.data = data;
		getSongsList(data);

	}

	@Override
	public void onLoaderReset(Loader<List<Song>> loader) {

	}

	public void refresh() {
		// Discards the current load and starts a new one; its result comes back through
		// onLoadFinished.
		getLoaderManager().restartLoader(LOADER, null, this);
	}

	/**
	 * Rebuilds songy from data so its indices match the loaded list; data must already be set.
	 */
	public void convertToFile() {
		songy.clear();
		for (int i = 0; i < data.size(); i++) {
			songy.add(new File(data.get(i).mPath));
		}
		Log.d(TAG, "List retrieved");
	}

	/**
	 * Applies the orientation, keep-screen-on and list-mode settings; called on each resume so
	 * changes made elsewhere take effect.
	 */
	private void getPrefs() {

		portrait = preferences.getBoolean("checkboxPortrait", false);
		// checkboxPortrait locks the screen to portrait; otherwise the user's orientation setting
		// decides.
		if (portrait) {
			getActivity().setRequestedOrientation(
							ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			getActivity().setRequestedOrientation(
							ActivityInfo.SCREEN_ORIENTATION_USER);
		}

		screen = preferences.getBoolean("screenCheck", false);
		if (screen) {
			// release the lock from an earlier resume before taking a new one
			if (mWakeLock != null && mWakeLock.isHeld()) {
				mWakeLock.release();
			}
			PowerManager pm = (PowerManager) getActivity().getSystemService(
							Context.POWER_SERVICE);
			// A screen-dim wake lock keeps the screen on, dimmed, while held; onPause releases it.
			mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,
							"My Tag");
			mWakeLock.acquire();
			Log.d(TAG, "WakeLock and screen on");

		}
		// Defaults to "2", the title, artist and size row.
		simpleList = preferences.getString("listMode", "2");
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {

		super.onCreateContextMenu(menu, v, menuInfo);

		AdapterView.AdapterContextMenuInfo info;
		try {
			// Only list rows supply adapter menu info; any other source leaves the menu empty.
			info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		} catch (ClassCastException e) {
			e.printStackTrace();
			return;
		}

		// Saved for onContextItemSelected, which resolves the target from this index.
		position = info.position;
		File file = new File(path.get(info.position));

		// Items are offered only for a readable file; a folder or an unreadable file gets an empty
		// menu.
		if (file.isFile()) {
			if (file.canRead()) {
				menu.setHeaderTitle(file.getName());
				menu.setHeaderIcon(R.drawable.music);
				menu.add(0, MENU_SEND, 0, R.string.send);
				menu.add(0, MENU_DELETE, 0, R.string.delete);
				menu.add(0, MENU_RENAME, 0, R.string.rename);
				menu.add(0, MENU_RINGTONE, 0, R.string.ringtone);
				menu.add(0, MENU_DETAILS, 0, R.string.details);
			}
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			bMenuS = true;
		} else {
			bMenuS = false;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Context selections are offered to each fragment of the activity in turn, so only the
		// visible tab handles them and hidden tabs pass the item on.
		if (!bMenuS) {
			return super.onContextItemSelected(item);
		}
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item
						.getMenuInfo();
		// Indexes data and path with the same position, which lines up when the loaded list holds
		// no null songs.
		mContextSong = data.get(position);
		mContextFile = new File(path.get(position));
		// oldFile names the same file as mContextFile, rebuilt from its folder and name; the
		// rename and delete dialogs use f, oldFile and textOfTheFile.
		f = mContextFile.getParentFile();
		oldFile = new File(f, mContextFile.getName());
		textOfTheFile = mContextFile.getName();

		switch (item.getItemId()) {
		case MENU_SEND:
			send(mContextFile);
			return true;

		case MENU_DELETE:
			// Deletion waits for confirmation in MyDialogFragment.
			new MyDialogFragment(getActivity(), this).show(getFragmentManager(),
							"MyDialog");
			return true;

		case MENU_RENAME:
			new RenameDialogFragment(getActivity(), this).show(getFragmentManager(),
							"MyDialog");
			return true;

		case MENU_RINGTONE:
			// setRingtone runs only after the user confirms with OK; cancel does nothing.
			new AlertDialog.Builder(getActivity())
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setTitle(getString(R.string.setringtone))
							.setMessage(
											getString(R.string.set)
															+ " "
															+ mContextFile
																			.getName()
															+ " "
															+ getString(R.string.setasringtonee))
							.setPositiveButton("OK",
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
																DialogInterface dialog,
																int which) {

													setRingtone();
												}
											})
							.setNegativeButton(android.R.string.cancel,
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
																DialogInterface dialog,
																int which) {

												}
											}).create().show();

			return true;

		case MENU_DETAILS:
			details(mContextFile);
			return true;

		default:
			return true;
		}
	}

	/**
	 * Inserts the context file into the media store marked as a ringtone only, then makes the new
	 * row the default ringtone; the title and artist are both the file name and the duration is a
	 * fixed value.
	 */
	public void setRingtone() {
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA,
						mContextFile.getAbsolutePath());
		values.put(MediaStore.MediaColumns.TITLE, mContextFile.getName());
		values.put(MediaStore.MediaColumns.SIZE, mContextFile.length());
		values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
		values.put(MediaStore.Audio.Media.ARTIST, mContextFile.getName());
		values.put(MediaStore.Audio.Media.DURATION, 230);
		values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
		values.put(MediaStore.Audio.Media.IS_ALARM, false);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);

		// getContentUriForPath picks the internal or external audio table from the file's path.
		Uri uri = MediaStore.Audio.Media.getContentUriForPath(mContextFile
						.getAbsolutePath());
		Uri newUri = getActivity().getContentResolver().insert(uri, values);

		RingtoneManager.setActualDefaultRingtoneUri(getActivity(),
						RingtoneManager.TYPE_RINGTONE, newUri);
		Toast.makeText(getActivity(), mContextFile.getName() + getString(R.string.isset),
						Toast.LENGTH_SHORT).show();

	}

	/**
	 * Splits the file name at its last dot, e.g. "track.mp3" gives title "track" and type "mp3",
	 * then combines the song's artist, year and album with genre, bitrate and length read by
	 * GetMp3Info into one dialog.
	 */
	private void details(File aFile) {
		String titlee = aFile.getName().toString();
		int fileEnding = titlee.lastIndexOf(".");
		String mp3Title = titlee.substring(0, fileEnding);

		String type = titlee.substring(fileEnding + 1, titlee.length());
		String s = getFileSize(aFile.length());
		String artist = mContextSong.mArtistName;
		String year = mContextSong.mYear;
		String album = mContextSong.mAlbumName;
		String genre = GetMp3Info.getInstance(getActivity()).getGenre(aFile);
		String bitz = GetMp3Info.getInstance(getActivity()).getBitRate(aFile);
		// The bitrate string is in bits per second; e.g. "320000" becomes 320 and is shown as "320
		// kbps".
		int bit = Integer.parseInt(bitz);
		int bitrate = bit / 1000;
		String mp3Bitrate = Integer.toString(bitrate);
		String mp3Time = GetMp3Info.getInstance(getActivity()).getLength(aFile);

		new AlertDialog.Builder(getActivity())
						.setIcon(R.drawable.music)
						.setTitle(getString(R.string.details))
						.setMessage(
										getString(R.string.titlee) + " "
														+ mp3Title + "\n\n"
														+ getString(R.string.size)
														+ " " + s + "\n\n"
														+ getString(R.string.type)
														+ " " + type + "\n\n"
														+ getString(R.string.artist)
														+ " " + artist + "\n\n"
														+ getString(R.string.year)
														+ " " + year + "\n\n"
														+ getString(R.string.album)
														+ " " + album + "\n\n"
														+ getString(R.string.genre)
														+ " " + genre + "\n\n"
														+ getString(R.string.bitrate)
														+ " " + mp3Bitrate
														+ " kbps\n\n"
														+ getString(R.string.length)
														+ " " + mp3Time)
						.setPositiveButton("OK",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
															DialogInterface dialog,
															int which) {
												// Do nothing.
											}
										}).show();
		return;
	}

	/**
	 * Deletes on a worker thread behind a progress dialog, then on the UI thread dismisses the
	 * dialog and restarts the loader so the list reflects the removal.
	 */
	private void delete(final File file) {
		final ProgressDialog progress = ProgressDialog.show(getActivity(), "",
						getString(R.string.loading));
		progress.show();

		Runnable myRun;
		myRun = new Runnable() {
			public void run() {

				Looper.myLooper();
				// Gives the worker thread its own looper.
				Looper.prepare();

				file.delete();

				// Dismissing the dialog and restarting the loader both have to run on the UI
				// thread.
				getActivity().runOnUiThread(new Runnable() {
					public void run() {

						progress.dismiss();

						refresh();

					}
				});

			}

		};
		Thread T = new Thread(myRun);
		T.start();

	}

	/**
	 * Offers the file to any app that accepts a shared stream, with the type left as any MIME
	 * type.
	 */
	private void send(File file) {
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("*/*");

		Uri uri = Uri.fromFile(file);

		i.putExtra(Intent.EXTRA_STREAM, uri);

		startActivity(i);
	}

	/**
	 * Finds the views, wires listeners and installs an empty adapter that getSongsList later
	 * replaces; it reads view, so view must already be inflated.
	 */
	public void initialize() {

		listView = (ListView) view.findViewById(R.id.lvSongs);
		myPath = (TextView) view.findViewById(R.id.pathSongs);
		fileCount = (TextView) view.findViewById(R.id.fileCountSongs);
		go = (FloatingActionButton) view.findViewById(R.id.bNowPlaying);
		scan = (FloatingActionButton) view.findViewById(R.id.bRefreshSongs);
		search = (FloatingActionButton) view.findViewById(R.id.bSearchSongs);

		type = new FileType();
		path = new ArrayList<String>();
		musicImage = getResources().getDrawable(R.drawable.music);

		listView.setOnCreateContextMenuListener(this);

		imm = (InputMethodManager) getActivity().getSystemService(
						Context.INPUT_METHOD_SERVICE);
		go.setOnClickListener(this);
		scan.setOnClickListener(this);
		search.setOnClickListener(this);

		this.rowItems = new ArrayList<RowItem>();

		// Starts empty so the list has an adapter before the first load finishes.
		adapter = new CustomListViewAdapter(getActivity(),
						R.layout.row, rowItems);
		adapter.clear();
		listView.setAdapter(adapter);

		LinearLayout adlayout = (LinearLayout) view.findViewById(R.id.adview);
		// Builds and loads a banner ad only without the full version; with it, the ad container is
		// hidden.
		if (!CheckFullVersion.getInstance(getActivity()).isFullInstalled()) {
			// Create the adView.
			adView = new AdView(getActivity());
			adView.setAdSize(AdSize.BANNER);
			adView.setAdUnitId(getString(R.string.banner_ad_unit_id_2));

			AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
			// Initiate a general request.
			adView.loadAd(adRequestBuilder.build());
			// Add the adView to its layout.
			adlayout.addView(adView);
		} else {
			adlayout.setVisibility(View.GONE);
		}

	}

	@Override
	public void onClick(View v) {

		// Dispatches by view id for the now-playing, search and rescan buttons.
		switch (v.getId()) {

		case R.id.bNowPlaying:

			playFileType = playList.playFile();
			if (playFileType != null) {
				// A cloud flag on the playlist, or a file inside musicCache, means the song is not
				// in this list, so only the highlight is cleared.
				if (playList.getDropbox() || playList.getDrive()
								|| playFileType.getAbsolutePath().startsWith(musicCache.getAbsolutePath())) {
					adapter.clearMusicSelection();
					Toast.makeText(getActivity(), "Cloud playing",
									Toast.LENGTH_SHORT).show();
				} else {
					// Highlights the playing song's row and scrolls to it.
					mp3Position = findFileInTheList(playFileType);
					adapter.clearMusicSelection();
					adapter.setNewMusicSelection(mp3Position, true);
					listView.setSelection(mp3Position);
				}

			} else {
				Toast.makeText(getActivity(), R.string.nofileloaded,
								Toast.LENGTH_SHORT).show();
			}
			break;

		case R.id.bSearchSongs:

			Intent i = new Intent(getActivity(), SearchSongActivity.class);
			// Request code 444 lets onActivityResult pick out the search result.
			startActivityForResult(i, 444);
			break;

		case R.id.bRefreshSongs:
			Toast.makeText(getActivity(), "Scanning music", Toast.LENGTH_SHORT)
							.show();
			adapter.clear();
			songy.clear();
			// Waits 400 ms after clearing the list before rescanning.
			Handler h = new Handler();
			h.postDelayed(new Runnable() {
				public void run() {
					getAllFiles();
				}
			}, 400);
			break;
		default:
			break;

		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 444) {
			// Request code 444 matches the one used when the search screen is started from the
			// search button.
			if (resultCode == Activity.RESULT_OK){
				// The "dir" extra carries the chosen song's absolute path.
				String extraData = data.getStringExtra("dir");
				playFileType = new File(extraData);
				mp3Position = findFileInTheList(playFileType);
				adapter.clearMusicSelection();
				adapter.setNewMusicSelection(mp3Position, true);
				listView.setSelection(mp3Position);
				// Points the shared playlist at the chosen file with songy as the queue and cloud
				// flags cleared, then asks the service to play it if bound.
				playList.current = playFileType;
				playList.songy = songy;
				playList.drive = false;
				playList.dropbox = false;
				if (mService != null) {
					mService.processPlayNowRequest();
				}
			}
		}

	}

	/**
	 * Restarts the loader and rebuilds the rows from the data held at that moment, both on the UI
	 * thread, as the loader manager needs; the new result rebuilds them again in onLoadFinished.
	 */
	public void getAllFiles() {

		Runnable myRun;
		myRun = new Runnable() {
			public void run() {

				Looper.myLooper();
				Looper.prepare();

				getActivity().runOnUiThread(new Runnable() {
					public void run() {

						refresh();
						getSongsList(data);

						Toast.makeText(getActivity(),
										"Your music has been scanned",
										Toast.LENGTH_SHORT).show();

					}
				});

			}

		};
		Thread T = new Thread(myRun);
		T.start();

	}

	@Override
	public void onResume() {
		// Reapplies the preferences each time the tab returns, taking a new wake lock if
		// screenCheck is set.
		super.onResume();
		getPrefs();

	}

	@Override
	public void onPause() {
		super.onPause();
		// The screen stays on only while the app is shown; onResume takes the lock again.
		if (mWakeLock != null && mWakeLock.isHeld()) {
			mWakeLock.release();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unbinds and stops the service with the intent created in onStart.
		unBindService();
		// Released only when still held. The lock is the last one taken in getPrefs on resume.
		if (mWakeLock != null && mWakeLock.isHeld()) {
			mWakeLock.release();
			Log.d(TAG, "WakeLock and screen off");
		}

		if (adView != null) {
			adView.destroy();
		}
	}

	/**
	 * Relies on intentMusic from onStart and on the binding made there.
	 */
	public void unBindService() {
		getActivity().unbindService(mConnection);
		getActivity().stopService(intentMusic);
		Log.d(TAG, "unBindService done context =>  serviceConnection => "
						+ mConnection);
	}

	/**
	 * Returns the index of the first path equal to the file's absolute path, or 0 when none
	 * matches; e.g. with paths [a, b, c] and file b it returns 1.
	 */
	public int findFileInTheList(File file) {
		int count = 0;
		if (file != null) {
			for (int i = 0; i < path.size(); i++) {
				if (path.get(i).toString().equals(file.getAbsolutePath())) {
					count = i;
					break;

				}
			}

		} else {
			count = 1;
		}
		return count;

	}

	@Override
	public void onStart() {
		super.onStart();
		// The binding creates MusicService if it is not running; mService is set later in
		// onServiceConnected.
		intentMusic = new Intent(getActivity(), MusicService.class);
		getActivity().bindService(intentMusic, mConnection,
						Context.BIND_AUTO_CREATE);

	}

	/**
	 * Rebuilds path, id and rows from a loader result, installs a new adapter with quick scroll
	 * and the alphabet track, highlights the playing song and rebuilds songy; a null result
	 * restarts the loader instead.
	 */
	public void getSongsList(List<Song> data) {

		if (data != null) {
			path = new ArrayList<String>();
			id = new ArrayList<Long>();

			int count = data.size();
			if (count != 0) {

				String musicCount = String.valueOf(count);
				// E.g. 42 songs shows "42 Songs".
				fileCount.setText(musicCount + " Songs");
			} else {
				fileCount.setText("0 Songs");
			}

			this.rowItems = new ArrayList<RowItem>();
			// Read again here so a list-mode change applies on the next load.
			simpleList = preferences.getString("listMode", "2");
			for (Song song : data) {

				if (song != null) {

					if (simpleList.contentEquals("1")) {
						this.item = new RowItem(this.musicImage,
										song.mSongName, "", "");
						rowItems.add(this.item);

					} else if (simpleList.contentEquals("2")) {
						File file = new File(song.mPath);
						String size = getFileSize(file.length());
						this.item = new RowItem(this.musicImage,
										song.mSongName, song.mArtistName, size);
						rowItems.add(this.item);

					} else if (simpleList.contentEquals("3")) {
						File file = new File(song.mPath);
						String size = getFileSize(file.length());
						this.item = new RowItem(this.musicImage,
										song.mSongName, song.mArtistName + " "
														+ song.mAlbumName, size);
						rowItems.add(this.item);
					}

					// Added after the row so path and id keep the same index as the row for each
					// song.
					path.add(song.mPath);
					id.add(Long.valueOf(song.mSongId));

				}
			}

			// Replaces the adapter made in initialize, so the adapter field from here on refers to
			// this one.
			adapter = new CustomListViewAdapter(getActivity(),
							R.layout.row, rowItems);

			listView.setAdapter(adapter);
			listView.setOnItemClickListener(this);
			listView.setFastScrollEnabled(true);

			QuickScroll quickscroll = (QuickScroll) view
							.findViewById(R.id.quickscroll);
			// Binds the QuickScroll bar to the new list and adapter.
			quickscroll.init(1, listView, adapter, 0);
			quickscroll.setFixedSize(2);
			quickscroll
							.setPopupColor(QuickScroll.GREY_LIGHT,
											QuickScroll.GREY_DARK, 1, Color.WHITE, 1);

			// Places a column of letters along the right edge of the root view.
			root.addView(createAlphabetTrack());

			playFileType = playList.playFile();
			// Only a local song is highlighted; cloud playback leaves the list unselected.
			if (playFileType != null && !playList.getDropbox() && !playList.getDrive()) {
				mp3Position = findFileInTheList(playFileType);
				adapter.clearMusicSelection();
				adapter.setNewMusicSelection(mp3Position, true);
				listView.setSelection(mp3Position);

			}

			// Keeps songy in step with the newly loaded data.
			convertToFile();

		} else {
			refresh();
		}
	}

	/**
	 * Builds a vertical column 30 dp wide, right-aligned under the header, with one equal-weight
	 * letter view per entry; e.g. at density 2.0 the column is 60 px wide.
	 */
	private ViewGroup createAlphabetTrack() {
		LinearLayout layout = new LinearLayout(getActivity());
		android.widget.RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						(int) (30 * getResources().getDisplayMetrics().density),
						ViewGroup.LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params.addRule(RelativeLayout.BELOW, R.id.header);

		layout.setLayoutParams(params);
		layout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams textparams = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		textparams.weight = 1;

		int iterate;
		// Screens at least 1024 px tall show all 26 letters; shorter ones step by two and show 13
		// (a, c, e, up to y), with the weight sum matching the count.
		if (getResources().getDisplayMetrics().heightPixels >= 1024) {
			iterate = 1;
			layout.setWeightSum(26f);
		} else {
			iterate = 2;
			layout.setWeightSum(13f);
		}
		for (char character = 'a'; character <= 'z'; character += iterate) {
			TextView textview = new TextView(getActivity());
			textview.setLayoutParams(textparams);
			textview.setGravity(Gravity.CENTER_HORIZONTAL);
			textview.setText(Character.toString(character));
			layout.addView(textview);
		}
		return layout;
	}

	/**
	 * Picks the largest unit whose threshold the size reaches, each unit being 1024 of the one
	 * below; e.g. 500 gives "500 B", 1536 gives "1.5 KB" and 3,500,000 gives "3.34 MB".
	 */
	public String getFileSize(double fileSize) {
		String type = "";
		double fileS = 0;
		if (fileSize < 1024) {
			fileS = fileSize;
			type = "B";
		} else if (fileSize < 1048576) {
			fileS = (fileSize / 1024);
			type = "KB";
		} else if (fileSize < 1073741824) {
			fileS = (fileSize / 1024) / 1024;
			type = "MB";
		} else {
			fileS = (fileSize / 1024) / 1024 / 1024;
			type = "GB";
		}
		// Up to two decimals with trailing zeros dropped, so 5 MB shows as "5 MB".
		DecimalFormat df = new DecimalFormat("#.##");
		String fi = df.format(fileS);
		String size = fi.toString() + " " + type;

		return size;

	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View view, final int pos, long arg3) {

		final File file = new File(path.get(pos));
		Handler h = new Handler();
		h.postDelayed(new Runnable() {
			public void run() {

				openInOtherApp(file, pos);

			}
		}, 50);
	}

	/**
	 * Plays the file only when FileType reports it as mp3: highlights the row, rebuilds songy,
	 * sets the playlist's current file and queue, clears the cloud flags and asks the bound
	 * service to play.
	 */
	public void openInOtherApp(File file, int pos) {

		if (type.getType(file).equals("mp3")) {

			mp3Position = pos;
			playFileType = file;
			adapter.clearMusicSelection();
			adapter.setNewMusicSelection(pos, true);

			convertToFile();

			playList.current = file;
			playList.songy = songy;
			playList.drive = false;
			playList.dropbox = false;

			if (mService != null) {
				mService.processPlayNowRequest();
			}

		}
	}

	/**
	 * Reports through a toast whether renameTo succeeded.
	 */
	private void rename(File oldFile, File newFile) {
		if (oldFile.renameTo(newFile)) {
			Toast.makeText(getActivity(), R.string.filerenamed,
							Toast.LENGTH_SHORT).show();

		} else {

			Toast.makeText(getActivity(), R.string.errorrenaming,
							Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Rename dialog that reads the context target and keyboard manager from the tab passed in.
	 */
	public static class RenameDialogFragment extends TabDialogFragment {
		Context mContext;
		TabSongsActivity tab;

		public RenameDialogFragment(Context context, TabSongsActivity tab) {
			mContext = context;
			this.tab = tab;
		}

		/** The system brings a shown dialog back with this, e.g. when the screen turns. */
		public RenameDialogFragment() {
		}

		@Override
		Object tab() {
			return tab;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			View view = LayoutInflater.from(getActivity()).inflate(
							R.layout.dialog_new_folder, null);
			final EditText et = (EditText) view.findViewById(R.id.foldername);
			et.setText(tab.textOfTheFile);
			// Preselects the name without its extension, e.g. "song.mp3" selects "song".
			et.setSelection(0, tab.textOfTheFile.lastIndexOf("."));
			// Forces the keyboard open; both buttons toggle it again when the dialog closes.
			tab.imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
			et.requestFocus();

			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
							mContext);
			alertDialogBuilder.setTitle(getString(R.string.rename));
			alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
			alertDialogBuilder.setView(view);

			alertDialogBuilder.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
												int which) {

									// The new name keeps the file in the same folder.
									File newFile = new File(tab.f, et.getText()
													.toString());
									tab.rename(tab.oldFile, newFile);
									tab.imm.toggleSoftInput(
													InputMethodManager.SHOW_FORCED, 0);
								}
							});

			alertDialogBuilder.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
												int which) {
									dialog.dismiss();
									tab.imm.toggleSoftInput(
													InputMethodManager.SHOW_FORCED, 0);
								}
							});

			return alertDialogBuilder.create();
		}
	}

	/**
	 * Delete confirmation dialog that reads the context target from the tab passed in.
	 */
	public static class MyDialogFragment extends TabDialogFragment {
		Context mContext;
		TabSongsActivity tab;

		public MyDialogFragment(Context context, TabSongsActivity tab) {
			mContext = context;
			this.tab = tab;
		}

		/** The system brings a shown dialog back with this, e.g. when the screen turns. */
		public MyDialogFragment() {
		}

		@Override
		Object tab() {
			return tab;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
							mContext);
			alertDialogBuilder.setTitle(getString(R.string.deleteA) + " "
							+ tab.textOfTheFile);
			alertDialogBuilder.setMessage(getString(R.string.areyousure));
			alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);

			alertDialogBuilder.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
												int which) {

									// The target is the chosen file's folder and name.
									// Directories go through the background delete, and files
									// are deleted right away.
									File file = new File(tab.f, tab.oldFile
													.getName().toString());

									if (file.isDirectory()) {

										tab.delete(file);

									} else {

										file.delete();
									}

									// The toast names the file whether or not the delete
									// succeeded.
									Toast.makeText(
													getActivity(),
													tab.oldFile.getName()
																	.toString()
																	+ " "
																	+ getString(R.string.bookmarkDel),
													Toast.LENGTH_SHORT).show();
								}
							});

			alertDialogBuilder.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
												int which) {

									dialog.dismiss();
								}
							});

			return alertDialogBuilder.create();
		}
	}

}
