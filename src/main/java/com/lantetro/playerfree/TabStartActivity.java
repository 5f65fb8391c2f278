/*
 * Lists music folders and mp3 files from local storage in a ListView, and starts, steps and
 * shuffles playback through a bound MusicService, both for local files and for Dropbox or Google
 * Drive entries copied into the cloudcache folder. The viewMode preference picks the browse style:
 * "1" walks the folder tree through getDirectory, and any other value shows a flat list of music
 * folders built by getDirList and sortList, each opened with getDirectoryList. Every listing
 * rebuilds path in step with the adapter rows, so clicks, context menus and row highlighting all
 * turn a row position into a path entry. To play, the code fills pl.current, pl.songy and the
 * cloud flags, then calls mService.processPlayNowRequest; the MusicService.ExampleServiceClient
 * methods, registered through setServiceClient, handle next, previous, shuffle, back-shuffle and
 * repeat. The queue songy is written to the listOfSongs preferences in onPause and read back in
 * initialize.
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
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lantetro.playerfree.adapters.CustomListViewAdapter;
import com.lantetro.playerfree.adapters.RowItem;
import com.lantetro.playerfree.logic.CheckFullVersion;
import com.lantetro.playerfree.logic.CompareFiles;
import com.lantetro.playerfree.logic.DropboxUtil;
import com.lantetro.playerfree.logic.FileType;
import com.lantetro.playerfree.logic.GetMp3Info;
import com.lantetro.playerfree.logic.GetSdcardPath;
import com.lantetro.playerfree.logic.PreferenceProfile;
import com.lantetro.playerfree.logic.ProcessPlayRequests;
import com.lantetro.playerfree.logic.ReadMusicFolders;
import com.lantetro.playerfree.service.DownloaderService;
import com.lantetro.playerfree.service.MusicService;
import com.lantetro.playerfree.service.PlayList;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.api.services.drive.Drive;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Stack;

/**
 * Listens to row taps (onItemClick) and to the two floating buttons (onClick). Once the binding
 * connects it is also the client set on MusicService, which takes the track-change calls
 * playNextSong, playPreviousSong, shuffleSongs, backShuffleSongs and repeatSong.
 */
