/*
 * A tab that lets the user link Dropbox and Google Drive accounts, browse their folders, and play,
 * download, rename, delete or bookmark what it lists. Linked accounts live in the "cloud"
 * preferences and bookmarks in bookmarkCloud.txt as name/id line pairs, and setCloudList merges
 * both into the top-level list. The text of myPath picks the mode: empty means the top-level list,
 * a "Dropbox" prefix means a Dropbox folder, and a "Drive" prefix means a Drive folder. Clicks,
 * the context menu, back handling and saving all branch on that prefix. Every network call runs in
 * a BackgroundWork task selected by an int type, which passes its results to the UI thread through
 * fields of this fragment. A chosen track goes to the shared PlayList and then to MusicService.
 */
package com.lantetro.playerfree;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lantetro.playerfree.adapters.CustomListViewAdapter;
import com.lantetro.playerfree.adapters.RowItem;
import com.lantetro.playerfree.logic.CheckFullVersion;
import com.lantetro.playerfree.logic.DirectoryChooserDialog;
import com.lantetro.playerfree.logic.DriveUtil;
import com.lantetro.playerfree.logic.DropboxUtil;
import com.lantetro.playerfree.logic.FileType;
import com.lantetro.playerfree.logic.GetSdcardPath;
import com.lantetro.playerfree.logic.GetTrackName;
import com.lantetro.playerfree.logic.PreferenceProfile;
import com.lantetro.playerfree.logic.Song;
import com.lantetro.playerfree.service.DownloaderService;
import com.lantetro.playerfree.service.MusicService;
import com.lantetro.playerfree.service.PlayList;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentList;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Acts as the list's item-click listener, the buttons' click listener and MusicService's progress
 * client, whose two callbacks are empty at the end of the class.
 */