public class TabStartActivity extends Fragment implements AdapterView.OnItemClickListener,
		MusicService.ExampleServiceClient, View.OnClickListener {

	/**
	 * True only while this tab is the one shown to the user, as set in setUserVisibleHint.
	 * onContextItemSelected acts on a chosen item only then and otherwise passes it to super,
	 * since a context item can reach every fragment of the activity.
	 */
	private boolean bMenu;
	private static String TAG = "playerLantetro";
	private InputMethodManager imm;
	private ListView listView;
	private TextView myPath;
	private TextView fileCount;
	private String textOfTheFile;
	private File dataStored;
	File musicFolder;
	/**
	 * File paths in the same order as the adapter rows, so index i is row i. In the tree, index 0
	 * is the parent folder (there is no such entry at "/"). In an opened list-mode folder, index 0
	 * is the literal word back. In the folder list, every entry is a folder.
	 */
	private List<String> path = null;
	/**
	 * External storage root: the fallback folder whenever a chosen folder is missing, and the path
	 * of the first bookmark.
	 */
	private String sdcard = Environment.getExternalStorageDirectory().getPath();
	private String homeDir;
	private Drawable musicImage;
	private Drawable backImage;
	private View view;
	private Drawable folderImage;
	/**
	 * Row index of the last long-pressed row, set in onCreateContextMenu.
	 */
	private int position;
	/**
	 * Value of the viewMode preference: "1" is the folder tree, and every other value is treated
	 * as the folder list.
	 */
	private String listOption;
	/**
	 * Value of the listMode preference, the row detail: "1" shows the name only, "2" adds <DIR> or
	 * the file size, and "3" also adds the artist read from the file.
	 */
	private String simpleList = "2";
	/**
	 * Row file chosen through the context menu; the delete and rename dialogs read it, along with
	 * textOfTheFile, through their tab reference.
	 */
	private File mContextFile;
	private File oldFile;
	/**
	 * Written by the worker thread in detailsThread and read on the UI thread by detailsDir once
	 * the worker hands over.
	 */
	private String size;
	private int count;
	private List<String> directories = new ArrayList<String>();
	File musicCache;
	/**
	 * Folder shown by the last getDirectory or getDirectoryList call; countSongs, rename, the
	 * delete refresh and myOnKeyDown all work from it.
	 */
	private File f;
	/**
	 * Running total that countFiles(File) adds to across its recursion; it must be set to 0 before
	 * each count or earlier totals carry over.
	 */
	private int countFiles = 0;
	private FileType type;
	private CustomListViewAdapter adapter;
	private RowItem item;
	private List<RowItem> rowItems;
	private CompareFiles compare;
	private FloatingActionButton go; 
	private FloatingActionButton jump;
	protected PowerManager.WakeLock mWakeLock;
	private MusicService mService = null;
	private PlayList pl = PlayList.instance;
	/**
	 * Local play queue. initialize restores it from preferences, updateSongList rebuilds it from
	 * the open folder, the context menu appends to it, and the playback callbacks replace it with
	 * pl.getList().
	 */
	private List<File> songy = new ArrayList<File>();
	/**
	 * History of picks made by shuffleSongs, read from the end by backShuffleSongs; playNextSong
	 * clears it.
	 */
	private List<File> shuffleSongs = new ArrayList<File>();
	/**
	 * Folders of the list-mode folder list. After sortList their order matches path and the rows,
	 * so a row index is also a listOp index.
	 */
	private List<File> listOp = new ArrayList<File>();
	/**
	 * Local file in focus, the one being played or just picked. For a cloud entry it is the file
	 * of that name inside the cloudcache folder, which may not exist yet.
	 */
	private File playFileType;
	private DropboxAPI.Entry playFileTypeDropbox;
	private com.google.api.services.drive.model.File playFileTypeDrive;
	private List<String> songFolders = new ArrayList<String>();
	private ConnectivityManager conMng;
	private NetworkInfo netInfo;
	/**
	 * Lets getDirectory mark the playing row only on the first tree listing this fragment builds.
	 */
	boolean firstTime = true;
	private int theme;
	private String playBackOption;
	/**
	 * True only when the homePath preference is non-empty and names an existing path; getDirList
	 * then counts only mp3 entries whose path starts with it.
	 */
	private boolean homeDirectory = false;
	boolean portrait;
	boolean screen;
	private ArrayList<DropboxAPI.Entry> songyDropbox = new ArrayList<DropboxAPI.Entry>();
	/**
	 * Row of the file last marked as playing.
	 */
	private int mp3Position;
	private Drive service;
	int copy_rtn = 0;
	// Hold a reference to the Dropbox api
	private DropboxAPI<AndroidAuthSession> mDBApi;
	DropboxUtil dropbox;

	private ArrayList<com.google.api.services.drive.model.File> songyDrive = new ArrayList<com.google.api.services.drive.model.File>();

	/**
	 * Folder paths read from musicFoldersData.txt. When the list is non-empty, the tree shows a
	 * subfolder only if its path starts with one of these or it is one of their ancestors in
	 * array.
	 */
	private ArrayList<String> foldersToLoad = new ArrayList<String>();
	/**
	 * Every ancestor of every folder in foldersToLoad, so the tree can be walked down from the
	 * root to them. Example: /storage/music/rock adds /storage/music, /storage and /.
	 */
	List<String> array = new ArrayList<String>();
	/**
	 * Set by onResume when the activity was started with a data URI naming an existing file; the
	 * service connection then opens and plays that file once and clears the flag.
	 */
	boolean getIntent = false;
	private AdView adView;
	/**
	 * Item ids for the row context menu, each offset from Menu.FIRST so they stay distinct.
	 */
	private static final int MENU_ADD_TO_LIST = Menu.FIRST + 7;
	private static final int MENU_BOOKMARK = Menu.FIRST + 4;
	private static final int MENU_DELETE = Menu.FIRST + 1;
	private static final int MENU_SEND = Menu.FIRST + 2;
	private static final int MENU_DETAILS = Menu.FIRST + 3;
	private static final int MENU_RENAME = Menu.FIRST + 5;
	private static final int MENU_RINGTONE = Menu.FIRST + 6;
	/**
	 * When true, tapping a song first rebuilds the queue from the open folder. Opening a folder or
	 * showing the tab sets it; playing a song clears it, so further taps in the same folder keep
	 * the queue.
	 */
	boolean updateSongsListAgain = true;
	private Intent intentMusic;
	private SharedPreferences preferences;

	/**
	 * On connection the fragment registers itself as the service's client. If onResume flagged a
	 * launch file, its folder is opened and the file is played; when path is still empty after
	 * that, the file is handed to the service directly through pl.current.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			MusicService.LocalBinder binder = (MusicService.LocalBinder) service;
			mService = binder.getService();
			mService.setServiceClient(TabStartActivity.this);

			if (getIntent) {
				getDirectory(playFileType.getParent());
				findFileToPlay(playFileType);
				if (path.size() == 0) {
					if (TabStartActivity.this.mService != null) {
						pl.current = playFileType;
						TabStartActivity.this.mService.processPlayNowRequest();
					}
				}

				getIntent = false;
			}

		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Dropped so that the play calls, which all check mService for null, skip the service
			// until it binds again.
			mService = null;
		}

	};

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Order matters here. The view must be inflated before initialize looks up its widgets,
		// getPrefs must run before listOption is read below, and musicCache must be set before any
		// listing, since row highlighting compares paths against it.
		preferences = PreferenceManager
				.getDefaultSharedPreferences(getActivity().getBaseContext());

		theme = PreferenceProfile.getInstance(getActivity()).getTheme();
		view = inflater.inflate(R.layout.tab_start, container, false);
		initialize();
		getPrefs();
		musicCache = new File(GetSdcardPath.getInstance(getActivity()).getDataPath().getAbsolutePath()+ "/cloudcache");

		// Only the black scheme keeps the default text colour of the path and count labels.
		if (theme != FolderPlayerActivity.COLOR_SCHEME_BLACK) {
			myPath.setTextColor(Color.BLACK);
			fileCount.setTextColor(Color.BLACK);
		}

		// The grey scheme always recolours the two buttons; blue, green, white and red do so only
		// when the full version is installed, otherwise the buttons keep their layout colours.
		if (theme == FolderPlayerActivity.COLOR_SCHEME_GREY) {
			jump.setColorNormalResId(R.color.grey_700);
			jump.setColorPressedResId(R.color.grey_600);
			jump.setIcon(R.drawable.jump);
			
			go.setColorNormalResId(R.color.grey_700);
			go.setColorPressedResId(R.color.grey_600);
			go.setIcon(R.drawable.go);

		} else if (theme == FolderPlayerActivity.COLOR_SCHEME_BLUE) {
			if (CheckFullVersion.getInstance(getActivity()).isFullInstalled()) {
				jump.setColorNormalResId(R.color.light_blue_800);
				jump.setColorPressedResId(R.color.light_blue_700);
				jump.setIcon(R.drawable.jump);
				
				go.setColorNormalResId(R.color.light_blue_800);
				go.setColorPressedResId(R.color.light_blue_700);
				go.setIcon(R.drawable.go);
			}

		} else if (theme == FolderPlayerActivity.COLOR_SCHEME_GREEN) {
			if (CheckFullVersion.getInstance(getActivity()).isFullInstalled()) {
				jump.setColorNormalResId(R.color.light_green_800);
				jump.setColorPressedResId(R.color.light_green_700);
				jump.setIcon(R.drawable.jump);
				
				go.setColorNormalResId(R.color.light_green_800);
				go.setColorPressedResId(R.color.light_green_700);
				go.setIcon(R.drawable.go);
			}

		} else if (theme == FolderPlayerActivity.COLOR_SCHEME_WHITE) {
			if (CheckFullVersion.getInstance(getActivity()).isFullInstalled()) {
				jump.setColorNormalResId(R.color.grey_700);
				jump.setColorPressedResId(R.color.grey_600);
				jump.setIcon(R.drawable.jump);
				
				go.setColorNormalResId(R.color.grey_700);
				go.setColorPressedResId(R.color.grey_600);
				go.setIcon(R.drawable.go);
			}

		} else if (theme == FolderPlayerActivity.COLOR_SCHEME_RED) {
			if (CheckFullVersion.getInstance(getActivity()).isFullInstalled()) {
				jump.setColorNormalResId(R.color.red_700);
				jump.setColorPressedResId(R.color.red_600);
				jump.setIcon(R.drawable.jump);
				
				go.setColorNormalResId(R.color.red_700);
				go.setColorPressedResId(R.color.red_600);
				go.setIcon(R.drawable.go);
			}

		}

		// Bookmarks live in bookmarkData.txt as pairs of name and path lines, and a missing file
		// is started with an Sdcard entry. When the folder was missing too, the first block
		// creates both, and the second check then finds the file and writes nothing.
		File dir = GetSdcardPath.getInstance(getActivity()).getDataPath();
		dataStored = new File(dir, "bookmarkData.txt");
		musicFolder = new File(dir, "musicFoldersData.txt");
		if (!dir.exists() && !dataStored.exists()) {
			dir.mkdirs();
			writeFile("Sdcard", this.sdcard);
		}
		if (!dataStored.exists()) {
			writeFile("Sdcard", this.sdcard);
		}
		// Builds array from the chosen music folders; contains keeps each ancestor only once
		// across all folders.
		foldersToLoad = ReadMusicFolders.readRaw(musicFolder);
		if (foldersToLoad != null) {
			for (int in = 0; in < foldersToLoad.size(); in++) {
				File folder = new File(foldersToLoad.get(in));
				while (folder.getParentFile() != null) {
					folder = folder.getParentFile();
					if (!array.contains(folder.getAbsolutePath())) {
						array.add(folder.getAbsolutePath());
					}
				}
			}
		}
		// Tree mode opens, in this order of preference, the homePath folder if it exists, else the
		// folder of pl.playFile() when that file exists outside cloudcache, else the storage root.
		// Any other mode shows the folder list.
		if (listOption.contentEquals("1")) {
			String homeDir = preferences.getString("homePath", "");
			File exists = new File(homeDir);
			if (homeDir.isEmpty() || !exists.exists()) {

				playFileType = pl.playFile();
				if (playFileType != null && playFileType.exists()&& !playFileType.getAbsolutePath().startsWith(musicCache.getAbsolutePath())) {
					getDirectory(playFileType.getParent());
				} else {
					getDirectory(sdcard);
				}

			} else {
				if (exists.exists()) {
					getDirectory(homeDir);

				} else {
					playFileType = pl.playFile();
					if (playFileType != null && playFileType.exists()&& !playFileType.getAbsolutePath().startsWith(musicCache.getAbsolutePath())) {
						getDirectory(playFileType.getParent());
					} else {
						getDirectory(sdcard);
					}

				}
			}

		} else {
			getDirList();
		}

		return view;
	}

	/**
	 * Reread on create and on every resume. The wake lock is taken anew each time and released
	 * in onPause.
	 */
	private void getPrefs() {
		portrait = preferences.getBoolean("checkboxPortrait", false);

		if (portrait) {
			getActivity().setRequestedOrientation(
					ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {

			getActivity().setRequestedOrientation(
					ActivityInfo.SCREEN_ORIENTATION_USER);
		}

		screen = preferences.getBoolean("screenCheck", false);

		if (screen) {
			// release the lock from an earlier call before taking a new one
			if (mWakeLock != null && mWakeLock.isHeld()) {
				mWakeLock.release();
			}
			mWakeLock = ((PowerManager) getActivity().getSystemService(
					Context.POWER_SERVICE)).newWakeLock(
					PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");
			mWakeLock.acquire();
			Log.d(TAG, "WakeLock and screen on");
		}

		// Read on every call, so a change in the settings takes effect on the next resume.
		listOption = preferences.getString("viewMode", "1");
		homeDir = preferences.getString("homePath", "");
		File exists = new File(homeDir);

		if (homeDir.isEmpty() || !exists.exists()) {
			homeDirectory = false;
		} else {
			homeDirectory = true;

		}
		simpleList = preferences.getString("listMode", "2");
		playBackOption = preferences.getString("playBackOptionFolder", "1");

	}

	/**
	 * Builds the menu from the row's kind. A folder row other than row 0 in the tree, or any
	 * folder row in the folder list, gets bookmark, delete, add-to-list and details. A folder row
	 * while the path label shows "/" only raises a could-not-read alert. A readable file gets
	 * send, delete, rename, ringtone, add-to-list and details. In the tree, row 0 matches no
	 * branch, and neither does the word back, which is not a file path, so no items are added for
	 * them.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		AdapterView.AdapterContextMenuInfo info;
		try {
			info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		} catch (ClassCastException e) {
			e.printStackTrace();
			return;
		}

		position = info.position;

		File file = new File(path.get(info.position));

		if (file.isDirectory() && position != 0
				&& !myPath.getText().toString().equals("/")) {

			if (listOption.contentEquals("2")) {

			}

			menu.setHeaderTitle(file.getName());
			menu.setHeaderIcon(R.drawable.directory);
			menu.add(0, MENU_BOOKMARK, 0, R.string.bookmark);
			menu.add(0, MENU_DELETE, 0, R.string.delete);
			menu.add(0, MENU_ADD_TO_LIST, 0, R.string.add_to_list);
			menu.add(0, MENU_DETAILS, 0, R.string.details);

		} else if (file.isDirectory() && listOption.contentEquals("2")) {
			menu.setHeaderTitle(file.getName());
			menu.setHeaderIcon(R.drawable.directory);
			menu.add(0, MENU_BOOKMARK, 0, R.string.bookmark);
			menu.add(0, MENU_DELETE, 0, R.string.delete);
			menu.add(0, MENU_ADD_TO_LIST, 0, R.string.add_to_list);
			menu.add(0, MENU_DETAILS, 0, R.string.details);

		} else if (file.isDirectory() && position != 0
				&& myPath.getText().toString().equals("/")) {

			new AlertDialog.Builder(getActivity())
					.setIcon(R.drawable.directory)
					.setTitle(getString(R.string.folder_read))
					.setMessage(getString(R.string.folder_read))
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).show();
		} else if (file.isFile() && file.canRead()) {
			menu.setHeaderTitle(file.getName());
			menu.setHeaderIcon(R.drawable.music);
			menu.add(0, MENU_SEND, 0, R.string.send);
			menu.add(0, MENU_DELETE, 0, R.string.delete);
			menu.add(0, MENU_RENAME, 0, R.string.rename);
			menu.add(0, MENU_RINGTONE, 0, R.string.ringtone);
			menu.add(0, MENU_ADD_TO_LIST, 0, R.string.add_to_list);
			menu.add(0, MENU_DETAILS, 0, R.string.details);

		}

	}

	/**
	 * Showing the tab again marks the queue for rebuilding, so the next song tapped here rebuilds
	 * it from the open folder.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {

			bMenu = true;

			updateSongsListAgain = true;

		}

		else {
			bMenu = false;
		}

	}

	/**
	 * Runs only while the tab is shown (bMenu). The chosen row's file comes from path by the
	 * menu's row position, and textOfTheFile gives the dialogs the name to show and edit. Every
	 * id, known or not, returns true while bMenu is set.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		if (bMenu) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
					.getMenuInfo();
			mContextFile = new File(path.get(info.position));
			// The rename dialog acts on oldFile, which is the name taken inside the current folder
			// f; the delete dialog takes the row's own file.
			oldFile = new File(f, mContextFile.getName());
			textOfTheFile = mContextFile.getName();
			switch (item.getItemId()) {

			case MENU_DELETE:
				MyDialogFragment dialog = new MyDialogFragment(getActivity(), this);
				dialog.show(getFragmentManager(), "MyDialog");
				return true;

			case MENU_SEND:
				send(mContextFile);
				return true;

			// A readable folder outside the "/" listing is measured on a worker thread; countFiles
			// is zeroed first because countFiles(File) adds to it. A file goes to details.
			case MENU_DETAILS:
				if (mContextFile.isDirectory()) {
					if (mContextFile.canRead()
							&& !myPath.getText().toString().equals("/")) {
						countFiles = 0;
						detailsThread(mContextFile);
					} else {
						new AlertDialog.Builder(getActivity())
								.setIcon(R.drawable.directory)
								.setTitle(getString(R.string.folder_read))
								.setMessage(getString(R.string.folder_read))
								.setPositiveButton("OK",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
											}
										}).show();

					}

				} else {
					details(mContextFile);
				}

				return true;

			case MENU_BOOKMARK:
				bookmarkFolder(mContextFile);
				return true;

			case MENU_RENAME:
				RenameDialogFragment renameDialog = new RenameDialogFragment(
						getActivity(), this);
				renameDialog.show(getFragmentManager(), "MyDialog");

				return true;

			case MENU_RINGTONE:

				new AlertDialog.Builder(getActivity())
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(getString(R.string.setringtone))
						.setMessage(
								getString(R.string.set) + " "
										+ mContextFile.getName() + " "
										+ getString(R.string.setasringtonee))
						.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {

										setRingtone();

									}
								})
						.setNegativeButton(android.R.string.cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {

									}
								}).create().show();
				return true;

			// A folder adds its mp3 files through addToCurrentPlayingList and toasts an error on a
			// false result; a file is appended to songy as it is, without a type check.
			case MENU_ADD_TO_LIST:
				boolean check;

				if (mContextFile.isDirectory()) {
					check = addToCurrentPlayingList(mContextFile
							.getAbsolutePath());
					if (check) {

						Toast.makeText(
								getActivity(),
								mContextFile.getName()
										+ " "
										+ getString(R.string.toast_add_to_list),
								Toast.LENGTH_LONG).show();
					} else {

						Toast.makeText(getActivity(),
								getString(R.string.toast_error_to_list),
								Toast.LENGTH_SHORT).show();
					}

				} else {
					songy.add(mContextFile);

					Toast.makeText(
							getActivity(),
							mContextFile.getName() + " "
									+ getString(R.string.toast_add_to_list),
							Toast.LENGTH_LONG).show();
				}

				return true;

			default:
				return true;
			}

		} else {
			return super.onContextItemSelected(item);
		}

	}

	/**
	 * Appends the mp3 files of dirPath to songy in Sortlist order; an unknown sort value keeps
	 * listFiles order. Hidden and unreadable entries are skipped, and subfolders are walked only
	 * in tree mode. Returns true once the top folder could be listed, even if it held no mp3, and
	 * false when it is missing or cannot be listed; the results of nested calls are ignored.
	 * Example: a folder with b.mp3, a.mp3 and readme.txt under sort "1" appends the two mp3 files
	 * in filecomparatorNameA order.
	 */
	public boolean addToCurrentPlayingList(String dirPath) {
		File[] files;
		boolean check = false;

		File f = new File(dirPath);
		if (f != null && f.exists()) {
			files = f.listFiles();

			if (files != null) {
				String sortValues = preferences.getString("Sortlist", "1");

				if (sortValues.contentEquals("1")) {
					Arrays.sort(files, compare.filecomparatorNameA);

				} else if (sortValues.contentEquals("2")) {
					Arrays.sort(files, compare.filecomparatorNameD);
				}

				else if (sortValues.contentEquals("3")) {
					Arrays.sort(files, compare.filecomparatorSizeA);
				}

				else if (sortValues.contentEquals("4")) {
					Arrays.sort(files, compare.filecomparatorSizeD);
				}

				else if (sortValues.contentEquals("5")) {
					Arrays.sort(files, compare.filecomparatorDateA);
				}

				else if (sortValues.contentEquals("6")) {
					Arrays.sort(files, compare.filecomparatorDateD);
				}

				for (int i = 0; i < files.length; i++) {
					File file = files[i];
					if (!file.isHidden() && file.canRead()) {
						if (listOption.contentEquals("1")) {
							if (file.isDirectory()) {

								addToCurrentPlayingList(file.getAbsolutePath());

							} else {
								if (type.getType(file).equals("mp3")) {

									songy.add(file);
								}

							}
						} else {
							if (type.getType(file).equals("mp3")) {

								songy.add(file);
							}
						}
					}
				}
				check = true;
			}

		}

		return check;
	}

	/**
	 * Inserts a MediaStore row for the file marked only as a ringtone and makes it the default
	 * ringtone. SIZE is the file's; DURATION is a fixed constant, not read from the file.
	 */
	public void setRingtone() {
		ContentValues values = new ContentValues();

		values.put(MediaStore.MediaColumns.DATA, mContextFile.getAbsolutePath());
		values.put(MediaStore.MediaColumns.TITLE, mContextFile.getName());
		values.put(MediaStore.MediaColumns.SIZE, mContextFile.length());
		values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
		values.put(MediaStore.Audio.Media.ARTIST, mContextFile.getName());
		values.put(MediaStore.Audio.Media.DURATION, 230);
		values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
		values.put(MediaStore.Audio.Media.IS_ALARM, false);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);

		Uri uri = MediaStore.Audio.Media.getContentUriForPath(mContextFile
				.getAbsolutePath());
		// The insert returns the new row's URI, which the next call makes the system's default
		// ringtone.
		Uri newUri = getActivity().getContentResolver().insert(uri, values);

		RingtoneManager.setActualDefaultRingtoneUri(getActivity(),
				RingtoneManager.TYPE_RINGTONE, newUri);
		Toast.makeText(getActivity(),
				mContextFile.getName() + getString(R.string.setasringtone),
				Toast.LENGTH_SHORT).show();

	}

	/**
	 * Stores the folder's name and its own path, which also holds in list mode, where no current
	 * folder f may be open.
	 */
	private void bookmarkFolder(File aFile) {
		String folderName = aFile.getName().toString();
		String direPath = aFile.getAbsolutePath();
		writeFile(folderName, direPath);

	}

	/**
	 * Appends one bookmark as two lines, name then path, to bookmarkData.txt. The true flag of
	 * FileWriter opens the file for appending, so bookmarking the same folder twice stores it
	 * twice. A success toast follows each write, the first-run Sdcard entry included.
	 */
	private void writeFile(String name, String path) {

		try {
			PrintWriter pw = new PrintWriter(new FileWriter(dataStored, true));
			pw.println(name);
			pw.println(path);
			pw.flush();
			pw.close();
			Toast.makeText(getActivity(), R.string.bookmarkadded,
					Toast.LENGTH_SHORT).show();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			Toast.makeText(getActivity(), R.string.filenotfound,
					Toast.LENGTH_SHORT).show();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows a progress dialog, computes size and count on a new thread, then posts back to the UI
	 * thread to dismiss the dialog and show detailsDir. Callers set countFiles to 0 beforehand,
	 * since count takes the running total of countFiles.
	 */
	public void detailsThread(final File dir) {
		final ProgressDialog progress = ProgressDialog.show(getActivity(), "",
				getString(R.string.loading));
		progress.show();

		Runnable myRun = new Runnable() {
			public void run() {

				Looper.myLooper();
				Looper.prepare();
				size = dirSize(dir);
				count = countFiles(dir);

				// Use this to call the main thread
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						progress.dismiss();
						detailsDir(dir);
					}
				});

			}
		};
		Thread T = new Thread(myRun);
		T.start();

	}

	/**
	 * Walks the tree with an explicit stack instead of recursion and sums the length of every
	 * non-folder entry. The total is shown in MB with at most two decimals. Example: 1,572,864
	 * bytes gives 1,572,864 / 1024 / 1024 = 1.5, so "1.5 MB"; an empty folder gives "0 MB".
	 */
	private static String dirSize(File dir) {

		long result = 0;
		Stack<File> dirlist = new Stack<File>();
		dirlist.clear();
		dirlist.push(dir);
		while (!dirlist.isEmpty()) {
			File dirCurrent = dirlist.pop();

			File[] fileList = dirCurrent.listFiles();
			// an unreadable folder lists as null and adds nothing
			if (fileList == null)
				continue;
			for (int i = 0; i < fileList.length; i++) {

				if (fileList[i].isDirectory())
					dirlist.push(fileList[i]);
				else
					result += fileList[i].length();
			}
		}
		double fileS = result / (double) 1024 / (double) 1024;

		DecimalFormat df = new DecimalFormat("#.##");
		String fi = df.format(fileS);
		String size = fi.toString() + " MB";

		return size;
	}

	/**
	 * Reads the size and count left by the worker in detailsThread and shows the name, size and
	 * mp3 count in an alert.
	 */
	private void detailsDir(final File aFile) {

		String name = aFile.getName().toString();

		String musicCount = String.valueOf(count);

		String details = getString(R.string.name) + " " + name + "\n\n"
				+ getString(R.string.size) + " " + size + "\n\n"
				+ getString(R.string.songss) + " " + musicCount;

		new AlertDialog.Builder(getActivity()).setIcon(R.drawable.directory)
				.setTitle(getString(R.string.details)).setMessage(details)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

					}
				}).show();

	}

	/**
	 * Recursively counts files that FileType reports as mp3 and returns the countFiles field
	 * rather than a local total. The top call therefore returns the whole tree's count plus
	 * whatever countFiles held before. Example: starting from 0, a folder with 2 mp3 files and a
	 * subfolder with 3 returns 5.
	 */
	public int countFiles(File f) {
		File[] files = f.listFiles();
		// an unreadable folder lists as null and adds nothing
		if (files == null)
			return countFiles;

		for (int i = 0; i < files.length; i++) {
			File file = files[i];

			if (file.isDirectory()) {
				// Calling recursively countFiles for subdir
				countFiles(file);
			} else {

				if (type.getType(file).equals("mp3")) {
					countFiles++;
				}
			}
		}

		return countFiles;
	}

	/**
	 * Shows a file's details. The title is the name before its last dot and the type is the part
	 * after it, so the name needs a dot. The bit rate from GetMp3Info is parsed as an integer and
	 * divided by 1000 with integer division: "128000" shows as 128 kbps and "127999" as 127.
	 */
	private void details(File aFile) {

		String name = aFile.getName().toString();
		int lastIndex = name.lastIndexOf(".");
		String mp3Title = name.substring(0, lastIndex);
		String type = name.substring(lastIndex + 1, name.length());
		String s = getFileSize(aFile.length());

		final String artist = GetMp3Info.getInstance(getActivity()).getArtist(aFile);
		final String year = GetMp3Info.getInstance(getActivity()).getYear(aFile);
		final String album = GetMp3Info.getInstance(getActivity()).getAlbum(aFile);
		final String genre = GetMp3Info.getInstance(getActivity()).getGenre(aFile);
		String bit = GetMp3Info.getInstance(getActivity()).getBitRate(aFile);
		bit = Integer.toString(Integer.parseInt(bit) / 1000);
		String length = GetMp3Info.getInstance(getActivity()).getLength(aFile);

		new AlertDialog.Builder(getActivity()).setIcon(R.drawable.music)
				.setTitle(getString(R.string.details))
				.setMessage(getString(R.string.titlee) + " " + mp3Title + "\n\n"
						+ getString(R.string.size) + " " + s + "\n\n"
						+ getString(R.string.type) + " " + type + "\n\n"
						+ getString(R.string.artist) + " " + artist + "\n\n"
						+ getString(R.string.year) + " " + year + "\n\n"
						+ getString(R.string.album) + " " + album + "\n\n"
						+ getString(R.string.genre) + " " + genre + "\n\n"
						+ getString(R.string.bitrate) + " " + bit + " kbps\n\n"
						+ getString(R.string.length) + " " + length)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

					}
				}).show();

	}

	/**
	 * Deletes on a worker thread behind a progress dialog, then reloads the listing of f on the UI
	 * thread. It is used for folders, whose removal may touch many files.
	 */
	private void delete(final File file) {
		final ProgressDialog progress = ProgressDialog.show(getActivity(), "",
				getString(R.string.loading));
		progress.show();

		Runnable myRun = new Runnable() {
			public void run() {

				Looper.myLooper();
				Looper.prepare();

				if (file.isDirectory()) {
					deleteDirectory(file);
				} else {
					file.delete();
				}

				// Use this to call the main thread
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						progress.dismiss();
						getDirectory(TabStartActivity.this.f.toString());
					}
				});

			}
		};
		Thread T = new Thread(myRun);
		T.start();
	}

	/**
	 * Works depth-first: removes each file, recurses into each folder, and returns whether path
	 * itself was deleted, which fails if anything inside could not be removed. A folder that
	 * cannot be listed returns true without being deleted; a missing path returns the result of
	 * delete on it.
	 */
	public static boolean deleteDirectory(File path) {
		if (path.exists()) {
			File[] files = path.listFiles();
			if (files == null) {
				return true;
			}
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					deleteDirectory(files[i]);
				} else {
					files[i].delete();
				}
			}
		}
		return (path.delete());
	}

	/**
	 * Offers the file to any app that accepts ACTION_SEND, as a file URI with a wildcard type.
	 */
	private void send(File file) {
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("*/*");
		Uri uri = Uri.fromFile(file);
		i.putExtra(Intent.EXTRA_STREAM, uri);
		startActivity(i);

	}

	/**
	 * Queries MediaStore again on every call and returns songFolders.
	 */
	public List<String> getSongs() {
		getSongss();
		return songFolders;
	}

	/**
	 * Collects every ancestor folder of every MediaStore music file into songFolders, without
	 * duplicates and in no set order. Example: /a/b/x.mp3 adds /a/b, /a and /.
	 */
	public void getSongss() {

		// Only rows flagged as music are read, and only their file path column. A null cursor
		// leaves songs empty, so songFolders ends up empty.
		String selection = MediaStore.Audio.Media.IS_MUSIC + " != 0";
		String[] projection = { MediaStore.Audio.Media.DATA, };

		Cursor cursor = getActivity().getContentResolver().query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection,
				selection, null, null);
		List<String> songs = new ArrayList<String>();
		if (cursor != null) {

			while (cursor.moveToNext()) {
				songs.add(cursor.getString(0));
			}
			cursor.close();

		}

		if (songs != null) {
			ArrayList<String> folders = new ArrayList<String>();
			for (int i = 0; i < songs.size(); i++) {

				File file = new File(songs.get(i).toString());

				while (file.getParentFile() != null) {
					file = file.getParentFile();

					folders.add(file.getAbsolutePath());
				}

			}

			songFolders = removeDuplicates(folders);

		}

	}

	/**
	 * Walks root recursively and adds the folder of each mp3 file to songFolders, removing
	 * duplicates after each listed folder.
	 */
	public void getAllMusicFromExternalSD(File root) {
		if (root != null) {
			File[] list = root.listFiles();
			if (list != null) {
				for (File f : list) {
					if (f.isDirectory()) {
						getAllMusicFromExternalSD(f);
					} else {
						if (type.getType(f).equals("mp3")) {
							songFolders.add(f.getParent());

							getAllMusicFromExternalSD(f);
						}
					}
				}
				songFolders = removeDuplicates(songFolders);
			}
		}
	}

	/**
	 * Removes duplicates in place through a HashSet: the list passed in is cleared and refilled,
	 * its order is lost, and the same list is returned.
	 */
	public List<String> removeDuplicates(List<String> al) {

		HashSet hs = new HashSet();

		hs.addAll(al);

		al.clear();

		al.addAll(hs);

		return al;

	}

	/**
	 * Restores the flag of the last cloud source: the cloudlastplayed boolean goes to pl.dropbox
	 * or pl.drive according to the cloudlastplayedtype value, and neither changes when no type is
	 * stored. It then looks up widgets in view, which is why onCreateView inflates first. Finally
	 * it restores the saved queue and the last play file, and adds an ad banner unless the full
	 * version is installed.
	 */
	public void initialize() {
		SharedPreferences settings = getActivity().getSharedPreferences("cloudlastplayed", Context.MODE_PRIVATE);
		String typeCloud = settings.getString("cloudlastplayedtype", null);
		if (typeCloud != null) {
			boolean cloud = settings.getBoolean("cloudlastplayed", false);
			if (typeCloud.equals("dropbox")) {
				pl.dropbox = cloud;
			} else if (typeCloud.equals("drive")) {
				pl.drive = cloud;
			}
		}

		conMng = (ConnectivityManager) getActivity().getSystemService(
				Context.CONNECTIVITY_SERVICE);

		listView = (ListView) view.findViewById(R.id.listView1);
		myPath = (TextView) view.findViewById(R.id.path);
		fileCount = (TextView) view.findViewById(R.id.fileCount);
		jump = (FloatingActionButton) view.findViewById(R.id.bJump);
		go = (FloatingActionButton) view.findViewById(R.id.bGo);
		type = new FileType();
		compare = new CompareFiles();
		path = new ArrayList<String>();
		musicImage = getResources().getDrawable(R.drawable.music);
		backImage = getResources().getDrawable(R.drawable.back);
		folderImage = getResources().getDrawable(R.drawable.directory);
		listView.setOnCreateContextMenuListener(this);
		imm = (InputMethodManager) this.getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE);

		jump.setOnClickListener(this);
		go.setOnClickListener(this);
		// readList returns a list in every case, empty when nothing was saved, so this branch
		// always runs and convertToFile skips missing files.
		List<String> songsList = readList(getActivity(), "songs");

		if (songsList != null) {
			convertToFile(songsList);

		}
		loadPlayFile(getActivity());
		dropbox = new DropboxUtil(getActivity());
		 
		 LinearLayout adlayout = (LinearLayout)
		 view.findViewById(R.id.adview);
		 
		 if (!CheckFullVersion.getInstance(getActivity()).isFullInstalled()) {
		
		 adView = new AdView(getActivity());
		 adView.setAdSize(AdSize.BANNER);
		 adView.setAdUnitId(getString(R.string.banner_ad_unit_id));
		 AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
		 adView.loadAd(adRequestBuilder.build());
		 adlayout.addView(adView);
		
		 } else {
		 adlayout.setVisibility(View.GONE);
		 }

	}

	/**
	 * Reads the file path saved under file in the playfile preferences; when none is stored,
	 * playFileType keeps its value.
	 */
	public void loadPlayFile(Context context) {
		SharedPreferences settings = context.getSharedPreferences(
				"playfile", Context.MODE_PRIVATE);
		String name = settings.getString("file", null);

		if (name != null) {
			playFileType = new File(name);
		}
	}

	/**
	 * The jump button opens the bookmark list in tree mode only, with its result arriving in
	 * onActivityResult under request code 1. The go button shows the row of the file pl.playFile()
	 * returns.
	 */
	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.bJump:
			if (listOption.contentEquals("1")) {
				Intent i = new Intent(getActivity(), BookmarksActivity.class);
				startActivityForResult(i, 1);
			} else {
				Toast.makeText(getActivity(), R.string.hierarchyoption,
						Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.bGo:
			playFileType = pl.playFile();
			getMusicSelection();
			break;
		}

	}

	/**
	 * Shows and marks the row of playFileType. For a local file outside cloudcache it takes the
	 * folder part up to the last "/"; for example, /sdcard/Music/a.mp3 gives /sdcard/Music. If
	 * that folder is already shown, only the row mark and scroll change; otherwise the folder is
	 * opened in the current mode, falling back to the storage root or the folder list if it is
	 * gone, and the row is then looked up. A cloud flag or a cloudcache path gets a Cloud playing
	 * toast, and a null file gets a no-file toast.
	 */
	public void getMusicSelection() {

		if (playFileType != null) {

			if (playFileType != null && !pl.getDropbox() && !pl.getDrive()
					&& !playFileType.getAbsolutePath().startsWith(musicCache.getAbsolutePath())) {
				
				if (playFileType != null) {

					String d = playFileType.getAbsolutePath().toString();
					int lastIn = d.lastIndexOf("/");
					String a = d.substring(0, lastIn);

					if (myPath.getText().toString().equals(a)) {
						mp3Position = findFileInTheList(playFileType);
						if (mp3Position != -1) {
							adapter.clearMusicSelection();
							adapter.setNewMusicSelection(mp3Position, true);
							listView.setSelection(mp3Position);
						} else {
							adapter.clearMusicSelection();
						}
						

					} else {
						File f = new File(a);
						if (listOption.contentEquals("1")) {

							if (f != null && f.exists()) {
								getDirectory(a);
							} else {
								getDirectory(sdcard);
							}
						} else {
							if (f != null && f.exists()) {
								getDirectoryList(a);
							} else {

								getDirList();
							}
						}
						if (adapter != null) {
							mp3Position = findFileInTheList(playFileType);

							if (mp3Position != -1) {
								adapter.clearMusicSelection();
								adapter.setNewMusicSelection(mp3Position, true);
								listView.setSelection(mp3Position);
							} else {

								adapter.clearMusicSelection();
							}
						}
					}

				} else {
					Toast.makeText(getActivity(), R.string.nofileloaded,
							Toast.LENGTH_SHORT).show();
				}

			} else if (!pl.getDropbox() && (!pl.getDrive() || playFileType == null)
					&& !playFileType.getAbsolutePath().startsWith(musicCache.getAbsolutePath())) {
				Toast.makeText(getActivity(), R.string.nofileloaded,
						Toast.LENGTH_SHORT).show();
			} else {

				Toast.makeText(getActivity(),"Cloud playing",Toast.LENGTH_SHORT).show();
				
			}

		} else {
			Toast.makeText(getActivity(), R.string.nofileloaded,
					Toast.LENGTH_SHORT).show();

		}

	}

	/**
	 * After a listing is rebuilt, marks the row that leads to the playing local file; folders
	 * holds the file's ancestors nearest first. In the tree, once the shown folder is one of them,
	 * the file's own folder marks the file row, and any other folder marks the first ancestor that
	 * is a row. Example: playing /a/b/c/x.mp3 with /a shown gives /a/b/c, /a/b, /a, /, and /a/b is
	 * the first found in path. In the folder list, the file's folder marks the file row; otherwise
	 * the first ancestor found in listOp is marked.
	 */
	public void getMusicSelectionDir() {

		if (playFileType != null && !pl.getDropbox() && !pl.getDrive()
				&& !playFileType.getAbsolutePath().startsWith(musicCache.getAbsolutePath())) {

			String d = playFileType.getAbsolutePath().toString();
			int lastIn = d.lastIndexOf("/");
			String a = d.substring(0, lastIn);

			List<String> folders = new ArrayList<String>();

			File file = playFileType;

			while (file.getParentFile() != null) {
				file = file.getParentFile();
				folders.add(file.getAbsolutePath());
			}

			for (int i = 0; i < folders.size(); i++) {

				String folder = folders.get(i);
				if (listOption.contentEquals("1")) {

					if (myPath.getText().toString().equals(folder)) {

						if (myPath.getText().toString().equals(a)) {
							mp3Position = findFileInTheList(playFileType);
							if (mp3Position != -1) {

								adapter.clearMusicSelection();
								adapter.setNewMusicSelection(mp3Position, true);

							}
							return;
						} else {
							for (int in = 0; in < folders.size(); in++) {

								String folder1 = folders.get(in);
								File file2 = new File(folder1);
								int folderPosition = findFileInTheList(file2);
								if (folderPosition != -1) {

									adapter.clearMusicSelection();
									adapter.setNewMusicSelection(folderPosition,
											true);

									return;
								}

							}
							return;
						}
					}
				}

				else {
					if (myPath.getText().toString().equals(a)) {
						mp3Position = findFileInTheList(playFileType);
						if (mp3Position != -1) {

							adapter.clearMusicSelection();
							adapter.setNewMusicSelection(mp3Position, true);

						}
						return;
					} else {
						File file2 = new File(folder);
						int folderPosition = findFileInTheListOp(file2);
						if (folderPosition != -1) {

							adapter.clearMusicSelection();
							adapter.setNewMusicSelection(folderPosition, true);

							return;
						}
					}
				}

			}

		}

	}

	/**
	 * Index of the first listOp entry whose path equals file's absolute path, or -1; a null file
	 * gives -1.
	 */
	public int findFileInTheListOp(File file) {

		int count = -1;

		if (file != null) {

			for (int i = 0; i < listOp.size(); i++) {
				if (listOp.get(i).toString().equals(file.getAbsolutePath())) {
					count = i;
					break;
				}
			}

		} else {
			return -1;
		}
		return count;

	}

	/**
	 * Preferences and the music-folder filter are read again on each resume, but the listing is
	 * rebuilt only when FolderPlayerActivity.active is set, and that flag is then cleared. An
	 * activity intent with a data URI naming an existing file sets getIntent for the service
	 * connection to play.
	 */
	@Override
	public void onResume() {
		super.onResume();

		getPrefs();

		// array is only added to, and each ancestor is added once.
		foldersToLoad = ReadMusicFolders.readRaw(musicFolder);
		if (foldersToLoad != null) {
			for (int in = 0; in < foldersToLoad.size(); in++) {
				File folder = new File(foldersToLoad.get(in));
				while (folder.getParentFile() != null) {
					folder = folder.getParentFile();
					if (!array.contains(folder.getAbsolutePath())) {
						array.add(folder.getAbsolutePath());
					}
				}
			}
		}

		if (FolderPlayerActivity.active) {

			if (listOption.contentEquals("1")) {
				String homeDir = preferences.getString("homePath", "");
				File exists = new File(homeDir);
				if (homeDir.isEmpty() || !exists.exists()) {
					playFileType = pl.playFile();
					if (playFileType != null && playFileType.exists()) {

						getDirectory(playFileType.getParent());

					} else {
						getDirectory(sdcard);
					}

				} else {
					if (exists.exists()) {
						getDirectory(homeDir);

					} else {
						playFileType = pl.playFile();
						if (playFileType != null) {
							getDirectory(playFileType.getParent());
						} else {
							getDirectory(sdcard);
						}

					}
				}

			} else {
				getDirList();
			}

			// Cleared so that later resumes keep the current listing.
			FolderPlayerActivity.active = false;
		}

		Intent intent = getActivity().getIntent();

		if (intent != null && intent.getData() != null) {

			String name = intent.getData().getPath();
			playFileType = new File(name);

			if (playFileType != null && playFileType.exists()) {
				getIntent = true;
			}

		}

	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d(TAG, "onPause TabStartActivity");
		// The screen stays on only while the app is shown; onResume takes the lock again.
		if (mWakeLock != null && mWakeLock.isHeld()) {
			mWakeLock.release();
		}
		// The queue is taken from pl.getList() and saved, so the next initialize restores it.
		songy = pl.getList();

		if (songy != null) {
			convertToString();
		}
	}

	/**
	 * Unbinds and stops the music service, then releases a still-held wake lock and destroys the
	 * ad view.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		unBindService();
		if (mWakeLock != null && mWakeLock.isHeld()) {
			mWakeLock.release();

			Log.d(TAG, "WakeLock and screen off");
		}

		if (adView != null)
			adView.destroy();

	}

	/**
	 * Unbinds mConnection and stops the service named by intentMusic, the intent created in
	 * onStart.
	 */
	public void unBindService() {

		getActivity().unbindService(mConnection);
		getActivity().stopService(intentMusic);
		Log.d(TAG, "unBindService done context =>  serviceConnection => " + mConnection);

	}

	/**
	 * Saves songy as path strings under the songs prefix, dropping files that no longer exist.
	 */
	public void convertToString() {

		List<String> data = new ArrayList<String>(songy.size());
		File f;

		for (int i = 0; i < songy.size(); i++) {
			f = new File(songy.get(i).getAbsolutePath());

			if (f.exists() && f != null) {

				data.add(f.getAbsolutePath());
			}

		}

		writeList(getActivity(), data, "songs");
		Log.d(TAG, "Songy saved TabStartActivity");
	}

	/**
	 * Stores a list as prefix_size plus one string per index, from prefix_0 to prefix_(size-1).
	 * Keys of the previous list are removed first, so a shorter list leaves no stale tail.
	 * Example: an old size of 5 and 3 new entries remove songs_0 to songs_4, write songs_0 to
	 * songs_2 and set songs_size to 3. commit writes before returning.
	 */
	public void writeList(Context context, List<String> list, String prefix) {
		SharedPreferences prefs = getActivity().getSharedPreferences("listOfSongs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

		int size = prefs.getInt(prefix + "_size", 0);

		for (int i = 0; i < size; i++) {
			editor.remove(prefix + "_" + i);
		}

		for (int i = 0; i < list.size(); i++) {
			editor.putString(prefix + "_" + i, list.get(i));
		}

		editor.putInt(prefix + "_size", list.size());
		editor.commit();
		Log.d(TAG, "List added");

	}

	/**
	 * Turns saved path strings back into files, skipping those that no longer exist, appends them
	 * to songy and puts songy in pl.songy.
	 */
	public void convertToFile(List<String> list) {

		File f;

		for (int i = 0; i < list.size(); i++) {
			f = new File(list.get(i).toString());

			if (f.exists() && f != null) {
				songy.add(f);
			}

		}

		pl.songy = songy;

		Log.d(TAG, "List retrieved");
	}

	/**
	 * Reads prefix_size entries from the listOfSongs preferences. A missing size gives 0 and an
	 * empty list, and a missing index key adds null.
	 */
	public List<String> readList(Context context, String prefix) {
		SharedPreferences prefs = context.getSharedPreferences("listOfSongs", Context.MODE_PRIVATE);
		int size = prefs.getInt(prefix + "_size", 0);

		List<String> data = new ArrayList<String>(size);

		for (int i = 0; i < size; i++) {
			data.add(prefs.getString(prefix + "_" + i, null));
		}

		Log.d(TAG, "List retrieved");
		return data;
	}

	/**
	 * Works only in folder-list mode. Finds the listOp entry equal to the playing file's folder
	 * and opens the next one, wrapping to index 0 after the last: with 3 folders and the match at
	 * index 2, it opens index 0. Row 1 of the opened folder is its first song, since row 0 is the
	 * back entry; if that row is an mp3, the queue is rebuilt from the folder, sorted, and the
	 * song is played as a local file. Other modes only get a toast.
	 */
	public void playNextDirectory() {
		File file = null;
		if (listOption.contentEquals("2")) {
			if (listOp != null) {

				int size = listOp.size();
				for (int i = 0; i < size; i++) {

					if (listOp.get(i).toString()
							.equals(playFileType.getParent())) {
						int posOfFile = i;

						if (posOfFile + 1 >= size) {
							file = new File(listOp.get(0).toString());

						} else {
							file = new File(listOp.get(posOfFile + 1).toString());
						}
						break;
					}

				}

				if (file != null && file.exists()) {
					getDirectoryList(file.getAbsolutePath());

					File f = new File(path.get(1));

					if (type.getType(f).equals("mp3")) {

						mp3Position = 1;
						updateSongList();
						sortSongs();
						playFileType = f;

						adapter.clearMusicSelection();
						adapter.setNewMusicSelection(mp3Position, true);

						pl.current = f;
						pl.songy = songy;
						pl.dropbox = false;
						if (mService != null) {

							mService.processPlayNowRequest();

						}

					}

				}

			}
		} else {
			Toast.makeText(
					getActivity(),
					"Please enable List option instead of hierarchy to enable automatically playing next folder ",
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Index of the first path entry equal to file's absolute path, or -1; a null file gives -1.
	 * Since path mirrors the rows, the index is also the row.
	 */
	public int findFileInTheList(File file) {
		int count = -1;
		if (file != null) {

			for (int i = 0; i < path.size(); i++) {
				if (path.get(i).toString().equals(file.getAbsolutePath())) {
					count = i;
					break;
				}
			}

		} else {
			return -1;
		}
		return count;
	}

	/**
	 * Binds on every start; BIND_AUTO_CREATE creates the service if needed, and mConnection
	 * receives it later.
	 */
	@Override
	public void onStart() {
		super.onStart();

		intentMusic = new Intent(getActivity(), MusicService.class);
		getActivity().bindService(intentMusic, mConnection, Context.BIND_AUTO_CREATE);

	}

	/** Binds anew, so that the connection reports in once more, for the file onResume notes. */
	void bindAgain() {
		getActivity().unbindService(mConnection);
		getActivity().bindService(intentMusic, mConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Counts mp3 files directly inside f, not in its subfolders; the count is 0 when f is null or
	 * cannot be listed.
	 */
	public int countSongs() {

		int count = 0;
		File[] files;

		if (f != null) {
			files = f.listFiles();

			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					File file = files[i];

					if (!file.isDirectory()) {
						if (type.getType(file).equals("mp3")) {
							count++;
						}
					}
				}
			}
		}

		return count;
	}

	/**
	 * Builds the tree listing of dirPath. It sets f and the path label, counts songs and sorts the
	 * entries by Sortlist, then builds rowItems and path together: a "../" row for the parent
	 * unless at "/", followed by readable, non-hidden folders and mp3 files in sorted order. With
	 * a music-folder filter, a folder is shown only if its path starts with a filter folder or
	 * equals one of their ancestors. A missing or unlistable folder leaves the old rows but still
	 * changes f, and it changes the label too if the folder exists.
	 */
	public void getDirectory(String dirPath) {
		File[] files;

		f = new File(dirPath);

		if (f.exists() && f != null) {

			myPath.setText(dirPath);
			files = f.listFiles();

			if (files != null) {

				path = new ArrayList<String>();

				int count = countSongs();

				if (count != 0) {
					String musicCount = String.valueOf(count);
					fileCount.setText(musicCount + " Songs");
				} else {

					fileCount.setText("0 Songs");
				}

				String sortValues = preferences.getString("Sortlist", "1");

				if (sortValues.contentEquals("1")) {
					Arrays.sort(files, compare.filecomparatorNameA);

				} else if (sortValues.contentEquals("2")) {
					Arrays.sort(files, compare.filecomparatorNameD);
				}

				else if (sortValues.contentEquals("3")) {
					Arrays.sort(files, compare.filecomparatorSizeA);
				}

				else if (sortValues.contentEquals("4")) {
					Arrays.sort(files, compare.filecomparatorSizeD);
				}

				else if (sortValues.contentEquals("5")) {
					Arrays.sort(files, compare.filecomparatorDateA);
				}

				else if (sortValues.contentEquals("6")) {
					Arrays.sort(files, compare.filecomparatorDateD);
				}

				/* For the rest a list of files and directories is built */
				rowItems = new ArrayList<RowItem>();

				/* If we're not in root directory insert a link to upper level */
				item = new RowItem(backImage, "../", "", "");

				// The back row and its path entry are added together so that indexes stay aligned.
				if (!dirPath.equals("/")) {
					rowItems.add(item);
					path.add(f.getParent());
				}

				// Read again here, so a listMode change shows up without a resume.
				simpleList = preferences.getString("listMode", "2");

				for (int i = 0; i < files.length; i++) {
					File file = files[i];
					if (!file.isHidden() && file.canRead()) {

						if (file.isDirectory()) {

							// With no filter, every readable, non-hidden folder is listed.
							if (foldersToLoad == null
									|| foldersToLoad.size() == 0) {
								if (simpleList.contentEquals("1")) {

									item = new RowItem(folderImage,
											file.getName(), "", "");
									rowItems.add(item);

								} else if (simpleList.contentEquals("2")) {

									item = new RowItem(folderImage,
											file.getName(), "<DIR>", "");
									rowItems.add(item);

								} else if (simpleList.contentEquals("3")) {

									item = new RowItem(folderImage,
											file.getName(), "<DIR>", "");
									rowItems.add(item);
								}
								path.add(file.getPath());
								countFiles = 0;

							} else {
								// The loop stops as soon as the folder has been added, so a folder
								// matching several filter entries or ancestors gets only one row.
								for (int in = 0; in < foldersToLoad.size() && !path.contains(file.getPath()); in++) {
									String folder = foldersToLoad.get(in);

									if (file.getAbsolutePath().startsWith(folder)) {

										if (simpleList.contentEquals("1")) {

											item = new RowItem(folderImage,
													file.getName(), "", "");
											rowItems.add(item);

										} else if (simpleList
												.contentEquals("2")) {

											item = new RowItem(folderImage,
													file.getName(), "<DIR>", "");
											rowItems.add(item);

										}

										else if (simpleList
												.contentEquals("3")) {

											item = new RowItem(folderImage,
													file.getName(), "<DIR>", "");
											rowItems.add(item);
										}
										path.add(file.getPath());
										countFiles = 0;

									}

									if (array != null && !path.contains(file.getPath())) {
										for (int ini = 0; ini < array.size(); ini++) {										

											if (file.getAbsolutePath().equals(array.get(ini))) {

												if (simpleList
														.contentEquals("1")) {

													item = new RowItem(
															folderImage,
															file.getName(), "",
															"");
													rowItems.add(item);

												} else if (simpleList
														.contentEquals("2")) {

													item = new RowItem(
															folderImage,
															file.getName(),
															"<DIR>", "");
													rowItems.add(item);

												} else if (simpleList
														.contentEquals("3")) {

													item = new RowItem(
															folderImage,
															file.getName(),
															"<DIR>", "");
													rowItems.add(item);
												}
												path.add(file.getPath());
												countFiles = 0;
											}

										}
									}


								}

							}

						} else {

							// Files other than mp3 get neither a row nor a path entry.
							if (type.getType(file).equals("mp3")) {

								if (simpleList.contentEquals("1")) {

									item = new RowItem(musicImage,
											file.getName(), "", "");
									rowItems.add(item);

								} else if (simpleList.contentEquals("2")) {
									String size = getFileSize(file.length());
									item = new RowItem(musicImage,
											file.getName(), "", size);
									rowItems.add(item);

								} else if (simpleList.contentEquals("3")) {
									String size = getFileSize(file.length());

									String artist = GetMp3Info.getInstance(getActivity())
											.getArtist(file);

									item = new RowItem(musicImage,
											file.getName(), artist, size);
									rowItems.add(item);
								}

								path.add(file.getPath());

							}

						}

					}

				}
				// A new adapter is made for each listing, and this fragment becomes its click
				// listener.
				adapter = new CustomListViewAdapter(getActivity(),
						R.layout.row, rowItems);
				listView.setAdapter(adapter);
				listView.setOnItemClickListener(TabStartActivity.this);
				listView.setFastScrollEnabled(true);

				// On the first tree listing, when no home folder is set and the queue is not
				// empty, the row of playFileType is marked; later listings rely on
				// getMusicSelectionDir below.
				String homeDir = preferences.getString("homePath", "");
				File exists = new File(homeDir);
				if (homeDir.isEmpty() || !exists.exists()) {

					if (firstTime && !(songy.size() == 0)) {
						mp3Position = findFileInTheList(playFileType);
						if (mp3Position != -1) {
							adapter.setNewMusicSelection(mp3Position, true);

						}

					}
				}

				firstTime = false;

				getMusicSelectionDir();
			}

		}

	}

	/**
	 * Builds the folder-list rows. It copies listOp into an array, sorts it by Sortlist and
	 * rewrites listOp, path and rowItems in that order, so all three share indexes; there is no
	 * back row here. With listMode "1" a row shows the folder name, otherwise it also shows the
	 * full path. An empty listOp changes nothing.
	 */
	public void sortList() {

		File[] songFiles = null;

		if (listOp.size() != 0) {

			path = new ArrayList<String>();
			rowItems = new ArrayList<RowItem>();
			String sortValues = preferences.getString("Sortlist", "1");

			songFiles = new File[listOp.size()];
			for (int i = 0; i < listOp.size(); i++) {
				songFiles[i] = listOp.get(i);
			}

			if (sortValues.contentEquals("1")) {
				Arrays.sort(songFiles, compare.filecomparatorNameA);

			} else if (sortValues.contentEquals("2")) {
				Arrays.sort(songFiles, compare.filecomparatorNameD);
			}

			else if (sortValues.contentEquals("3")) {
				Arrays.sort(songFiles, compare.filecomparatorSizeA);
			}

			else if (sortValues.contentEquals("4")) {
				Arrays.sort(songFiles, compare.filecomparatorSizeD);
			}

			else if (sortValues.contentEquals("5")) {
				Arrays.sort(songFiles, compare.filecomparatorDateA);
			}

			else if (sortValues.contentEquals("6")) {
				Arrays.sort(songFiles, compare.filecomparatorDateD);
			}

			listOp.clear();
			for (int i = 0; i < songFiles.length; i++) {
				listOp.add(songFiles[i]);
				path.add(songFiles[i].getPath());

				if (simpleList.contentEquals("1")) {

					item = new RowItem(folderImage, songFiles[i].getName(), "",
							"");
					rowItems.add(item);
				} else {
					item = new RowItem(folderImage, songFiles[i].getName(),
							songFiles[i].getAbsolutePath(), "");
					rowItems.add(item);

				}
			}

			adapter = new CustomListViewAdapter(getActivity(), R.layout.row,
					rowItems);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(TabStartActivity.this);
			listView.setFastScrollEnabled(true);
			getMusicSelectionDir();
		}

	}

	/**
	 * Same as listOp.size(), or 0 when listOp is null.
	 */
	public int countDirs() {

		int count = 0;

		if (listOp != null) {

			for (int i = 0; i < listOp.size(); i++) {
				count++;
			}

		}

		return count;
	}

	/**
	 * Builds the folder list from MediaStore. Every ancestor folder of every music file is tried,
	 * and it joins listOp when its own entries include at least one mp3; the inner loop stops at
	 * the first one. With a home folder set, only entries whose path starts with homeDir count.
	 * The empty path label marks that the folder list is shown, which onItemClick and myOnKeyDown
	 * test.
	 */
	public void getDirList() {

		listOp.clear();
		directories = getSongs();
		if (directories != null) {
			if (directories.size() != 0) {

				for (int i = 0; i < directories.size(); i++) {
					File file = new File(directories.get(i));

					File[] list = file.listFiles();
					if (list != null) {
						for (int in = 0; in < list.length; in++) {
							File entry = list[in];

							if (homeDirectory) {
								if (entry.getAbsolutePath()
										.startsWith(homeDir)) {
									if (type.getType(entry).equals("mp3")) {
										listOp.add(file);
										break;

									}

								}
							} else {
								if (type.getType(entry).equals("mp3")) {
									listOp.add(file);
									break;
								}
							}

						}

					}

				}

				// The count label is left as it was when no folder qualifies.
				int count = countDirs();
				if (count != 0) {
					String folderCount = String.valueOf(count);
					fileCount.setText(folderCount + " Folders");
				}
				myPath.setText("");

				sortList();

			}
		} else {
			Toast.makeText(getActivity(), R.string.nosongs, Toast.LENGTH_SHORT)
					.show();
		}

	}

	/**
	 * Opens one folder in list mode, showing its mp3 files only and no subfolders. Row 0 is "../"
	 * with the word back in path; onItemClick sends a tap on row 0 back to the folder list.
	 */
	public void getDirectoryList(String dirPath) {
		File[] files;

		f = new File(dirPath);

		if (f != null && f.exists()) {

			myPath.setText(dirPath);
			files = f.listFiles();
			if (files != null) {

				path = new ArrayList<String>();

				int count = countSongs();

				if (count != 0) {
					String musicCount = String.valueOf(count);
					fileCount.setText(musicCount + " Songs");
				} else {

					fileCount.setText("0 Songs");
				}

				String sortValues = preferences.getString("Sortlist", "1");

				if (sortValues.contentEquals("1")) {
					Arrays.sort(files, compare.filecomparatorNameA);

				} else if (sortValues.contentEquals("2")) {
					Arrays.sort(files, compare.filecomparatorNameD);
				}

				else if (sortValues.contentEquals("3")) {
					Arrays.sort(files, compare.filecomparatorSizeA);
				}

				else if (sortValues.contentEquals("4")) {
					Arrays.sort(files, compare.filecomparatorSizeD);
				}

				else if (sortValues.contentEquals("5")) {
					Arrays.sort(files, compare.filecomparatorDateA);
				}

				else if (sortValues.contentEquals("6")) {
					Arrays.sort(files, compare.filecomparatorDateD);
				}

				/* The list of songs is built */
				rowItems = new ArrayList<RowItem>();

				/* Insert a link to upper level */
				item = new RowItem(backImage, "../", "", "");

				rowItems.add(item);
				path.add("back");

				for (int i = 0; i < files.length; i++) {
					File file = files[i];
					if (!file.isHidden() && file.canRead()) {

						if (file.isFile()) {

							if (type.getType(file).equals("mp3")) {
								if (simpleList.contentEquals("1")) {

									item = new RowItem(musicImage,
											file.getName(), "", "");
									rowItems.add(item);

								} else if (simpleList.contentEquals("2")) {
									String size = getFileSize(file.length());
									item = new RowItem(musicImage,
											file.getName(), "", size);
									rowItems.add(item);

								} else if (simpleList.contentEquals("3")) {
									String size = getFileSize(file.length());

									String artist = GetMp3Info.getInstance(getActivity())
											.getArtist(file);

									item = new RowItem(musicImage,
											file.getName(), artist, size);
									rowItems.add(item);
								}

								path.add(file.getPath());

							}

						}
					}

				}

				adapter = new CustomListViewAdapter(getActivity(),
						R.layout.row, rowItems);
				listView.setAdapter(adapter);
				listView.setOnItemClickListener(TabStartActivity.this);
				listView.setFastScrollEnabled(true);

				getMusicSelectionDir();

			}

		}

	}

	/**
	 * Binary units: below 1024 is bytes, below 1048576 (1024²) is KB, below 1073741824 (1024³) is
	 * MB, and GB above. Example: 1536 gives "1.5 KB" and 3,145,728 gives "3 MB".
	 */
	public String getFileSize(double fileSize) {
		String type = "";
		double fileS = 0;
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

		DecimalFormat df = new DecimalFormat("#.##");
		String fi = df.format(fileS);
		String size = fi.toString() + " " + type;
		return size;

	}

	/**
	 * Sorts songy in place with the same Sortlist comparator used for listings, so the queue order
	 * matches the rows.
	 */
	public void sortSongs() {
		File[] songFiles = null;
		String sortValues = preferences.getString("Sortlist", "1");

		songFiles = new File[songy.size()];

		for (int i = 0; i < songy.size(); i++) {
			songFiles[i] = songy.get(i);
		}

		if (sortValues.contentEquals("1")) {
			Arrays.sort(songFiles, compare.filecomparatorNameA);

		} else if (sortValues.contentEquals("2")) {
			Arrays.sort(songFiles, compare.filecomparatorNameD);
		}

		else if (sortValues.contentEquals("3")) {
			Arrays.sort(songFiles, compare.filecomparatorSizeA);
		}

		else if (sortValues.contentEquals("4")) {
			Arrays.sort(songFiles, compare.filecomparatorSizeD);
		}

		else if (sortValues.contentEquals("5")) {
			Arrays.sort(songFiles, compare.filecomparatorDateA);
		}

		else if (sortValues.contentEquals("6")) {
			Arrays.sort(songFiles, compare.filecomparatorDateD);
		}

		songy.clear();
		for (int i = 0; i < songFiles.length; i++) {

			songy.add(songFiles[i]);

		}

	}

	/**
	 * Rebuilds songy from the mp3 files directly inside the folder named by the path label, in
	 * listFiles order; each caller calls sortSongs next.
	 */
	public void updateSongList() {

		File[] listFil;
		File file;
		songy.clear();

		File home = new File(myPath.getText().toString());

		listFil = home.listFiles();
		for (int i = 0; i < listFil.length; i++) {
			file = listFil[i];
			if (type.getType(file).equals("mp3")) {
				songy.add(file);
			}

		}

	}

	/**
	 * In folder-list mode, row 0 of an opened folder (label not empty) returns to the folder list.
	 * While the folder list itself is shown, its row 0 is a folder and opens like the others.
	 */
	@Override
	public void onItemClick(AdapterView<?> arg0, View view, int position,
			long arg3) {

		if (listOption.contentEquals("2")) {
			if (position == 0 && !myPath.getText().equals("")) {
				getDirList();

			} else {
				File file = new File(path.get(position));
				checkDirectory(file, position);
			}
		} else {
			File file = new File(path.get(position));
			checkDirectory(file, position);
		}

	}

	/**
	 * The work is posted 50 ms later on a Handler made here on the calling thread, which is the UI
	 * thread for a row tap. A readable folder opens in the current mode and marks the queue for
	 * rebuilding; an unreadable one is ignored. A file goes to openInOtherApp before
	 * updateSongsListAgain is cleared, because that method reads the flag.
	 */
	public void checkDirectory(final File file, final int position) {

		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (file.isDirectory()) {
					if (file.canRead()) {
						if (listOption.contentEquals("1")) {
							getDirectory(file.getAbsolutePath());
						} else {
							getDirectoryList(file.getAbsolutePath());
						}
						updateSongsListAgain = true;
					}
				} else {
					openInOtherApp(file, position);
					updateSongsListAgain = false;
				}

			}
		}, 50);

	}

	/**
	 * Plays a tapped mp3 as a local file. When updateSongsListAgain is set, the queue is first
	 * rebuilt from the open folder, sorted and saved; otherwise the existing queue is kept. It
	 * then marks the row, fills pl.current and pl.songy, clears both cloud flags and asks the
	 * service to play. Files of other types do nothing.
	 */
	public void openInOtherApp(File file, int pos) {

		if (type.getType(file).equals("mp3")) {
			mp3Position = pos;
			if (updateSongsListAgain) {
				updateSongList();
				sortSongs();
				convertToString();
			}
			playFileType = file;
			adapter.clearMusicSelection();
			adapter.setNewMusicSelection(pos, true);

			pl.current = file;
			pl.songy = songy;

			pl.drive = false;
			pl.dropbox = false;
			if (mService != null) {

				mService.processPlayNowRequest();

			}

		}

	}

	/**
	 * Handles the back key and returns whether the key was used. The tree goes up one level until
	 * f is "/". In list mode, an opened folder returns to the folder list, and the folder list
	 * itself returns false.
	 */
	public boolean myOnKeyDown() {
		boolean handled;
		if (listOption.contentEquals("1")) {
			if (f != null && !f.getAbsolutePath().equals("/")) {
				getDirectory(f.getParent());
				handled = true;
				Log.i(TAG, "OnKeyDown succesfull");
			} else {
				handled = false;
			}
		} else {
			if (myPath.getText().equals("")) {
				handled = false;
			} else {

				getDirList();
				handled = true;
			}

		}

		return handled;
	}

	/**
	 * On success the listing of the label's folder is reloaded to show the new name; otherwise a
	 * toast reports the error.
	 */
	private void rename(File oldFile, File newFile) {

		if (oldFile.renameTo(newFile)) {
			getDirectory(myPath.getText().toString());
			Toast.makeText(getActivity(), R.string.filerenamed,
					Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(getActivity(), R.string.errorrenaming,
					Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Opens the song search; onActivityResult handles request code 444.
	 */
	public void searchSong(Context context) {

		Intent i = new Intent(context, SearchSongActivity.class);
		startActivityForResult(i, 444);

	}

	/**
	 * If file is one of the listed rows, rebuilds the queue from the open folder, sorts it, marks
	 * and scrolls to the row, and plays the file as local. Nothing happens if the file is not
	 * listed, so callers open its folder first.
	 */
	public void findFileToPlay(File file) {

		if (file != null) {
			for (int i = 0; i < path.size(); i++) {
				if (path.get(i).toString().equals(file.getAbsolutePath())) {

					mp3Position = findFileInTheList(file);
					updateSongList();
					sortSongs();
					playFileType = file;
					adapter.clearMusicSelection();
					adapter.setNewMusicSelection(mp3Position, true);
					listView.setSelection(mp3Position);
					pl.current = file;
					pl.songy = songy;

					pl.dropbox = false;
					if (mService != null) {
						mService.processPlayNowRequest();

					}

				}
			}

		}

	}

	/**
	 * Delete confirmation. The tab reference comes from the two-argument constructor, and the
	 * dialog reads the tab's mContextFile, oldFile and textOfTheFile.
	 */
	public static class MyDialogFragment extends TabDialogFragment {

		Context mContext;
		TabStartActivity tab;

		public MyDialogFragment(Context context, TabStartActivity tab) {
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

		/**
		 * OK deletes a folder through tab.delete, which runs on a worker thread and reloads f when
		 * done, and deletes a file right away. The listing of the label's folder is then reloaded
		 * at once, possibly before a folder deletion has finished. The toast names oldFile, whose
		 * name equals that of mContextFile.
		 */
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
						public void onClick(DialogInterface dialog, int which) {

							// The chosen row's own file, also in the list-mode folder list, where
							// the path line is empty.
							File file = tab.mContextFile;

							if (file.isDirectory()) {
								tab.delete(file);
							} else {
								file.delete();
							}

							tab.getDirectory(tab.myPath.getText().toString());
							Toast.makeText(
									MyDialogFragment.this.getActivity(),
									tab.oldFile.getName().toString() + " "
											+ getString(R.string.bookmarkDel),
									Toast.LENGTH_SHORT).show();

						}
					});

			alertDialogBuilder.setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();

						}
					});

			return alertDialogBuilder.create();
		}

	}

	/**
	 * Rename dialog. The new name is joined to tab.f, the open folder, and tab.rename moves
	 * oldFile to it.
	 */
	public static class RenameDialogFragment extends TabDialogFragment {

		Context mContext;
		TabStartActivity tab;

		public RenameDialogFragment(Context context, TabStartActivity tab) {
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

			LayoutInflater inflater = LayoutInflater.from(getActivity());
			View view = inflater.inflate(R.layout.dialog_new_folder, null);
			final EditText et = (EditText) view
					.findViewById(R.id.foldername);
			et.setText(tab.textOfTheFile);
			// Selects the name up to its last dot, so typing replaces the base name and keeps the
			// extension: for song.mp3 the selection covers song.
			et.setSelection(0, tab.textOfTheFile.lastIndexOf("."));

			// The soft keyboard is toggled on here and toggled again when either button is
			// pressed.
			tab.imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
			et.requestFocus();

			// Build Alert Dialog
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
					mContext);
			alertDialogBuilder.setTitle(getString(R.string.rename));
			alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
			alertDialogBuilder.setView(view);

			alertDialogBuilder.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

							File newFile = new File(tab.f, et.getText()
									.toString());
							tab.rename(tab.oldFile, newFile);

							tab.imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
									0);

						}
					});

			alertDialogBuilder.setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							tab.imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
									0);

						}
					});

			return alertDialogBuilder.create();
		}

	}

	/**
	 * Request 444 is the song search: its dir extra is a file path whose folder is opened before
	 * the file is played. Any other code is the bookmark list: its dirpath extra is opened, or the
	 * storage root with a toast when that folder no longer exists. Cancelled results do nothing.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 444) {
			if (resultCode == Activity.RESULT_OK) {

				String extraData = data.getStringExtra("dir");

				File song = new File(extraData);
				String parent = song.getParent();

				getDirectory(parent);

				findFileToPlay(song);

			}
		} else {
			if (resultCode == Activity.RESULT_OK) {

				String extraData = data.getStringExtra("dirpath");

				File folder = new File(extraData);
				if (folder.exists()) {
					getDirectory(extraData);
				} else {
					getDirectory(sdcard);
					Toast.makeText(getActivity(), R.string.directoryexists,
							Toast.LENGTH_SHORT).show();
				}

			}
		}

	}

	/**
	 * Service callback for the next track. The first branch runs for a file outside cloudcache
	 * unless both cloud flags are set; the Dropbox and Google Drive branches need an active
	 * network. A cloud entry plays from its copy in cloudcache with currentCacheFile set when that
	 * copy exists; otherwise BackgroundWork prepares it. When the next entry sits at index 0,
	 * playBackOption decides: "2" moves to the next folder (local only), "3" toasts and pauses,
	 * and any other value plays on.
	 */
	@Override
	public void playNextSong() {
		playFileType = pl.playFile();
		if (((!pl.getDropbox() && !playFileType.getAbsolutePath().startsWith(musicCache.getAbsolutePath())) || (!pl.getDrive() && !playFileType.getAbsolutePath().startsWith(musicCache.getAbsolutePath())))) {
			songy = pl.getList();
			pl.drive = false;
			pl.dropbox = false;
			
			if(playFileType != null && songy != null){
				int size = songy.size();
				if (size == 0) {
					Toast.makeText(getActivity(), "List is empty", Toast.LENGTH_SHORT).show();
					return;
				}
				// A normal step ends the shuffle history.
				shuffleSongs.clear();
				playFileType = ProcessPlayRequests.nextRequest(playFileType, songy);
				if (playFileType != null) {

					if (songy.indexOf(playFileType) == 0) {
						if (playBackOption.contentEquals("2")) {
							playNextDirectory();

						} else if (playBackOption.contentEquals("3")) {
							Toast.makeText(getActivity(), "List finished",
									Toast.LENGTH_SHORT).show();
							if (mService != null) {

								mService.pausePlayer();
								return;
							}

						} else {
							getMusicSelection();
							pl.current = playFileType;

							if (mService != null) {

								mService.processPlayNowRequest();
								return;
							}

						}

					} else {
						getMusicSelection();
						pl.current = playFileType;

						if (mService != null) {

							mService.processPlayNowRequest();

						}

					}

				}
			}

		} else if (pl.getDropbox()) {
			netInfo = conMng.getActiveNetworkInfo();
			if (netInfo != null) {

				pl.drive = false;
				pl.dropbox = true;
				playFileTypeDropbox = pl.getDropboxPlayFile();
				songyDropbox = pl.getDropboxList();

				if(playFileTypeDropbox != null && songyDropbox != null){
					int size = songyDropbox.size();
					if (size == 0) {
						Toast.makeText(getActivity(), "List is empty", Toast.LENGTH_SHORT).show();
						return;
					}

					playFileTypeDropbox = ProcessPlayRequests.nextRequestDropbox(
							playFileTypeDropbox, songyDropbox);

					if (playFileTypeDropbox != null) {
						

						// The Dropbox entry's file name inside cloudcache; if that file is absent,
						// BackgroundWork(1) fetches a media link and starts the download.
						playFileType = new File(
								musicCache.getAbsolutePath() + "/" + playFileTypeDropbox.fileName());

						if (songyDropbox.indexOf(playFileTypeDropbox) == 0) {

							if (playBackOption.contentEquals("3")) {
								Toast.makeText(getActivity(), "List finished",
										Toast.LENGTH_SHORT).show();
								if (mService != null) {

									mService.pausePlayer();
								}

							} else {

								if (!playFileType.exists()) {
									new BackgroundWork(1).execute();

								} else {
									pl.current = playFileType;
									pl.currentCacheFile = true;
									pl.currentDropbox = playFileTypeDropbox;

									if (mService != null) {

										mService.processPlayNowRequest();

									}

								}

							}

						} else {

							if (!playFileType.exists()) {
								new BackgroundWork(1).execute();

							} else {
								pl.current = playFileType;
								pl.currentCacheFile = true;
								pl.currentDropbox = playFileTypeDropbox;

								if (mService != null) {

									mService.processPlayNowRequest();

								}

							}

						}

					}
					
				}
			
			} else {
				Toast.makeText(getActivity(), "No internet connection", Toast.LENGTH_SHORT).show();
			}

		} else if (pl.getDrive()) {

			netInfo = conMng.getActiveNetworkInfo();
			if (netInfo != null) {
				// Network connection available
				pl.drive = true;
				pl.dropbox = false;
				playFileTypeDrive = pl.getDrivePlayFile();
				songyDrive = pl.getDriveList();
				if(playFileTypeDrive != null && songyDrive != null){
					int size = songyDrive.size();
					if (size == 0) {
						Toast.makeText(getActivity(), "List is empty", Toast.LENGTH_SHORT).show();
						return;
					}

					playFileTypeDrive = ProcessPlayRequests.nextRequestDrive(
							playFileTypeDrive, songyDrive);

					if (playFileTypeDrive != null) {
						
						playFileType = new File(musicCache.getAbsolutePath()+"/"+playFileTypeDrive.getTitle());

						if (songyDrive.indexOf(playFileTypeDrive) == 0) {

							if (playBackOption.contentEquals("3")) {
								Toast.makeText(getActivity(), "List finished",
										Toast.LENGTH_SHORT).show();
								if (mService != null) {

									mService.pausePlayer();
								}

							} else {

								if (!playFileType.exists()) {
									new BackgroundWork(2).execute();

								} else {
									pl.current = playFileType;
									pl.currentCacheFile = true;
									pl.currentDrive = playFileTypeDrive;

									if (mService != null) {

										mService.processPlayNowRequest();

									}

								}

							}

						} else {

							if (!playFileType.exists()) {
								new BackgroundWork(2).execute();

							} else {
								pl.current = playFileType;
								pl.currentCacheFile = true;
								pl.currentDrive = playFileTypeDrive;

								if (mService != null) {

									mService.processPlayNowRequest();

								}

							}

						}

					}
					
				}
				
			} else {
				Toast.makeText(getActivity(), "No internet connection", Toast.LENGTH_SHORT).show();
			}

		}

	}

	/**
	 * Prepares a cloud track that is not yet cached; type 1 is Dropbox and type 2 is Google Drive.
	 * onPreExecute runs on the UI thread and records the entry, and doInBackground fetches the
	 * Dropbox media link off the UI thread. onPostExecute, back on the UI thread, starts
	 * DownloaderService with the matching action. Only the Dropbox case then calls
	 * processPlayNowRequest, with currentCacheFile false.
	 */
	private class BackgroundWork extends AsyncTask<String, Void, ArrayList<String>> {
		
		private int type;
		int copy_rtn = 0;

		private BackgroundWork(int type) {
			super();
			this.type = type;
			
		}
		
		@Override
		protected void onPreExecute() {
			switch (type) {
			case 1:
				// The Dropbox API object is built once and reused by later tasks.
				AndroidAuthSession session = dropbox.buildSession();
				if (mDBApi == null)
					mDBApi = new DropboxAPI<AndroidAuthSession>(session);
				pl.currentDropbox = playFileTypeDropbox;
				break;
			case 2:
				pl.currentDrive = playFileTypeDrive;
				break;
				

			}
		}
		
		 @Override
		 protected ArrayList<String> doInBackground(String... params) {
		
		 switch (type) {
		 case 1:	
			 try {
				DropboxAPI.DropboxLink mediaLink = mDBApi.media(playFileTypeDropbox.path,false);
				pl.dropboxMediaLink = mediaLink;
			} catch (DropboxException e) {
				e.printStackTrace();
				// no link, so the last track's is not streamed in this one's place
				pl.dropboxMediaLink = null;
			}
			 break;
			
			 }
		
			// The result is not read; onPostExecute ignores its argument.
			return null;
		
		 }
		
			@Override
			protected void onPostExecute(ArrayList<String> file) {
	
			 switch(type) {
			 case 1:
				 pl.currentCacheFile = false;
				 pl.current = playFileType;

				Intent download = new Intent(getActivity(), DownloaderService.class);
				download.setAction("com.lantetro.player.action.download_dropbox");
				getActivity().startService(download);

				if (mService != null) {

					mService.processPlayNowRequest();

				}
				break;

			case 2:
				 pl.current = playFileType;
				 
				Intent driveDownload = new Intent(getActivity(), DownloaderService.class);
				driveDownload.setAction("com.lantetro.player.action.download_drive");
				getActivity().startService(driveDownload);
			
			 break;
			 }
			  
			 }
			
			 
		}

	/**
	 * Works like playNextSong, but steps back through previousRequest and its cloud forms, with no
	 * end-of-list handling.
	 */
	@Override
	public void playPreviousSong() {
		playFileType = pl.playFile();
		if (((!pl.getDropbox() && !playFileType.getAbsolutePath().startsWith(musicCache.getAbsolutePath())) || (!pl.getDrive() && !playFileType.getAbsolutePath().startsWith(musicCache.getAbsolutePath())))) {
			songy = pl.getList();
			pl.drive = false;
			pl.dropbox = false;
			if(playFileType != null && songy != null){
				int size = songy.size();
				if (size == 0) {
					Toast.makeText(getActivity(), "List is empty", Toast.LENGTH_SHORT).show();
					return;
				}

				playFileType = ProcessPlayRequests.previousRequest(playFileType,songy);
				if (playFileType != null) {

					getMusicSelection();
					pl.current = playFileType;
					
					if (mService != null) {

						mService.processPlayNowRequest();

					}

				}
				
				
			}
			

		} else if (pl.getDropbox()) {
			netInfo = conMng.getActiveNetworkInfo();
			if (netInfo != null) {
				// Network connection available
				pl.drive = false;
				pl.dropbox = true;
				playFileTypeDropbox = pl.getDropboxPlayFile();
				songyDropbox = pl.getDropboxList();

				if(playFileTypeDropbox != null && songyDropbox != null){
					int size = songyDropbox.size();
					if (size == 0) {
						Toast.makeText(getActivity(), "List is empty", Toast.LENGTH_SHORT).show();
						return;
					}

					playFileTypeDropbox = ProcessPlayRequests.previousRequestDropbox(playFileTypeDropbox, songyDropbox);
					if (playFileTypeDropbox != null) {

						playFileType = new File(musicCache.getAbsolutePath() + "/"+ playFileTypeDropbox.fileName());

						if (!playFileType.exists()) {
							new BackgroundWork(1).execute();

						} else {
							pl.current = playFileType;
							pl.currentCacheFile = true;
							pl.currentDropbox = playFileTypeDropbox;

							if (mService != null) {

								mService.processPlayNowRequest();

							}

						}

					}
					
				}

			
			} else {
				Toast.makeText(getActivity(), "No internet connection", Toast.LENGTH_SHORT).show();
			}
			

		} else if (pl.getDrive()) {
			netInfo = conMng.getActiveNetworkInfo();
			if (netInfo != null) {
				// Network connection available
				pl.drive = true;
				pl.dropbox = false;
				playFileTypeDrive = pl.getDrivePlayFile();
				songyDrive = pl.getDriveList();
				if(playFileTypeDrive != null && songyDrive != null){
					int size = songyDrive.size();
					if (size == 0) {
						Toast.makeText(getActivity(), "List is empty", Toast.LENGTH_SHORT).show();
						return;
					}

					playFileTypeDrive = ProcessPlayRequests.previousRequestDrive(playFileTypeDrive, songyDrive);
					if (playFileTypeDrive != null) {

						playFileType = new File(musicCache.getAbsolutePath() + "/"	+ playFileTypeDrive.getTitle());

						if (!playFileType.exists()) {
							new BackgroundWork(2).execute();

						} else {
							pl.current = playFileType;
							pl.currentCacheFile = true;
							pl.currentDrive = playFileTypeDrive;

							if (mService != null) {

								mService.processPlayNowRequest();

							}

						}

					}
					
				}
				

			
			} else {
				Toast.makeText(getActivity(), "No internet connection", Toast.LENGTH_SHORT).show();
			}
			
		}

	}

	/**
	 * Picks a random queue entry other than the current file (a queue of one plays it again) and
	 * records it in shuffleSongs so backShuffleSongs can step back.
	 */
	@Override
	public void shuffleSongs() {

		playFileType = pl.playFile();

		if (((!pl.getDropbox() && !playFileType.getAbsolutePath().startsWith(musicCache.getAbsolutePath())) || (!pl.getDrive() && !playFileType.getAbsolutePath().startsWith(musicCache.getAbsolutePath())))) {

			songy = pl.getList();
			pl.drive = false;
			pl.dropbox = false;

			if(songy != null){
				int size = songy.size();
				if (size == 0) {
					Toast.makeText(getActivity(), "List is empty", Toast.LENGTH_SHORT).show();
					return;
				}

				// The size > 1 guard ends the redraw loop when the queue holds only one song. File
				// equality compares paths, so the current file is skipped even when it is held in
				// a different File object.
				Random generator = new Random();
				int randomNum = generator.nextInt(size);

				File randomSong = new File(songy.get(randomNum).toString());
				while (randomSong.equals(playFileType) && size > 1) {
					randomNum = generator.nextInt(size);
					randomSong = new File(songy.get(randomNum).toString());
				}

				playFileType = randomSong;

				if (playFileType == null) {
					playFileType = new File(songy.get(0).toString());
				}
				shuffleSongs.add(playFileType);
				if (playFileType != null) {
					getMusicSelection();
					pl.current = playFileType;

					if (mService != null) {

						mService.processPlayNowRequest();

					}

				}
				
				
			}
			

		} else if (pl.getDropbox()) {
			netInfo = conMng.getActiveNetworkInfo();
			if (netInfo != null) {
				// Network connection available
				pl.drive = false;
				pl.dropbox = true;
				playFileTypeDropbox = pl.getDropboxPlayFile();
				songyDropbox = pl.getDropboxList();
				if(songyDropbox != null){
					int size = songyDropbox.size();

					if (size == 0) {
						Toast.makeText(getActivity(), "List is empty", Toast.LENGTH_SHORT).show();
						return;
					}

					Random generator = new Random();
					int randomNum = generator.nextInt(size);

					DropboxAPI.Entry randomSong = songyDropbox.get(randomNum);
					// Cloud entries are told apart by file name, so two entries with the same name
					// count as the same song.
					while (randomSong.fileName().equals(playFileTypeDropbox.fileName()) && size > 1) {
						randomNum = generator.nextInt(size);
						randomSong = songyDropbox.get(randomNum);
					}

					playFileTypeDropbox = randomSong;

					if (playFileTypeDropbox == null) {
						playFileTypeDropbox = songyDropbox.get(0);
					}

					if (playFileTypeDropbox != null) {

						playFileType = new File(musicCache.getAbsolutePath() + "/"+ playFileTypeDropbox.fileName());

						if (!playFileType.exists()) {
							new BackgroundWork(1).execute();

						} else {
							pl.current = playFileType;
							pl.currentDropbox = playFileTypeDropbox;
							pl.currentCacheFile = true;

							if (mService != null) {

								mService.processPlayNowRequest();

							}

						}

					}
					
				}
			
			} else {
				Toast.makeText(getActivity(), "No internet connection", Toast.LENGTH_SHORT).show();
			}
			
		} else if (pl.getDrive()) {
			netInfo = conMng.getActiveNetworkInfo();
			if (netInfo != null) {
				// Network connection available
				pl.drive = true;
				pl.dropbox = false;
				playFileTypeDrive = pl.getDrivePlayFile();
				songyDrive = pl.getDriveList();
				if(songyDrive != null){
					int size = songyDrive.size();

					if (size == 0) {
						Toast.makeText(getActivity(), "List is empty", Toast.LENGTH_SHORT).show();
						return;
					}

					Random generator = new Random();
					int randomNum = generator.nextInt(size);

					com.google.api.services.drive.model.File randomSong = songyDrive.get(randomNum);
					// Drive entries are compared by title.
					while (randomSong.getTitle().equals(playFileTypeDrive.getTitle()) && size > 1) {
						randomNum = generator.nextInt(size);
						randomSong = songyDrive.get(randomNum);
					}

					playFileTypeDrive = randomSong;

					if (playFileTypeDrive == null) {
						playFileTypeDrive = songyDrive.get(0);
					}

					if (playFileTypeDrive != null) {

						playFileType = new File(musicCache.getAbsolutePath() + "/"	+ playFileTypeDrive.getTitle());

						if (!playFileType.exists()) {
							new BackgroundWork(2).execute();

						} else {
							pl.current = playFileType;
							pl.currentDrive = playFileTypeDrive;
							pl.currentCacheFile = true;

							if (mService != null) {

								mService.processPlayNowRequest();

							}

						}

					}
					
				}
				

			} else {
				Toast.makeText(getActivity(), "No internet connection", Toast.LENGTH_SHORT).show();
			}
			
		}

	}

	/**
	 * Works for local files only. Removes the current file from the shuffle history and plays the
	 * newest entry left: with history A, B, C and C playing, B plays and the history becomes A, B.
	 * With the history empty, the current file plays again. Cloud playback matches no branch and
	 * does nothing.
	 */
	@Override
	public void backShuffleSongs() {
		playFileType = pl.playFile();
		if (((!pl.getDropbox() && !playFileType.getAbsolutePath().startsWith(musicCache.getAbsolutePath())) || (!pl.getDrive() && !playFileType.getAbsolutePath().startsWith(musicCache.getAbsolutePath())))) {
			songy = pl.getList();
			pl.drive = false;
			pl.dropbox = false;

			if (playFileType != null) {

				shuffleSongs.remove(playFileType);
				int size = shuffleSongs.size();

				if (size != 0) {
					playFileType = shuffleSongs.get(size - 1);
					if (playFileType != null) {
						getMusicSelection();
						pl.current = playFileType;

						if (mService != null) {

							mService.processPlayNowRequest();

						}

					}

				} else {
					if (playFileType != null) {
						getMusicSelection();
						pl.current = playFileType;

						if (mService != null) {

							mService.processPlayNowRequest();

						}

					}
				}

			}

		}

	}

	/**
	 * Replays the current file. For a cloud entry, pl.currentDropbox or pl.currentDrive is set;
	 * when the cached copy exists, pl.current points to it with currentCacheFile true. When the
	 * copy does not exist, only currentCacheFile is cleared and pl.current keeps its old value
	 * before the service is asked to play.
	 */
	@Override
	public void repeatSong() {
		playFileType = pl.playFile();
		if (((!pl.getDropbox() && !playFileType.getAbsolutePath().startsWith(musicCache.getAbsolutePath())) || (!pl.getDrive() && !playFileType.getAbsolutePath().startsWith(musicCache.getAbsolutePath())))) {
			
			if (playFileType != null) {

				pl.current = playFileType;
				pl.dropbox = false;
				pl.drive = false;

				if (mService != null) {

					mService.processPlayNowRequest();

				}

			}
			
		} else if (pl.getDropbox()) {
			// dropbox
			pl.dropbox = true;
			pl.drive = false;
			playFileTypeDropbox = pl.getDropboxPlayFile();
			if (playFileTypeDropbox != null) {

				playFileType = new File(musicCache.getAbsolutePath() + "/"+ playFileTypeDropbox.fileName());

				if (!playFileType.exists()) {

					pl.currentCacheFile = false;

				} else {
					pl.current = playFileType;
					pl.currentCacheFile = true;

				}
				pl.currentDropbox = playFileTypeDropbox;
				
				if (mService != null) {
				
					mService.processPlayNowRequest();
				
				}

			}

		} else if (pl.getDrive()) {
			// drive
			pl.dropbox = false;
			pl.drive = true;
			playFileTypeDrive = pl.getDrivePlayFile();
			if (playFileTypeDrive != null) {

				playFileType = new File(musicCache.getAbsolutePath() + "/"	+ playFileTypeDrive.getTitle());

				if (!playFileType.exists()) {

					pl.currentCacheFile = false;

				} else {
					pl.current = playFileType;
					pl.currentCacheFile = true;

				}
				pl.currentDrive = playFileTypeDrive;
				
				if (mService != null) {
				
					mService.processPlayNowRequest();
				
				}

			}

		} 

	}

}