public class TabCloudActivity extends Fragment implements AdapterView.OnItemClickListener,
		View.OnClickListener, MusicService.ProgressClient {
	
	/**
	 * REQUEST_ACCOUNT_PICKER and REQUEST_AUTHORIZATION are read only in onActivityResult. The
	 * MENU_ ids are read only in onContextItemSelected, and the other ints select a BackgroundWork
	 * action. Each group has its own switch, so one group may reuse another group's numbers, but
	 * the BackgroundWork types must stay distinct from each other.
	 */
	static final int REQUEST_ACCOUNT_PICKER = 1;
	static final int REQUEST_AUTHORIZATION = 2;
	private static final int REQUEST_CODE_RESOLUTION = 3;
	private static final int RETRIEVE_DROPBOX_FILES = 5;
	private static final int RETRIEVE_DROPBOX_URL = 4;
	private static final int DELETE_DROPBOX = 1;
	private static final int DOWNLOAD_DROPBOX = 2;
	private static final int RENAME_DROPBOX = 3;
	private static final int DELETE_DRIVE = 17;
	private static final int DOWNLOAD_DRIVE = 18;
	private static final int RENAME_DRIVE = 19;
	private static final int MENU_BOOKMARK = 5;
	private static final int MENU_DELETE = 2;
	private static final int MENU_RENAME = 4;
	private static final int MENU_DOWNLOAD = 3;
	private static final int RETRIEVE_DRIVE_URL = 20;
	private static final int DRIVE_GET_FILES = 16;
	private static final int LOADER = 0;
	private static final int REQUEST_CODE_CAPTURE_IMAGE = 1;
	private static final String APP_KEY = "YOUR_DROPBOX_APP_KEY";
	private static final String APP_SECRET = "YOUR_DROPBOX_APP_SECRET";
	private static String TAG = "playerAcme";
	private final static Session.AccessType ACCESS_TYPE = Session.AccessType.DROPBOX;
	/**
	 * Set when any BackgroundWork enters doInBackground and cleared in its onPostExecute. Because
	 * it is static, all instances share this one flag.
	 */
	static boolean asyncTask = false;
	private int theme;
	private SharedPreferences preferences;
	private int position;
	private List<RowItem> RowItemsCloud;
	private FloatingActionButton go;
	private Intent intentMusic;
	private ListView listView;
	private CustomListViewAdapter adapter;
	private TextView myPath;
	private Bitmap mBitmapToSave;
	private NetworkInfo netInfo;
	File bookmarkFile;
	boolean screen;
	private int mp3Position;
	File dir;
	String user;
	private DropboxAPI.Entry clickEntryFile;
	private DropboxAPI<AndroidAuthSession> mDBApi;
	boolean portrait;
	private InputMethodManager imm;
	private TextView fileCount;
	private ConnectivityManager conMng;
	private View view;
	private Drawable dropboxIcon;
	private RowItem item;
	private Drawable driveIcon;
	private GoogleAccountCredential credential;
	private Drive service;
	DriveUtil drive;
	DropboxUtil dropbox;
	private String q;
	protected PowerManager.WakeLock mWakeLock;
	String currentDirectoryDrive;
	private File cacheFile;
	private Drawable musicImage;
	private FileType type;
	private List<Song> data;
	FileType fileType;
	private FloatingActionButton add;
	private String sdcard = Environment.getExternalStorageDirectory().getPath();
	String downloadDir = "";
	String m_chosenDir = "";
	String password = "";

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}

	/**
	 * Builds the tab. musicCache and bookmarkFile must be set before initialize(), because
	 * initialize can reach setCloudList, which reads bookmarkFile, and later tasks write into
	 * musicCache. initialize also looks up myPath, fileCount, add and go, which the theme code
	 * below uses.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		preferences = PreferenceManager
				.getDefaultSharedPreferences(getActivity().getBaseContext());
		theme = PreferenceProfile.getInstance(getActivity()).getTheme();
		view = inflater.inflate(R.layout.tab_cloud, container, false);
		musicCache = new File(GetSdcardPath.getInstance(getActivity())
				.getDataPath().getAbsolutePath()
				+ "/cloudcache");
		if (!musicCache.exists())
			musicCache.mkdirs();
		dir = GetSdcardPath.getInstance(getActivity()).getDataPath();
		bookmarkFile = new File(dir, "bookmarkCloud.txt");
		// An empty .nomedia file in the cache folder is the Android convention that keeps media
		// scanners from indexing the cached tracks.
		File f = new File(musicCache.getAbsolutePath() + "/.nomedia");
		if (!f.exists())
			try {
				f.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		initialize();
		// Black text is used for every theme except black, presumably so the path and count stay
		// readable on lighter backgrounds.
		if (theme != FolderPlayerActivity.COLOR_SCHEME_BLACK) {
			myPath.setTextColor(Color.BLACK);
			fileCount.setTextColor(Color.BLACK);

		}
		// The grey theme always recolours the two buttons. The other themes do so only when the
		// full version is installed; otherwise the buttons keep their layout colours.
		if (theme == FolderPlayerActivity.COLOR_SCHEME_GREY) {
			add.setColorNormalResId(R.color.grey_700);
			add.setColorPressedResId(R.color.grey_600);
			add.setIcon(R.drawable.add);
			go.setColorNormalResId(R.color.grey_700);
			go.setColorPressedResId(R.color.grey_600);
			go.setIcon(R.drawable.go);
		} else if (theme == FolderPlayerActivity.COLOR_SCHEME_BLUE) {
			if (CheckFullVersion.getInstance(getActivity()).isFullInstalled()) {
				add.setColorNormalResId(R.color.light_blue_800);
				add.setColorPressedResId(R.color.light_blue_700);
				add.setIcon(R.drawable.add);
				go.setColorNormalResId(R.color.light_blue_800);
				go.setColorPressedResId(R.color.light_blue_700);
				go.setIcon(R.drawable.go);
			}
		} else if (theme == FolderPlayerActivity.COLOR_SCHEME_GREEN) {
			if (CheckFullVersion.getInstance(getActivity()).isFullInstalled()) {
				add.setColorNormalResId(R.color.light_green_800);
				add.setColorPressedResId(R.color.light_green_700);
				add.setIcon(R.drawable.add);
				go.setColorNormalResId(R.color.light_green_800);
				go.setColorPressedResId(R.color.light_green_700);
				go.setIcon(R.drawable.go);
			}
		} else if (theme == FolderPlayerActivity.COLOR_SCHEME_WHITE) {
			if (CheckFullVersion.getInstance(getActivity()).isFullInstalled()) {
				add.setColorNormalResId(R.color.grey_700);
				add.setColorPressedResId(R.color.grey_600);
				add.setIcon(R.drawable.add);
				go.setColorNormalResId(R.color.grey_700);
				go.setColorPressedResId(R.color.grey_600);
				go.setIcon(R.drawable.go);
			}
		} else if (theme == FolderPlayerActivity.COLOR_SCHEME_RED) {
			if (CheckFullVersion.getInstance(getActivity()).isFullInstalled()) {
				add.setColorNormalResId(R.color.red_700);
				add.setColorPressedResId(R.color.red_600);
				add.setIcon(R.drawable.add);
				go.setColorNormalResId(R.color.red_700);
				go.setColorPressedResId(R.color.red_600);
				go.setIcon(R.drawable.go);
			}
		}
	
		showCloudHelpDialog();

		return view;
	}

	/**
	 * Shows the cloud help dialog only once. The "isFull" key in the "full" store defaults to
	 * true, so the dialog appears while the key is missing, and then the key is stored as false.
	 */
	private void showCloudHelpDialog() {

		final SharedPreferences settings = getActivity()
				.getSharedPreferences("full", Context.MODE_PRIVATE);
		final boolean firstRun = settings.getBoolean("isFull", true);
		if (firstRun) {

			AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
					.setIcon(R.drawable.ic_launcher)
					.setTitle(R.string.cloud)
					.setMessage(R.string.cloudMessage)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).show();
			// The message view exists only after show(), so the text size can be set only after
			// the dialog is on screen.
			TextView textView = (TextView) alertDialog
					.findViewById(android.R.id.message);
			textView.setTextSize(14);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("isFull", false);
			editor.commit();

		}
	}

	private boolean bookmarkDrive;
	private String bookmarkDriveID;
	private Drawable folderIcon;
	ParentList parents = null;
	private com.google.api.services.drive.model.File drivePlayFile;
	private DropboxAPI.Entry dropboxPlayFile;
	private ArrayList<com.google.api.services.drive.model.File> songyDrive = new ArrayList<com.google.api.services.drive.model.File>();
	private com.google.api.services.drive.model.File fileOnClick;
	String newName;
	private ArrayList<String> bookmarkLines = new ArrayList<String>();
	private ArrayList<String> mContextCloud = new ArrayList<String>();
	private ArrayList<String> mContextCloudDesc = new ArrayList<String>();
	boolean highlightMp3 = false;

	/**
	 * Runs on each resume, so changes made in the settings screen take effect when the user comes
	 * back. It applies the orientation lock, the keep-screen-on wake lock and the list mode.
	 */
	private void getPrefs() {
		portrait = preferences.getBoolean("checkboxPortrait", false);
		if (portrait)
			getActivity().setRequestedOrientation(
					ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else
			getActivity().setRequestedOrientation(
					ActivityInfo.SCREEN_ORIENTATION_USER);

		screen = preferences.getBoolean("screenCheck", false);
		// The lock of an earlier resume is released first, so only the one taken now is held.
		if (mWakeLock != null && mWakeLock.isHeld())
			mWakeLock.release();
		if (screen) {
			mWakeLock = ((PowerManager) getActivity().getSystemService(
					Context.POWER_SERVICE)).newWakeLock(
					PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");
			mWakeLock.acquire();
			Log.d(TAG, "WakeLock and screen on");
		}

		// Values "1", "2" and "3" pick the row layout; setDropboxList and getGoogleList read the
		// same key again for each entry.
		simpleList = preferences.getString("listMode", "2");

	}

	/**
	 * Builds the long-press menu for the current mode. In a folder listing, position indexes
	 * pathDropbox or pathDrive, which are filled in row order. In the top-level list, position
	 * indexes mContextCloud. Folders get bookmark, rename and delete; tracks get download, rename
	 * and delete.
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
		// Set the context menu's header from the selected item
		position = info.position;
		if (myPath.getText().toString().startsWith("Dropbox")) {
			DropboxAPI.Entry entry = pathDropbox.get(position);
			if (entry.isDir) {
				menu.setHeaderTitle(entry.fileName());
				menu.setHeaderIcon(folderIcon);

				menu.add(0, MENU_BOOKMARK, 0, R.string.bookmark);
				menu.add(0, MENU_RENAME, 0, R.string.rename);
				menu.add(0, MENU_DELETE, 0, R.string.delete);
			} else {
				menu.setHeaderTitle(entry.fileName());
				menu.setHeaderIcon(musicImage);
				menu.add(0, MENU_DOWNLOAD, 0, R.string.download);
				menu.add(0, MENU_RENAME, 0, R.string.rename);
				menu.add(0, MENU_DELETE, 0, R.string.delete);
			}
		} else if (myPath.getText().toString().startsWith("Drive")) {
			com.google.api.services.drive.model.File file = pathDrive
					.get(position);
			if ((file.getMimeType())
					.equals("application/vnd.google-apps.folder")) {
				menu.setHeaderTitle(file.getTitle());
				menu.setHeaderIcon(folderIcon);
				menu.add(0, MENU_BOOKMARK, 0, R.string.bookmark);
				menu.add(0, MENU_RENAME, 0, R.string.rename);
				menu.add(0, MENU_DELETE, 0, R.string.delete);
			} else {
				menu.setHeaderTitle(file.getTitle());
				menu.setHeaderIcon(musicImage);
				menu.add(0, MENU_DOWNLOAD, 0, R.string.download);
				menu.add(0, MENU_RENAME, 0, R.string.rename);
				menu.add(0, MENU_DELETE, 0, R.string.delete);
			}
		} else {
			// Top-level rows can only be deleted: a bare "Dropbox" or "Drive" row unlinks the
			// account, and any other row is a bookmark.
			String name = mContextCloud.get(position);
			menu.setHeaderTitle(name);
			if (name.startsWith("Dropbox")) {
				menu.setHeaderIcon(dropboxIcon);
			} else if (name.startsWith("Drive")) {
				menu.setHeaderIcon(driveIcon);
			}
			menu.add(0, MENU_DELETE, 0, R.string.delete);
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			tabVisible = true;
		} else {
			tabVisible = false;
		}
	}

	private DropboxAPI.Entry mContextFileDropbox;
	private com.google.api.services.drive.model.File mContextFileDrive;
	boolean tabVisible;

	// This method is invoked when an option in context menu is clicked on
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Handles a long-press menu choice while this tab is visible; otherwise it defers to
		// super. The entry is saved to mContextFileDropbox or mContextFileDrive first, because the
		// dialogs and BackgroundWork read it later, after this method has returned.
		boolean handled = false;
		if (tabVisible) {
			AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item
					.getMenuInfo();
			int position = menuInfo.position;
			if (myPath.getText().toString().startsWith("Dropbox")) {
				mContextFileDropbox = pathDropbox.get(position);
			} else if (myPath.getText().toString().startsWith("Drive")) {
				mContextFileDrive = pathDrive.get(position);
			}
			switch (item.getItemId()) {
			case MENU_DELETE:

				if (myPath.getText().toString().startsWith("Dropbox")) {
					new AlertDialog.Builder(getActivity())
							.setTitle("Delete " + mContextFileDropbox.fileName())
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setNegativeButton(R.string.cancel,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
										}
									})
							.setPositiveButton("OK",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											new BackgroundWork(
													DELETE_DROPBOX)
													.execute();
										}
									}).show();
				} else if (myPath.getText().toString().startsWith("Drive")) {
					new AlertDialog.Builder(getActivity())
							.setTitle(
									"Delete " + mContextFileDrive.getTitle())
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setNegativeButton(R.string.cancel,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface arg0,
												int arg1) {
										}
									})
							.setPositiveButton(
									"OK",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int id) {
											new BackgroundWork(DELETE_DRIVE)
													.execute();
										}
									}).show();
				} else {
					// name and fileDesc come from the lists parallel to the rows: for a bookmark
					// they are its two stored lines, and for an account they are "Dropbox" or
					// "Drive" and "/".
					final String name = mContextCloud.get(position);
					final String fileDesc = mContextCloudDesc.get(position);
				
					new AlertDialog.Builder(getActivity())
							.setTitle("Delete " + name)
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setNegativeButton(R.string.cancel,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface arg0,
												int arg1) {
										}
									})
							.setPositiveButton(
									"OK",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int id) {
											// An exact "Dropbox" or "Drive" name unlinks that
											// account by removing its two keys. A longer name with
											// that prefix is a bookmark, and deleteFromFile is
											// called once for the name line and once for the id
											// line.
											if (name.equals("Dropbox")) {
												SharedPreferences settings = getActivity()
														.getSharedPreferences(
																"cloud", Context.MODE_PRIVATE);
												SharedPreferences.Editor editor = settings
														.edit();
												editor.remove("Dropbox");
												editor.remove("Dropboxid");
												editor.commit();
											} else if (name.equals("Drive")) {
												SharedPreferences settings = getActivity()
														.getSharedPreferences(
																"cloud", Context.MODE_PRIVATE);
												SharedPreferences.Editor editor = settings
														.edit();
												editor.remove("Drive");
												editor.remove("Driveid");
												editor.commit();
											} else if (name.startsWith("Dropbox")) {
												deleteFromFile(name);
												deleteFromFile(fileDesc);
											} else if (name.startsWith("Drive")) {
												deleteFromFile(name);
												deleteFromFile(fileDesc);
											}
											// Rebuilds the top-level list so that the removed row
											// disappears.
											setCloudList();
										}
									}).show();

				}
				handled = true;
				break;
			
			case MENU_DOWNLOAD:
				if (myPath.getText().toString().startsWith("Dropbox")) {
					// The chooser sets downloadDir before the task starts, because doInBackground
					// builds the local target from it. m_chosenDir is the folder the chooser opens
					// first.
					DirectoryChooserDialog directoryChooserDialog = new DirectoryChooserDialog(
							getActivity(),
							new DirectoryChooserDialog.ChosenDirectoryListener() {
								@Override
								public void onChosenDir(String chosenDir) {
									downloadDir = chosenDir;
									new BackgroundWork(DOWNLOAD_DROPBOX)
											.execute();
								}
							});
					directoryChooserDialog.setNewFolderEnabled(false);
					directoryChooserDialog.chooseDirectory(m_chosenDir);
				} else if (myPath.getText().toString().startsWith("Drive")) {
					DirectoryChooserDialog directoryChooserDialog = new DirectoryChooserDialog(
							getActivity(),
							new DirectoryChooserDialog.ChosenDirectoryListener() {
								@Override
								public void onChosenDir(String chosenDir) {
									downloadDir = chosenDir;
									new BackgroundWork(DOWNLOAD_DRIVE)
											.execute();
								}
							});
					directoryChooserDialog.setNewFolderEnabled(false);
					directoryChooserDialog.chooseDirectory(m_chosenDir);
				}
				handled = true;
				break;
			case MENU_RENAME:
				if (myPath.getText().toString().startsWith("Dropbox")) {
					// Reuses the new-folder dialog layout as a rename box filled with the current
					// name. newName must be set before the task is started, because doInBackground
					// reads it.
					View view = LayoutInflater.from(getActivity()).inflate(
							R.layout.dialog_new_folder, null);
					final EditText et = (EditText) view.findViewById(R.id.foldername);
					et.setText(mContextFileDropbox.fileName());
					new AlertDialog.Builder(getActivity())
							.setTitle(R.string.rename)
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setView(view)
							.setNegativeButton(
									R.string.cancel,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface arg0, int arg1) {
											// The keyboard is toggled when either button closes
											// the dialog.
											imm.toggleSoftInput(
													InputMethodManager.SHOW_FORCED,
													0);
										}

									})
							.setPositiveButton(
									"OK",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											newName = et.getText()
													.toString();
											new BackgroundWork(RENAME_DROPBOX)
													.execute();
											imm.toggleSoftInput(
													InputMethodManager.SHOW_FORCED,
													0);
										}
									}).show();
				} else if (myPath.getText().toString().startsWith("Drive")) {
					View view = LayoutInflater.from(getActivity()).inflate(
							R.layout.dialog_new_folder, null);
					final EditText et = (EditText) view.findViewById(R.id.foldername);
					et.setText(mContextFileDrive.getTitle());
					new AlertDialog.Builder(getActivity())
							.setTitle(R.string.rename)
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setView(view)
							.setNegativeButton(
									R.string.cancel,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface arg0, int arg1) {
											imm.toggleSoftInput(
													InputMethodManager.SHOW_FORCED,
													0);
										}

									})
							.setPositiveButton("OK",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int id) {
											newName = et.getText().toString();
											new BackgroundWork(RENAME_DRIVE).execute();
											imm.toggleSoftInput(
													InputMethodManager.SHOW_FORCED, 0);
										}
									}).show();

				}
				handled = true;
				break;
			case MENU_BOOKMARK:
				if (myPath.getText().toString().startsWith("Dropbox")) {
					// A Dropbox bookmark stores the folder path and a Drive bookmark stores the
					// folder id. The "Dropbox "/"Drive " prefix on the name tells setCloudList and
					// onItemClick which service the bookmark belongs to.
					bookmarkFolder("Dropbox " + mContextFileDropbox.fileName(),
							mContextFileDropbox.path);
				} else if (myPath.getText().toString().startsWith("Drive")) {
					bookmarkFolder("Drive " + mContextFileDrive.getTitle(),
							mContextFileDrive.getId());
				}
				handled = true;
				break;
			default:
				// Any other item id is also reported as handled, so it is not passed on to other
				// fragments.
				handled = true;
				break;
			}
		}
		else{
			handled = super.onContextItemSelected(item);

		}
		return handled;
	}

	private void bookmarkFolder(String name, String id) {
		writeFile(name,id);		
		
	}

	/**
	 * Appends the bookmark as two lines, name then id; for example, "Dropbox Music" followed by
	 * "/Music". setCloudList reads the file back in pairs, so both lines must always be written
	 * together.
	 */
	private void writeFile(String name, String id) {

		PrintWriter pw = null;
		try {
			pw = new PrintWriter(new FileWriter(bookmarkFile, true));
			pw.println(name);
			pw.println(id);
			pw.flush();
			pw.close();
			Toast.makeText(getActivity(),
					R.string.bookmarkadded, Toast.LENGTH_SHORT).show();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			Toast.makeText(getActivity(),
					R.string.filenotfound, Toast.LENGTH_SHORT).show();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Restores the saved playback state, binds the views and listeners, and then either reopens
	 * the last folder or shows the top-level list. A saved path is reopened only if a network is
	 * present and a service type was saved with it. With no network, a toast is shown and the list
	 * stays empty.
	 */
	public void initialize() {
		SharedPreferences settings = getActivity().getSharedPreferences(
				"cloudlastplayed", Context.MODE_PRIVATE);
		typeCloud = settings.getString("cloudlastplayedtype", null);
		if (typeCloud != null) {
			boolean cloud = settings.getBoolean("cloudlastplayed", false);
			if (typeCloud.equals("dropbox")) {
				lastPlayingFile = settings.getString("lastPlayingFile", null);
				// The saved flag says whether that service was the playing source. If it was,
				// startup tells the next listing to rebuild the song list and find lastPlayingFile
				// in it.
				playList.dropbox = cloud;
				if (cloud) {
					startup = true;
					playList.currentCacheFile = true;
				}
			} else if (typeCloud.equals("drive")) {
				lastPlayingFile = settings.getString("lastPlayingFile", null);
				playList.drive = cloud;
				if (cloud) {
					startup = true;
					playList.currentCacheFile = true;
				}

			}
		}
		
		fileType = new FileType();
		// list views
		listView = (ListView) view.findViewById(R.id.lvSongsCloud);
		myPath = (TextView) view.findViewById(R.id.pathSongs);
		fileCount = (TextView) view.findViewById(R.id.fileCountSongs);
		go = (FloatingActionButton) view.findViewById(R.id.bNowPlaying);
		add = (FloatingActionButton) view.findViewById(R.id.bAddCloud);
		
		// menu images
		type = new FileType();
		musicImage = getResources().getDrawable(R.drawable.music);
		dropboxIcon = getResources().getDrawable(R.drawable.dropbox);
		driveIcon = getResources().getDrawable(R.drawable.drive);
		folderIcon = getResources().getDrawable(R.drawable.directory);

		// listeners
		listView.setOnCreateContextMenuListener(this);
		imm = (InputMethodManager) getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		go.setOnClickListener(this);
		add.setOnClickListener(this);

		RowItemsCloud = new ArrayList<RowItem>();
		adapter = new CustomListViewAdapter(getActivity(),
				R.layout.row, RowItemsCloud);

		dropbox = new DropboxUtil(getActivity());
		drive = new DriveUtil(getActivity());

		// NETWORK
		conMng = (ConnectivityManager) getActivity().getSystemService(
				Context.CONNECTIVITY_SERVICE);
		adapter.clear();
		listView.setAdapter(adapter);
		String path = getActivity().getSharedPreferences("cloudLastpath", Context.MODE_PRIVATE)
				.getString("cloudLastpath", null);
		if (path != null) {
			netInfo = conMng.getActiveNetworkInfo();
			if (netInfo != null) {
				if (typeCloud != null) {
					if (typeCloud.equals("dropbox")) {
						storeParentIDsDropbox.clear();
						AndroidAuthSession session = dropbox.buildSession();
						mDBApi = new DropboxAPI<AndroidAuthSession>(
								session);
						added = false;
						dropBoxPath = path;
						// Builds the back stack from the saved path. For "/a/b", "/a/b" is added
						// and then "/a", and the loop stops when the substring becomes empty.
						if (!dropBoxPath.equals("/")) {
							ParentDropbox = dropBoxPath;
						}
						String sub = dropBoxPath;
						while (!sub.equals("")) {
							storeParentIDsDropbox.add(sub);
							sub = sub.substring(0, sub.lastIndexOf("/"));
						}
						new BackgroundWork(RETRIEVE_DROPBOX_FILES)
								.execute();
					} else if (typeCloud.equals("drive")) {
						String account = getActivity()
								.getSharedPreferences("drive", Context.MODE_PRIVATE)
								.getString("drive", "");
						credential = GoogleAccountCredential
								.usingOAuth2(
										getActivity(),
										Arrays.asList(DriveScopes.DRIVE));
						credential.setSelectedAccountName(account);
						// The saved path is a Drive folder id here. bookmarkDrive makes
						// getGoogleList push bookmarkDriveID onto the back stack once the listing
						// arrives.
						service = DriveUtil.getDriveService(credential);
						bookmarkDrive = true;
						bookmarkDriveID = "";
						q = "'" + path + "' in parents and trashed=false";
						new BackgroundWork(DRIVE_GET_FILES).execute();
						// Even though this clear comes after execute(), it still runs before
						// getGoogleList, because onPostExecute runs on the UI thread only after
						// this method returns.
						storeParentIDs.clear();
					}
				}else{
					setCloudList();
				}

			} else {
				Toast.makeText(getActivity(), "No internet connection",
						Toast.LENGTH_SHORT).show();
			}
		
		}else{
			setCloudList();
		}
	}

	public void getDriveParent() {

		// The parent lookup is a blocking network call, so it runs on its own thread and posts the
		// listing back to the UI thread; a failed lookup posts nothing. Only the first parent is
		// used.
		Runnable myRun = new Runnable() {

			@Override
			public void run() {

				Looper.myLooper();
				// A new Thread has no Looper yet, so prepare can run here; it would throw if the
				// thread already had one.
				Looper.prepare();
				try {
					parents = service
							.parents()
							.list(playList.getDrivePlayFile()
									.getId()).execute();
				} catch (IOException e) {
					e.printStackTrace();
					return;
				}
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {

						// Only the first parent's id is used. The listing task opens with
						// highlightMp3 set, so its onPostExecute selects the playing track.
						String parentId = parents.getItems().get(0).getId();
						if (myPath.getText().toString().equals("")) {
							highlightMp3 = true;
							q = "'" + parentId + "' in parents and trashed=false";

							new BackgroundWork(DRIVE_GET_FILES).execute();							
						} else {
							highlightMp3 = true;
							q = "'" + parentId + "' in parents and trashed=false";
							new BackgroundWork(DRIVE_GET_FILES).execute();
						}
					}

				});
			}

		};
		new Thread(myRun).start();

	}

	/**
	 * Points the next Dropbox listing, the shown path and the back stack at the folder parentPath:
	 * "/a/b/" lists "/a/b", shows "Dropbox/a/b" and pushes "/a", then "/a/b".
	 */
	private void followDropboxPathTo(String parentPath) {
		ParentDropbox = parentPath.substring(0, parentPath.length() - 1);
		dropBoxPath = ParentDropbox.equals("") ? "/" : ParentDropbox;
		storeParentIDsDropbox.clear();
		for (String folder = ParentDropbox; !folder.equals(""); folder = folder.substring(0, folder.lastIndexOf("/")))
			storeParentIDsDropbox.add(0, folder);
	}

	/**
	 * Jumps to the folder of the track now playing and highlights it. If that folder is already
	 * listed, only the selection moves. Otherwise the folder is loaded with highlightMp3 set (a
	 * Dropbox folder with its shown path and back stack), and the highlight is applied when the
	 * listing finishes.
	 */
	public void getMusicSelection() {
		// With no network, or with no Dropbox or Drive track loaded as the current source, only a
		// toast is shown.
		netInfo = conMng.getActiveNetworkInfo();
		if (netInfo != null) {
			if (playList.getDropboxPlayFile() != null && playList.getDropbox()) {
				String parentPath = playList.getDropboxPlayFile()
						.parentPath();
				String path = myPath.getText().toString();
				if (path.equals("")){
					highlightMp3 = true;
					followDropboxPathTo(parentPath);
					new BackgroundWork(RETRIEVE_DROPBOX_FILES).execute();
				}
				else {
					// Removes the "Dropbox" label from the shown path; for example, "Dropbox/a/b"
					// becomes "/a/b", which can then be compared with the track's parent path.
					String sub = path.substring("Dropbox".length(), path.length());
					// parentPath ends in "/", which the shown path does not.
					if ((sub + "/").equals(parentPath)) {
						// The folder is already listed, so the playing track's row can be found
						// without a network call; -1 means it is not in this listing, and the
						// highlight is cleared.
						mp3Position = GetTrackName
								.findFileInTheListDropbox(
										pathDropbox,
										playList.getDropboxPlayFile());
						if (mp3Position != -1){
							adapter.clearMusicSelection();
							adapter.setNewMusicSelection(mp3Position, true);
							listView.setSelection(mp3Position);
						}
						else
							adapter.clearMusicSelection();
					}else{
						highlightMp3 = true;
						followDropboxPathTo(parentPath);
						new BackgroundWork(RETRIEVE_DROPBOX_FILES).execute();
					}
				}
			} else if (playList.getDrivePlayFile() != null &&
					playList.getDrive()) {
								
				getDriveParent();
				
			} else {
				Toast.makeText(getActivity(), R.string.nofileloaded,
						Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(getActivity(), "No internet connection",
					Toast.LENGTH_SHORT).show();
		}
			
	}
	
	/**
	 * The add button offers the two services, and the now-playing button jumps to the folder of
	 * the current track.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bAddCloud:
			// Goes back to the top-level list first, so a newly linked account appears there when
			// setCloudList runs again.
			setCloudList();
			final CharSequence[] items = { "DropBox", "Google Drive" };
			AlertDialog.Builder builder = new AlertDialog.Builder(
					getActivity());
			builder.setTitle(R.string.add);
			builder.setItems(items,new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
							int item) {
					if (item == 1) {
						// Drive needs the full version. The account picker's result comes back in
						// onActivityResult under REQUEST_ACCOUNT_PICKER, where the account is
						// saved and the Drive root is listed.
						if (CheckFullVersion.getInstance(getActivity()).isFullInstalled()) {
							netInfo = conMng.getActiveNetworkInfo();
							if (netInfo != null) {
								credential = GoogleAccountCredential
										.usingOAuth2(
												getActivity(),
												Arrays.asList(DriveScopes.DRIVE));
								startActivityForResult(credential
										.newChooseAccountIntent(),
										REQUEST_ACCOUNT_PICKER);
							} else {
								Toast.makeText(
										getActivity(),
										"No internet connection",
										Toast.LENGTH_SHORT)
										.show();
							}
						} else {
							Toast.makeText(
									getActivity(),
									"Please get an unlocker of Acme Folder Player to unlock this feature.",
									Toast.LENGTH_SHORT).show();
						}
					} else if (item == 0) {
						netInfo = conMng.getActiveNetworkInfo();
						if (netInfo != null) {
							// startAuthentication leaves this screen for the Dropbox login. added
							// marks that onResume must finish the handshake when the user comes
							// back.
							AppKeyPair appKeys = new AppKeyPair(APP_KEY,
									APP_SECRET);
							AndroidAuthSession session = new AndroidAuthSession(
									appKeys, ACCESS_TYPE);
							mDBApi = new DropboxAPI<AndroidAuthSession>(
									session);
							added = true;
							mDBApi.getSession()
									.startAuthentication(getActivity());
						} else {
							Toast.makeText(getActivity(),
									"No internet connection",
									Toast.LENGTH_SHORT).show();
						}
					}
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
			break;
		case R.id.bNowPlaying:			
			getMusicSelection();			
			break;
		}
	}


	/**
	 * True only between the start of Dropbox authentication and the next onResume.
	 */
	boolean added = false;
	@Override
	public void onResume() {
		super.onResume();
		getPrefs();
		if (added && mDBApi != null) {
			if (mDBApi.getSession().authenticationSuccessful()) {

				try {
					mDBApi.getSession().finishAuthentication();
					AccessTokenPair tokens = mDBApi.getSession()
							.getAccessTokenPair();
					dropbox.storeKeys(tokens.key, tokens.secret);
					addCloudToSharedPrefs("Dropbox", "/");
					setCloudList();
						
				} catch (IllegalStateException e) {
					Log.i("DbAuthLog",
							"Error authenticating", e);
				}
			}
		}
		added = false;
	}

	/**
	 * Marks an account as linked. For ("Dropbox", "/") it stores Dropbox="Dropbox" and
	 * Dropboxid="/", the two keys setCloudList reads and the delete menu removes.
	 */
	public void addCloudToSharedPrefs(String cloudName, String root) {
		SharedPreferences prefs = getActivity().getSharedPreferences("cloud",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString(cloudName, cloudName);
		edit.putString(cloudName + "id", root);
		edit.commit();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saves which service was playing before the tab can be stopped, so that initialize can
		// restore it.
		saveCloud(getActivity());

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unBindService();
		if (screen) {
			mWakeLock.release();
			Log.d(TAG, "WakeLock and screen off");
		}
	}

	/**
	 * Rewrites the "cloudlastplayed" store from scratch. When the top-level list is showing, only
	 * the clear takes effect, so the next initialize finds no type and restores nothing. The track
	 * name is stored alone and is matched by name later in updateSongList*.
	 */
	public void saveCloud(Context context) {
		SharedPreferences settings1 = context.getSharedPreferences(
				"cloudlastplayed", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor1 = settings1.edit();
		editor1.clear();
		editor1.commit();
		SharedPreferences settings = context.getSharedPreferences(
				"cloudlastplayed", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		if (myPath.getText().toString().startsWith("Dropbox")) {
			editor.putBoolean("cloudlastplayed", playList.getDropbox());
			editor.putString("cloudlastplayedtype", "dropbox");
			if (playList.getDropboxPlayFile() != null) {
				editor.putString("lastPlayingFile", playList
						.getDropboxPlayFile().fileName());
			}
		} else if (myPath.getText().toString().startsWith("Drive")) {
			editor.putBoolean("cloudlastplayed", playList.getDrive());
			editor.putString("cloudlastplayedtype", "drive");
			if (playList.getDrivePlayFile() != null) {
				editor.putString("lastPlayingFile", playList
						.getDrivePlayFile().getTitle());
			}
		}
		editor.commit();
	}

	/**
	 * Stops MusicService as well as unbinding it, so playback ends when this tab is destroyed.
	 */
	public void unBindService() {
		getActivity().unbindService(mConnection);
		getActivity().stopService(intentMusic);
		Log.d(TAG, "unBindService done context =>  serviceConnection => "
				+ mConnection);
	}

	@Override
	public void onStart() {
		super.onStart();
		intentMusic = new Intent(getActivity(), MusicService.class);
		// BIND_AUTO_CREATE starts MusicService if it is not running. The binding is released in
		// onDestroy.
		getActivity().bindService(intentMusic, mConnection, Context.BIND_AUTO_CREATE);
	}

	private MusicService mService = null;
	/**
	 * mService stays null until the bind completes and after a disconnect, so every use of it
	 * checks for null first. On connect, this fragment registers itself as the service's progress
	 * client.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			MusicService.LocalBinder binder = (MusicService.LocalBinder) service;
			mService = binder.getService();
			mService.setServiceClientProgress(TabCloudActivity.this);
		}

		public void onServiceDisconnected(ComponentName className) {
			mService = null;
		}
	};
	String typeCloud;
	private PlayList playList = PlayList.instance;
	String lastPlayingFile;
	boolean bookmarkJump = false;
	boolean startup = false;
	boolean firstTime = true;
	private String simpleList = "2";
	File musicCache;
	/**
	 * Rebuilds the top-level list: linked accounts first, then bookmarks. Each row has matching
	 * entries at the same index in mContextCloud and mContextCloudDesc, which the context menu
	 * reads by position.
	 */
	public void setCloudList() {
		adapter.clear();
		mContextCloud.clear();
		mContextCloudDesc.clear();
		SharedPreferences prefs = getActivity().getSharedPreferences("cloud", Context.MODE_PRIVATE);
		String dropbox = prefs.getString("Dropbox", null);
		String dropboxID = prefs.getString("Dropboxid", null);
		String drive = prefs.getString("Drive", null);
		String driveID = prefs.getString("Driveid", null);
		RowItemsCloud = new ArrayList<RowItem>();
		if (dropbox != null) {
			// The row's detail text is the stored root "/". onItemClick reads it back from the row
			// view to choose between opening the root and opening a bookmark.
			item = new RowItem(dropboxIcon, "Dropbox", dropboxID, "");
			RowItemsCloud.add(item);
			mContextCloud.add("Dropbox");
			mContextCloudDesc.add("/");
		}
		if (drive != null) {
			item = new RowItem(driveIcon, "Drive", driveID, "");
			RowItemsCloud.add(item);
			mContextCloud.add("Drive");
			mContextCloudDesc.add("/");
		}
		if(bookmarkFile.exists()){
			// Bookmark lines are read in pairs. readRaw also stores one trailing null, and the
			// size-1 bound leaves it out. For example, four lines give size 5 and i takes 0 and 2,
			// so two bookmarks are shown.
			readRaw();
			int size = bookmarkLines.size();
			// bookmarks are stored as name/id line pairs
			for (int i = 0; i < size -1; i++) {
				String name = bookmarkLines.get(i).toString();
				String id = bookmarkLines.get(i + 1).toString();
				if (name.startsWith("Drive")) {
					item = new RowItem(driveIcon, name, id, "");
				} else if (name.startsWith("Dropbox")) {
					item = new RowItem(dropboxIcon, name, id, "");
				}
				RowItemsCloud.add(item);
				mContextCloud.add(name);
				mContextCloudDesc.add(id);
				i++;
			}
		}
		// An empty path text puts the tab in top-level mode for every later click, menu or back
		// press.
		myPath.setText("");
		fileCount.setText("");
		adapter = new CustomListViewAdapter(getActivity(), R.layout.row,
				RowItemsCloud);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setFastScrollEnabled(true);
		// Clearing the last path means the next start opens on this list rather than in a folder.
		SharedPreferences settings = getActivity().getSharedPreferences("cloudLastpath", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.clear();
		editor.commit();


	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// In the top-level list, the name and id are taken from the clicked row's text views.
		// Bookmark rows and account rows share the same two prefixes.
		if (myPath.getText().equals("")) {
			TextView rowText = (TextView) v.findViewById(R.id.rowtext);
			TextView detail = (TextView) v.findViewById(R.id.detail);
			String name = rowText.getText().toString();
			String description = detail.getText().toString();
			if (name.equals("Drive") || name.startsWith("Drive")) {
				netInfo = conMng.getActiveNetworkInfo();

				if (netInfo != null) {
					String account = getActivity()
							.getSharedPreferences("drive", Context.MODE_PRIVATE)
							.getString("drive", "");
					credential = GoogleAccountCredential
							.usingOAuth2(
									getActivity(),
									Arrays.asList(DriveScopes.DRIVE));
					credential.setSelectedAccountName(account);
					service = DriveUtil.getDriveService(credential);
					// "/" means the account root, which Drive queries through its 'root' alias.
					// Any other value is a bookmarked folder id, which getGoogleList pushes onto
					// the back stack through bookmarkDrive.
					if (description.equals("/")) {
						q = "'root' in parents and trashed=false";
						saveCloudLastPath("root");
						new BackgroundWork(DRIVE_GET_FILES).execute();
					} else {
						saveCloudLastPath(description);
						bookmarkDrive = true;
						bookmarkDriveID = description;
						q = "'" + description
								+ "' in parents and trashed=false";
						new BackgroundWork(DRIVE_GET_FILES).execute();
					}
					// This clear still takes effect before getGoogleList, for the same reason as
					// in initialize.
					storeParentIDs.clear();
				} else {
					Toast.makeText(getActivity(), "No internet connection",
							Toast.LENGTH_SHORT).show();
				}
			} else if (name.equals("Dropbox") || name.startsWith("Dropbox")) {
				netInfo = conMng.getActiveNetworkInfo();
				if (netInfo != null) {
					storeParentIDsDropbox.clear();

					AndroidAuthSession session = dropbox.buildSession();
					mDBApi = new DropboxAPI<AndroidAuthSession>(
							session);
					added = false;
					// A Dropbox bookmark's id is a folder path. The back stack is built from it as
					// in initialize; for example, "/a/b" gives "/a/b" and then "/a".
					dropBoxPath = description;
					if (!dropBoxPath.equals("/")) {
						ParentDropbox = dropBoxPath;
					}
					
					if (description.equals("/")) {
						saveCloudLastPath("/");
					} else {
						ParentDropbox = dropBoxPath;
						String sub = dropBoxPath;
						while (!sub.equals("")) {
							storeParentIDsDropbox.add(sub);
							sub = sub.substring(0, sub.lastIndexOf("/"));
						}
						saveCloudLastPath(description);
					}
					new BackgroundWork(RETRIEVE_DROPBOX_FILES).execute();
				} else {
					Toast.makeText(getActivity(), "No internet connection",
							Toast.LENGTH_SHORT).show();
				}
			}
		} else if (myPath.getText().toString().startsWith("Dropbox")) {
			netInfo = conMng.getActiveNetworkInfo();
			if (netInfo != null) {
				// pathDropbox is filled in row order, so the position maps straight to the clicked
				// entry. A folder is opened and its path is remembered for the next start. A track
				// is marked as playing and its link is fetched.
				clickEntryFile = pathDropbox.get(position);
				if (clickEntryFile.isDir) {
					saveCloudLastPath(clickEntryFile.path);
					// ParentDropbox is the path shown after "Dropbox", grown one name per level,
					// and dropBoxPath is the full path sent to the API.
					ParentDropbox = ParentDropbox + "/"
							+ clickEntryFile.fileName();
					dropBoxPath = clickEntryFile.path;
					storeParentIDsDropbox.add(dropBoxPath);
					new BackgroundWork(RETRIEVE_DROPBOX_FILES).execute();
				} else {
					mp3Position = position;
					// Rebuilds the song list from the current folder before playback starts, so
					// that the PlayList holds this folder's tracks.
					updateSongListDropbox();
					dropboxPlayFile = clickEntryFile;
					adapter.clearMusicSelection();
					adapter.setNewMusicSelection(position, true);
					new BackgroundWork(RETRIEVE_DROPBOX_URL).execute();
				}
			} else {
				Toast.makeText(getActivity(), "No internet connection",
						Toast.LENGTH_SHORT).show();
			}
		} else if (myPath.getText().toString().startsWith("Drive")) {
			netInfo = conMng.getActiveNetworkInfo();
			if (netInfo != null) {
				// Drive folders are identified by id. ParentDriveID is pushed onto the back stack,
				// while ParentDrive grows by the folder title for display.
				fileOnClick = pathDrive.get(position);
				if ((fileOnClick.getMimeType()).equals("application/vnd.google-apps.folder")) {
					saveCloudLastPath(fileOnClick.getId());
					String folderId = fileOnClick.getId();
					ParentDriveID = fileOnClick.getId();
					storeParentIDs.add(ParentDriveID);
					ParentDrive = ParentDrive + "/" + fileOnClick.getTitle();
					q = "'" + folderId + "' in parents and trashed=false";
					new BackgroundWork(DRIVE_GET_FILES).execute();
				} else {
					mp3Position = position;
					updateSongListDrive();
					drivePlayFile = fileOnClick;
					adapter.clearMusicSelection();
					adapter.setNewMusicSelection(position, true);
					new BackgroundWork(RETRIEVE_DRIVE_URL).execute();					
				}
			} else {
				Toast.makeText(getActivity(), "No internet connection",
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Stores a Dropbox path or a Drive folder id under the same key. initialize relies on the
	 * saved type in "cloudlastplayed" to know which one it is.
	 */
	public void saveCloudLastPath(String path) {
		SharedPreferences settings = getActivity().getSharedPreferences("cloudLastpath", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("cloudLastpath", path);
		editor.commit();		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_ACCOUNT_PICKER:
			if (resultCode == Activity.RESULT_OK && data != null
					&& data.getExtras() != null) {
				String accountName = data
						.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
				if (accountName != null) {
					credential.setSelectedAccountName(accountName);
					service = DriveUtil.getDriveService(credential);
					drive.saveGoogleAccount(getActivity(), accountName);
					addCloudToSharedPrefs("Drive", "/");
					setCloudList();
					q = "'root' in parents and trashed=false";
					new BackgroundWork(DRIVE_GET_FILES).execute();
				}
			}
			break;
		case REQUEST_AUTHORIZATION:
			if (resultCode == Activity.RESULT_OK) {
				q = "'root' in parents and trashed=false";
				new BackgroundWork(DRIVE_GET_FILES).execute();
			} else {

				startActivityForResult(credential.newChooseAccountIntent(),
						REQUEST_ACCOUNT_PICKER);
			}
			break;
		}
		
	}

	/**
	 * Sets the dropbox list files on list view
	 */
	public void setDropboxList() {
		// Builds the rows for the entries fetched by the last RETRIEVE_DROPBOX_FILES. Only folders
		// and files whose type FileType reports as "mp3" are shown, and each shown entry is added
		// to pathDropbox in the same order as its row.
		if (listOfDropboxEntries != null) {
			// An empty or failed listing shows the folder with no rows, and a toast.
			if (listOfDropboxEntries.size() != 0) {
				pathDropbox.clear();
				RowItemsCloud = new ArrayList<RowItem>();
				for (int i = 0; i < listOfDropboxEntries.size(); i++) {
					DropboxAPI.Entry file = listOfDropboxEntries.get(i);
					String viewValues = preferences.getString("listMode", "2");
					if (file.isDir) {
						String title = file.fileName();
						if (viewValues.contentEquals("2")) {
							// The modified string is cut at its last space, which drops the final
							// field. List mode "2" and mode "3" build the same row, and mode "1"
							// shows only the name.
							String modified = file.modified
									.toString().substring(
											0,
											file.modified.toString()
													.lastIndexOf(" "));
							item = new RowItem(folderIcon, title, "<DIR>",
									modified);
							RowItemsCloud.add(item);
						} else if (viewValues.contentEquals("1")) {
							item = new RowItem(folderIcon, title, "", "");
							RowItemsCloud.add(item);
						} else if (viewValues.contentEquals("3")) {
							String modified = file.modified
									.toString().substring(
											0,
											file.modified.toString()
													.lastIndexOf(" "));
							item = new RowItem(folderIcon, title, "<DIR>",
									modified);
							RowItemsCloud.add(item);
						}
						pathDropbox.add(file);
			
					} else if (fileType.getTypeByName(file.fileName())
							.equals("mp3")) {
						String title = file.fileName();
						if (viewValues.contentEquals("2")) {
							String size = file.size;
							String modified = file.modified
									.toString().substring(
											0,
											file.modified.toString()
													.lastIndexOf(" "));
							item = new RowItem(musicImage, title, size,
									modified);
							RowItemsCloud.add(item);
						} else if (viewValues.contentEquals("1")) {
							item = new RowItem(musicImage, title, "", "");
							RowItemsCloud.add(item);
						} else if (viewValues.contentEquals("3")) {
							String size = file.size;
							String modified = file.modified
									.toString().substring(
											0,
											file.modified.toString()
													.lastIndexOf(" "));
							item = new RowItem(musicImage, title, size,
									modified);
							RowItemsCloud.add(item);
						}
						pathDropbox.add(file);
					}
				}
				// At the root ParentDropbox is empty, so the path reads exactly "Dropbox", which
				// myOnKeyDown treats as the step back to the top-level list.
				myPath.setText("Dropbox" + ParentDropbox);
				fileCount.setText((dropbox
						.fileCountDropbox(listOfDropboxEntries))
						+ " files");
				adapter = new CustomListViewAdapter(getActivity(),
						R.layout.row, RowItemsCloud);
				listView.setAdapter(adapter);
				listView.setOnItemClickListener(this);
				listView.setFastScrollEnabled(true);
				if (playList.getDropbox()) {
					if (startup) {
						updateSongListDropbox();
					}
				}
				// startup applies only to the first listing after a restore, so later listings do
				// not search for lastPlayingFile again.
				startup = false;
			} else {
				showToast("Couldn't retrieve data. List is empty");
				// The folder is shown empty, so the path and back stack match what is listed.
				pathDropbox.clear();
				adapter.clear();
				myPath.setText("Dropbox" + ParentDropbox);
				fileCount.setText("0 files");
			}
		}
	}

	/**
	 * Filled by retrieveAllDropboxFiles on the background thread and read on the UI thread by
	 * setDropboxList in onPostExecute.
	 */
	ArrayList<DropboxAPI.Entry> listOfDropboxEntries = new ArrayList<DropboxAPI.Entry>();
	ArrayList<DropboxAPI.Entry> selectedDropboxFiles = new ArrayList<DropboxAPI.Entry>();

	/**
	 * Retrieves all the files in a particular folder or subfolder of a Dropbox
	 * account
	 * 
	 * @param mApi
	 * @param path
	 */
	public void retrieveAllDropboxFiles(DropboxAPI<AndroidAuthSession> mApi,
			String path) {
		// Asks for the folder metadata with its child list, up to 1000 entries, and drops entries
		// marked as deleted. On a DropboxException the list stays empty, so setDropboxList shows
		// the empty-folder toast.
		listOfDropboxEntries.clear();
		try {
			DropboxAPI.Entry existingEntries = mApi.metadata(
					path, 1000, null, true, null);
			for (DropboxAPI.Entry ent : existingEntries.contents) {
				if (!ent.isDeleted) {
					listOfDropboxEntries.add(ent);
				}
			}
		} catch (DropboxException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Updates list with all the songs existing in this path
	 */
	
	private ArrayList<DropboxAPI.Entry> pathDropbox = new ArrayList<DropboxAPI.Entry>();
	/**
	 * Tracks of the current Dropbox folder in listing order. It is the same list object assigned
	 * to playList.songyDropbox, so the clear in updateSongListDropbox empties the playlist's copy
	 * too until the list is refilled.
	 */
	private ArrayList<DropboxAPI.Entry> songyDropbox = new ArrayList<DropboxAPI.Entry>();

	/**
	 * Collects the mp3 entries of the current folder and hands them to the PlayList. On the first
	 * listing after a restore, it also finds the saved track by file name and makes it current.
	 */
	public void updateSongListDropbox() {
		songyDropbox.clear();
		for (int i = 0; i < pathDropbox.size(); i++) {
			DropboxAPI.Entry file = pathDropbox.get(i);
			if (type.getTypeByName(file.fileName()).equals("mp3")) {
				songyDropbox.add(file);
			}
		}
		playList.songyDropbox = songyDropbox;
		if (playList.getDropbox() && startup) {
			for (int i = 0; i < songyDropbox.size(); i++) {
				DropboxAPI.Entry file = songyDropbox.get(i);
				if (lastPlayingFile != null
						&& lastPlayingFile.equals(file.fileName())) {
					dropboxPlayFile = file;
					playList.currentDropbox = dropboxPlayFile;
				}
			}
		}
	}
	/**
	 * Converts a file size from bytes into Bytes, Kilobytes, Megabytes or Gigabytes
	 * 
	 * @param fileSize
	 * @return
	 */
	public String getFileSize(double fileSize) {
		// Picks a unit by powers of 1024 and keeps up to two decimals. For example, 500 gives "500
		// B", 1536 gives "1.5 KB", and 3500000 gives "3.34 MB" (3500000 / 1048576 ≈ 3.338).
		String unit = "";
		double fileS = 0;
		if (fileSize < 1024) {
			unit = "B";
			fileS = fileSize;
		}
		else if (fileSize < 1024 * 1024) {
			unit = "KB";
			fileS = (fileSize / 1024);
		}
		else if (fileSize < 1024 * 1024 * 1024) {
			unit = "MB";
			fileS = (fileSize / 1024) / 1024;
		}
		else {
			unit = "GB";
			fileS = (fileSize / 1024) / 1024 / 1024;
		}
		DecimalFormat df = new DecimalFormat("#.##");
		return df.format(fileS) + " " + unit;
	}

	private void showToast(String msg) {
		Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Remote Folder path
	 */
	private String dropBoxPath = "/";
	/**
	 * ParentDrive is the path of folder titles shown after "Drive", and ParentDropbox is the path
	 * shown after "Dropbox"; both are empty at the root. storeParentIDsDropbox is the Dropbox back
	 * stack of folder paths.
	 */
	private String ParentDrive = "";
	private String ParentDropbox = "";
	private List<String> storeParentIDsDropbox = new ArrayList<String>();
	
	/**
	 * Makes use of the back button/logic
	 */
	public boolean myOnKeyDown() {
		// Steps back one folder and returns true, or returns false in the top-level list so the
		// back press is not handled here. At a service root, it returns to the top-level list.
		// Otherwise the current folder is popped, the previous one (or the root) is listed, and
		// the last segment is cut from the shown path; for example, "/a/b" becomes "/a".
		if (myPath.getText().equals("Dropbox")) {
			setCloudList();
			return true;
		} else if (myPath.getText().toString().startsWith("Dropbox")) {
			storeParentIDsDropbox.remove(dropBoxPath);
			if (storeParentIDsDropbox.size() == 0) {
				dropBoxPath = "/";
			} else {
				dropBoxPath = storeParentIDsDropbox.get(storeParentIDsDropbox
						.size() - 1);
			}
			ParentDropbox = ParentDropbox.substring(0,
					ParentDropbox.lastIndexOf("/"));
			new BackgroundWork(RETRIEVE_DROPBOX_FILES).execute();
			return true;
		} else if (myPath.getText().toString().equals("Drive")) {
			setCloudList();
			return true;
		} else if (myPath.getText().toString().startsWith("Drive")) {
			storeParentIDs.remove(ParentDriveID);
			if (storeParentIDs.size() == 0) {
				ParentDriveID = "root";
			} else {
				ParentDriveID = storeParentIDs.get(storeParentIDs.size() - 1);
			}
			ParentDrive = ParentDrive.substring(0, ParentDrive.lastIndexOf("/"));
			q = "'" + ParentDriveID + "' in parents and trashed=false";
			new BackgroundWork(DRIVE_GET_FILES).execute();
			return true;
		}
		return false;
	}

	/**
	 * Reads the bookmark file line by line into the array
	 */
	private void readRaw() {
		// The do-while adds the null returned at end of file as a last element. Callers must skip
		// that element, as the size-1 bound in setCloudList does.
		bookmarkLines.clear();
		InputStream is = null;
		try {
			is = new FileInputStream(bookmarkFile);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		InputStreamReader isr = new InputStreamReader(is);
		BufferedReader br = new BufferedReader(isr, 8192);
		try {
			String line;
			do {
				line = br.readLine();
				bookmarkLines.add(line);
			} while (line != null);
			isr.close();
			is.close();
			br.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Removes every line equal to the given one from the bookmark file
	 */
	public void deleteFromFile(String line) {
		// Copies every line of the bookmark file except those whose trimmed text equals line into
		// a temporary file, then replaces the bookmark file with it. For example, removing
		// "/Music" drops that id line but leaves "Dropbox Music" in place.
		File tempFile = new File(dir, "myTempFile.txt");
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(bookmarkFile));
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		PrintWriter pw = null;
		try {
			pw = new PrintWriter(new FileWriter(tempFile));
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		String lineToRemove = line;
		try {
			String currentLine;
			while ((currentLine = br.readLine()) != null) {
				if (!currentLine.trim().equals(lineToRemove)) {
					pw.println(currentLine);
					pw.flush();
				}
			}
			pw.close();
			br.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		bookmarkFile.delete();
		tempFile.renameTo(bookmarkFile);
	}

	/**
	 * One AsyncTask class for all network work; the int type picks the branch in each of the three
	 * phases. Inputs such as mContextFileDropbox, newName, downloadDir and q are read from the
	 * fragment, and results come back through fields such as listOfDropboxEntries,
	 * resultDriveFiles and the *_rtn codes (0 for success, -1 for failure).
	 */
	private class BackgroundWork extends
			AsyncTask<String, Void, ArrayList<String>> {
		private int type;
		private ProgressDialog pr_dialog;
		int delete_rtn;
		int copy_rtn;
		int rename_rtn;

		private BackgroundWork(int type) {
			this.type = type;
		}
		@Override
		protected void onPreExecute() {
			Context mContext = getActivity();
			switch (type) {
			case RETRIEVE_DROPBOX_FILES:
				getActivity().setProgressBarIndeterminateVisibility(true);
				break;
			case RETRIEVE_DROPBOX_URL:
				getActivity().setProgressBarIndeterminateVisibility(true);
				break;
			case DELETE_DROPBOX:
				getActivity().setProgressBarIndeterminateVisibility(true);
				break;
			case DOWNLOAD_DROPBOX:
				pr_dialog = ProgressDialog.show(mContext, "Please wait",
						"Downloading...", true, true);
				pr_dialog.setCancelable(false);
				break;
			case RENAME_DROPBOX:
				getActivity().setProgressBarIndeterminateVisibility(true);
				break;
			case RENAME_DRIVE:
				getActivity().setProgressBarIndeterminateVisibility(true);
				break;
			case DELETE_DRIVE:
				getActivity().setProgressBarIndeterminateVisibility(true);
				break;
			case DRIVE_GET_FILES:
				getActivity().setProgressBarIndeterminateVisibility(true);
				break;
			case RETRIEVE_DRIVE_URL:
				if(mService!=null){
					mService.pausePlayer();
				}				
				break;
			case DOWNLOAD_DRIVE:
				pr_dialog = ProgressDialog.show(mContext, "Please wait",
						"Downloading...", true, true);
				break;

			}
		}

		@Override
		protected ArrayList<String> doInBackground(String... params) {
			asyncTask = true;
			switch (type) {
			case RETRIEVE_DRIVE_URL:
				// Only the cache file is chosen here, named by the track's title. onPostExecute
				// starts DownloaderService when that file does not exist yet.
				cacheFile = new File(musicCache.getAbsolutePath()
						+ "/" + drivePlayFile.getTitle());

				break;
			case RETRIEVE_DROPBOX_URL:
				cacheFile = new File(musicCache.getAbsolutePath()
						+ "/" + dropboxPlayFile.fileName());
				// A media link is requested only for tracks that are not cached, and it is stored
				// on the PlayList for the download and playback that follow.
				if (!cacheFile.exists()) {
					try {
						DropboxAPI.DropboxLink dropboxMediaLink = mDBApi.media(
								dropboxPlayFile.path,
								false);
						playList.dropboxMediaLink = dropboxMediaLink;
					} catch (DropboxException e) {
						e.printStackTrace();
						// no link, so the last track's is not streamed in this one's place
						playList.dropboxMediaLink = null;
					}
				}
				break;
			case RETRIEVE_DROPBOX_FILES:
				retrieveAllDropboxFiles(mDBApi, dropBoxPath);
				break;
			case DELETE_DROPBOX:
				if (myPath.getText().toString().startsWith("Dropbox")) {
					if (mContextFileDropbox.isDir) {
						try {
							// A folder is deleted with "/" added to its path, and a file is
							// deleted by its plain path.
							mDBApi.delete(mContextFileDropbox.path + "/");
							delete_rtn = 0;
						} catch (DropboxException e) {
							e.printStackTrace();
							delete_rtn = -1;
						}
					} else {
						try {
							mDBApi.delete(mContextFileDropbox.path);
							delete_rtn = 0;
						} catch (DropboxException e) {
							e.printStackTrace();
							delete_rtn = -1;
						}
					}
				}
				break;
			case DOWNLOAD_DROPBOX:	
				if (myPath.getText().toString().startsWith("Dropbox")) {
					// downloadDir is the folder picked in the directory chooser, and the local
					// file takes the remote name. copy_rtn 0 means success.
					copy_rtn = dropbox.download(mDBApi,
							mContextFileDropbox.path, downloadDir + "/"
									+ mContextFileDropbox.fileName());
				}
				
				
				break;
			case DOWNLOAD_DRIVE:
				if (myPath.getText().toString().startsWith("Drive")) {
					File cp_file = new File(downloadDir,mContextFileDrive.getTitle());
					// A download with no stream, or a target that can't be written, fails too.
					try (InputStream is = DriveUtil.download(service, mContextFileDrive);
							OutputStream os = new FileOutputStream(cp_file)) {
						// DriveUtil.downloadFile reports 0 for success, the same code the result
						// toast checks.
						copy_rtn = DriveUtil.downloadFile(is, os);
					} catch (Exception e) {
						copy_rtn = -1;
					}
				}
				break;
			case RENAME_DROPBOX:
				if (myPath.getText().toString().startsWith("Dropbox")) {
					try {
						// The new name is joined to the listed folder path, so the entry stays in
						// that folder.
						mDBApi.move(mContextFileDropbox.path, dropBoxPath +"/"+newName);
						// 0 reports a successful move; the listing is refreshed afterwards in
						// either case.
						rename_rtn = 0;
					} catch (DropboxException e) {
						e.printStackTrace();
						rename_rtn = -1;
					}

				}
				break;
			case RENAME_DRIVE:
				if (myPath.getText().toString().startsWith("Drive")) {
					// DriveUtil reports its own result code, and onPostExecute treats 0 as
					// success.
					rename_rtn = DriveUtil.renameFileDrive(service, mContextFileDrive.getId(), newName);			
				}
				break;
			case DRIVE_GET_FILES:
				try {
					// retrieveAllFiles catches its own request errors, so this catch runs only if
					// building the request fails. In that case resultDriveFiles keeps the previous
					// listing.
					resultDriveFiles = retrieveAllFiles(service, q);
				} catch (IOException e) {
					e.printStackTrace();
				}
				break;
			case DELETE_DRIVE:
				if (myPath.getText().toString().startsWith("Drive")) {
					delete_rtn = DriveUtil.deleteFileDrive(service, mContextFileDrive.getId());				
				}
				break;
			}
			// Results are passed through fields, so the task's return value is always null.
			return null;
		}

		@Override
		protected void onPostExecute(ArrayList<String> file) {
			asyncTask = false;
			switch (type) {
			case RETRIEVE_DROPBOX_URL:
				// Marks Dropbox as the playing source and publishes the track and its folder's
				// song list. An uncached track is handed to DownloaderService; a cached one plays
				// from disk. Either way, playback is requested if the service is bound.
				playList.dropbox = true;
				playList.drive = false;
				playList.current = cacheFile;
				playList.currentDropbox = dropboxPlayFile;
				playList.songyDropbox = songyDropbox;
				if (!cacheFile.exists()) {
					playList.currentCacheFile = false;
					Intent download = new Intent(getActivity(),
							DownloaderService.class);
					download.setAction("com.lantetro.player.action.download_dropbox");
					getActivity().startService(download);
				} else {
					playList.currentCacheFile = true;
					getActivity().setProgressBarIndeterminateVisibility(
							false);
				}
				if (mService != null) {
					mService.processPlayNowRequest();
				}

				break;
			case RETRIEVE_DROPBOX_FILES:
				setDropboxList();
				// Runs after the rows exist, because the position GetTrackName finds indexes the
				// new pathDropbox and adapter.
				if(highlightMp3){
					mp3Position = GetTrackName
							.findFileInTheListDropbox(
									pathDropbox,
									playList.getDropboxPlayFile());
					if (mp3Position != -1){
						adapter.clearMusicSelection();
						adapter.setNewMusicSelection(mp3Position, true);
						listView.setSelection(mp3Position);
					}
					else
						adapter.clearMusicSelection();
				}
				
				getActivity().setProgressBarIndeterminateVisibility(false);
				break;
			case DELETE_DROPBOX:
				if (delete_rtn == 0) {
					showToast("Delete successfull !");
				} else {
					showToast("Delete operation failed");
				}
				getActivity().setProgressBarIndeterminateVisibility(false);
				// Lists the folder again even after a failure, so the rows show what is actually
				// on the server.
				new BackgroundWork(RETRIEVE_DROPBOX_FILES).execute();
				break;
			case DOWNLOAD_DROPBOX:
				if (copy_rtn == 0) {
					showToast("File successfully downloaded");
				} else
					showToast("Download operation failed");
				// This task created pr_dialog in onPreExecute, so it is not null here.
				pr_dialog.dismiss();
				break;
			case DOWNLOAD_DRIVE:
				if (copy_rtn == 0) {
					showToast("File successfully downloaded");
				} else
					showToast("Download operation failed");
				pr_dialog.dismiss();
				break;
			case RENAME_DROPBOX:
				if (rename_rtn == 0) {
					showToast("File successfully renamed");
				} else
					showToast("Rename operation failed");
				getActivity().setProgressBarIndeterminateVisibility(false);
				new BackgroundWork(RETRIEVE_DROPBOX_FILES).execute();
				break;
			case RENAME_DRIVE:
				if (rename_rtn == 0) {
					showToast("File successfully renamed");
				} else
					showToast("Rename operation failed");
				getActivity().setProgressBarIndeterminateVisibility(false);
				// Lists the Drive folder again with the query q that is still set, so the renamed
				// title appears.
				new BackgroundWork(DRIVE_GET_FILES).execute();
				break;
			case DRIVE_GET_FILES:
				getGoogleList(resultDriveFiles);
				if(highlightMp3){
					mp3Position = GetTrackName
							.findFileInTheListDrive(
									pathDrive,
									playList.getDrivePlayFile());
					if (mp3Position != -1){
						adapter.clearMusicSelection();
						adapter.setNewMusicSelection(mp3Position, true);
						listView.setSelection(mp3Position);
					}
					else
						adapter.clearMusicSelection();
				}
				getActivity().setProgressBarIndeterminateVisibility(false);
				break;
			case DELETE_DRIVE:
				if (delete_rtn == 0) {
					showToast("Delete successfull !");
				} else {
					showToast("Delete operation failed");
				}
				getActivity().setProgressBarIndeterminateVisibility(false);
				new BackgroundWork(DRIVE_GET_FILES).execute();
				break;
			case RETRIEVE_DRIVE_URL:
				// Marks Drive as the playing source. Playback is requested here only for a cached
				// track; an uncached one goes to DownloaderService.
				playList.drive = true;
				playList.dropbox = false;
				playList.current = cacheFile;
				playList.currentDrive = drivePlayFile;
				playList.songyDrive = songyDrive;

				if (!cacheFile.exists()) {
					playList.currentCacheFile = false;
					Intent download = new Intent(getActivity(),
							DownloaderService.class);
					download.setAction("com.lantetro.player.action.download_drive");
					getActivity().startService(download);
				}
	
				else {
					playList.currentCacheFile = true;
					if (mService != null) {
						mService.processPlayNowRequest();
					}
				}
				
				break;
			}
		}

	}
	private List<com.google.api.services.drive.model.File> resultDriveFiles = new ArrayList<com.google.api.services.drive.model.File>();
	/**
	 * Runs a Drive query such as "'root' in parents and trashed=false" and returns all matching
	 * files across every page of results. Called on the BackgroundWork thread.
	 */
	public List<com.google.api.services.drive.model.File> retrieveAllFiles(Drive service, String q)
			throws IOException {
		List<com.google.api.services.drive.model.File> result = new ArrayList<com.google.api.services.drive.model.File>();
		Drive.Files.List request = service.files().list().setQ(q);

		// Pages through the query results until the server stops returning a next page token. An
		// IOException clears the token and ends the loop with the items gathered so far; one that
		// asks for authorization also starts the request for it.
		do {
			try {
				FileList files = request.execute();

				result.addAll(files.getItems());
				request.setPageToken(files.getNextPageToken());
			} catch (UserRecoverableAuthIOException e) {
				// The authorization screen's result returns to onActivityResult under
				// REQUEST_AUTHORIZATION, which lists the root again or opens the account picker.
				startActivityForResult(e.getIntent(), REQUEST_AUTHORIZATION);
				request.setPageToken(null);
			} catch (IOException e) {
				System.out.println("An error occurred: " + e);
				request.setPageToken(null);
			}
		} while (request.getPageToken() != null
				&& request.getPageToken().length() > 0);

		return result;
	}

	/**
	 * pathDrive holds the shown Drive entries in row order. ParentDriveID is the id of the folder
	 * last pushed, and storeParentIDs is the Drive back stack of folder ids.
	 */
	private ArrayList<com.google.api.services.drive.model.File> pathDrive = new ArrayList<com.google.api.services.drive.model.File>();
	private String ParentDriveID = "";
	private List<String> storeParentIDs = new ArrayList<String>();
	/**
	 * Builds the rows for a Drive listing, as setDropboxList does for Dropbox. The modified date
	 * is cut at "T" so only the date part shows, and track sizes go through getFileSize. A null
	 * list shows a toast; an empty list leaves the previous listing and path as they were.
	 */
	public void getGoogleList(List<com.google.api.services.drive.model.File> fileList) {
		if (fileList != null) {
			if (fileList.size() != 0) {
				RowItemsCloud = new ArrayList<RowItem>();
				pathDrive.clear();
				for (int i = 0; i < fileList.size(); i++) {
					com.google.api.services.drive.model.File file = fileList.get(i);	
					String viewValues = preferences.getString("listMode", "2");
					if ((file.getMimeType())
							.equals("application/vnd.google-apps.folder")) {
						String title = file.getTitle();
						if (viewValues.contentEquals("2")) {
							String modified = file.getModifiedDate()
									.toString()
									.substring(
											0,
											file.getModifiedDate()
													.toString()
													.lastIndexOf("T"));
							item = new RowItem(folderIcon, title, "<DIR>",
									modified);
							RowItemsCloud.add(item);
						} else if (viewValues.contentEquals("1")) {
							item = new RowItem(folderIcon, title, "", "");
							RowItemsCloud.add(item);
						} else if (viewValues.contentEquals("3")) {
							String modified = file.getModifiedDate()
									.toString()
									.substring(
											0,
											file.getModifiedDate()
													.toString()
													.lastIndexOf("T"));
							item = new RowItem(folderIcon, title, "<DIR>",
									modified);
							RowItemsCloud.add(item);
						}

						pathDrive.add(file);
					} else if (fileType.getTypeByName(file.getTitle())
							.equals("mp3")) {
						String title = file.getTitle();
						if (viewValues.contentEquals("2")) {
							String size = getFileSize(file.getFileSize());
							String modified = file.getModifiedDate()
									.toString()
									.substring(
											0,
											file.getModifiedDate()
													.toString()
													.lastIndexOf("T"));
							item = new RowItem(musicImage, title, size,
									modified);
							RowItemsCloud.add(item);
						} else if (viewValues.contentEquals("1")) {
							item = new RowItem(musicImage, title, "", "");
							RowItemsCloud.add(item);
						} else if (viewValues.contentEquals("3")) {
							String size = getFileSize(file.getFileSize());
							String modified = file.getModifiedDate()
									.toString()
									.substring(
											0,
											file.getModifiedDate()
													.toString()
													.lastIndexOf("T"));
							item = new RowItem(musicImage, title, size,
									modified);
							RowItemsCloud.add(item);
						}
						pathDrive.add(file);
					}
			
				}
				if (fileList.size() != 0) {
					// If the first item's first parent is the root, "root" is pushed onto the back
					// stack. An opened bookmark pushes its own id, so back navigation can return
					// to it.
					boolean checkRootDir = (fileList
							.get(0).getParents().get(0))
							.getIsRoot();
					if (checkRootDir) {
						storeParentIDs.add("root");
						ParentDriveID = "root";
					}
					if (bookmarkDrive) {
						storeParentIDs.add(bookmarkDriveID);
						ParentDriveID = bookmarkDriveID;
					}
				}
				// Cleared after one use, so later listings do not push the bookmark id again.
				bookmarkDrive = false;
				myPath.setText("Drive" + ParentDrive);
				fileCount.setText((drive
						.fileCountDrive(pathDrive))
						+ " files");
				adapter = new CustomListViewAdapter(getActivity(),
						R.layout.row, RowItemsCloud);
				listView.setAdapter(adapter);
				listView.setOnItemClickListener(this);
				listView.setFastScrollEnabled(true);
				if (playList.getDrive()) {
					if (startup){
						updateSongListDrive();								
					}
				}
				startup = false;
					
			}
		} else {
			showToast("Couldn't retrieve data. List is empty");

		}
	}

	/**
	 * The Drive version of updateSongListDropbox: it gathers the folder's mp3 files for the
	 * PlayList and, on the first listing after a restore, makes the saved track current by
	 * matching its title.
	 */
	public void updateSongListDrive() {
		songyDrive.clear();
		for (int i = 0; i < pathDrive.size(); i++) {
			com.google.api.services.drive.model.File file = pathDrive.get(i);
			if (type.getTypeByName(file.getTitle()).equals("mp3")) {
				songyDrive.add(file);
			}
		}
		playList.songyDrive = songyDrive;
		if (playList.getDrive() && startup) {
			for (int i = 0; i < songyDrive.size(); i++) {
				com.google.api.services.drive.model.File file = songyDrive.get(i);
				if (lastPlayingFile != null && lastPlayingFile.equals(file.getTitle())) {
					drivePlayFile = file;
					playList.currentDrive = drivePlayFile;
				}
			}
		}
	}

	/**
	 * MusicService calls these progress callbacks on its registered client, and this tab ignores
	 * both.
	 */
	@Override
	public void turnOnProgress() {
	}
	@Override
	public void turnOffProgress() {
	}
}
