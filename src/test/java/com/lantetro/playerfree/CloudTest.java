/*
 * Drives the cloud tab end to end against local Dropbox and Drive servers. Each server is started
 * on a temporary folder holding Music/Rock with two songs, a cover image and an empty Live folder.
 * Each test starts the app through AppRun, switches the pager to the cloud tab, then taps rows,
 * presses back, picks context menu items and confirms dialogs as a user would. Listings, downloads
 * and playback finish on other threads, so steps end in waitFor, which idles the main looper until
 * the header, rows or play list show the expected state. DownloaderService is run by hand from the
 * intents the app queued.
 */
package com.lantetro.playerfree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lantetro.playerfree.adapters.CustomListViewAdapter;
import com.lantetro.playerfree.adapters.RowItem;
import com.lantetro.playerfree.logic.GetSdcardPath;
import com.lantetro.playerfree.service.DownloaderService;
import com.lantetro.playerfree.service.MusicService;
import com.lantetro.playerfree.service.PlayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.cloud.DriveServer;
import stubs.cloud.DropboxServer;

/** The cloud tab against the Dropbox and Drive replacements, each serving Music/Rock with two songs. */
public class CloudTest extends AppRun {
	private DropboxServer dropboxServer;
	private DriveServer driveServer;
	private File dropboxRoot, driveRoot;
	private FolderPlayerActivity activity;
	private TabCloudActivity cloud;
	/**
	 * The process-wide play list; AppRun clears its instance fields before each test, so what a
	 * test reads here was set during that test.
	 */
	private final PlayList playList = PlayList.instance;
	/**
	 * The token type under which the Drive tests store and invalidate auth tokens for ACCOUNT.
	 */
	private static final String SCOPE = "oauth2: https://www.googleapis.com/auth/drive";
	private static final Account ACCOUNT = new Account("user@example.com", "com.google");

	@Before
	public void setUpClouds() throws IOException {
		dropboxRoot = remoteFolder();
		driveRoot = remoteFolder();
		dropboxServer = new DropboxServer(dropboxRoot);
		driveServer = new DriveServer(driveRoot);
		// The servers' addresses are published as system properties; stopClouds clears them after
		// every test.
		System.setProperty("dropbox.server", dropboxServer.address());
		System.setProperty("drive.server", driveServer.address());
		// The device can play any stream or file the app hands to MediaPlayer.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200000, 0));
	}

	@After
	public void stopClouds() {
		dropboxServer.stop();
		driveServer.stop();
		System.clearProperty("dropbox.server");
		System.clearProperty("drive.server");
	}

	@Test
	public void addDropboxBrowseAndGoBack() {
		openCloudTab();
		addDropbox();
		// Only the added account's row shows at the top level, and its title is also the first
		// header.
		assertEquals("[Dropbox]", rows().toString());
		open("Dropbox", "Dropbox");
		open("Music", "Dropbox/Music");
		open("Rock", "Dropbox/Music/Rock");
		// The listing shows the two songs and the Live folder but not cover.jpg, and the count
		// excludes the folder: three rows, yet "2 files".
		assertEquals("[Alpha.mp3, Beta.mp3, Live]", rows().toString());
		assertEquals("2 files", text(R.id.fileCountSongs));
		RowItem alpha = row(0);
		// Alpha was written with 3000 bytes: 3000 / 1024 = 2.93, which the Dropbox row shows with
		// one decimal.
		assertEquals("2.9 KB", alpha.getDesc());
		// The modified time must read as a three-letter day, a two-digit day, a three-letter
		// month, a four-digit year and an hh:mm:ss time.
		assertTrue(alpha.getDetail().matches("\\w{3}, \\d{2} \\w{3} \\d{4} \\d{2}:\\d{2}:\\d{2}"));
		back("Dropbox/Music");
		back("Dropbox");
		// Back at the account's root leaves the cloud: the header empties and the account list
		// returns.
		activity.onBackPressed();
		assertEquals("", text(R.id.pathSongs));
		assertEquals("[Dropbox]", rows().toString());
	}

	@Test
	public void playDropboxSongStreamsThenCaches() throws IOException {
		openDropboxRock();
		open("Alpha.mp3", "Dropbox/Music/Rock");
		// Opening a song first resolves a stream link, and the track plays from that link before
		// any cache file exists.
		waitFor(() -> playList.getDropboxPlayFile() != null);
		assertTrue(playList.getDropbox());
		assertEquals("/Music/Rock/Alpha.mp3", playList.getDropboxPlayFile().path);
		assertFalse(playList.getCurrentCacheFile());
		assertEquals("http://" + dropboxServer.address() + "/1/files/dropbox/Music/Rock/Alpha.mp3", playList.getLink().url);
		// Running the queued download writes the whole track into the cache folder and then sets
		// the cache flag.
		runDownloader();
		waitFor(() -> playList.getCurrentCacheFile());
		assertArrayEquals(bytes(new File(dropboxRoot, "Music/Rock/Alpha.mp3")), bytes(cached("Alpha.mp3")));
		// Clearing the flag by hand lets the second open show that the cached copy is chosen:
		// playFile becomes the cache file and no new download is queued.
		playList.currentCacheFile = false;
		open("Alpha.mp3", "Dropbox/Music/Rock");
		waitFor(() -> playList.getCurrentCacheFile());
		assertEquals(cached("Alpha.mp3"), playList.playFile());
		assertNull(nextDownload());
		// Now playing from the folder above lists the track's folder under its own path.
		back("Dropbox/Music");
		cloud.getView().findViewById(R.id.bNowPlaying).performClick();
		waitFor(() -> rows().contains("Alpha.mp3"));
		// The header takes the track's folder, one level deeper than the folder the button was
		// pressed in.
		assertEquals("Dropbox/Music/Rock", text(R.id.pathSongs));
		back("Dropbox/Music");
	}

	@Test
	public void failedDropboxDownloadLeavesNoCachedFile() {
		openDropboxRock();
		open("Alpha.mp3", "Dropbox/Music/Rock");
		waitFor(() -> playList.getDropboxPlayFile() != null);
		// Deleting the remote file after the link is known makes the download itself fail.
		new File(dropboxRoot, "Music/Rock/Alpha.mp3").delete();
		runDownloader();
		// The cache flag still turns true when the download ends, but no partial file may stay.
		waitFor(() -> playList.getCurrentCacheFile());
		assertFalse(cached("Alpha.mp3").exists());
	}

	@Test
	public void aTrackWhoseLinkCannotBeFetchedStreamsNothing() {
		openDropboxRock();
		open("Beta.mp3", "Dropbox/Music/Rock");
		// Beta plays first, so Beta's link is at hand when Alpha's link request fails.
		waitFor(() -> service.mState == MusicService.State.Playing);
		new File(dropboxRoot, "Music/Rock/Alpha.mp3").delete();
		open("Alpha.mp3", "Dropbox/Music/Rock");
		waitFor(() -> playList.getDropboxPlayFile().fileName().equals("Alpha.mp3"));
		// One more idle lets any playback the failed lookup would start reach the service before
		// its state is read.
		idle();
		// Beta's link is not streamed in Alpha's place.
		assertEquals(MusicService.State.Stopped, service.mState);
	}

	@Test
	public void twoDownloadsAtOnceUnbindTheMusicServiceOnce() {
		openDropboxRock();
		open("Alpha.mp3", "Dropbox/Music/Rock");
		Intent[] intent = new Intent[1];
		// The intent is captured inside the condition because nextDownload takes off the queue
		// what it returns.
		waitFor(() -> (intent[0] = nextDownload()) != null);
		// Connections unbound so far, including any from startup, form the baseline.
		int unbound = shadowOf(app).getUnboundServiceConnections().size();
		// Two start commands on one service instance run two downloads side by side.
		Robolectric.buildService(DownloaderService.class, intent[0]).create().startCommand(0, 1).startCommand(0, 2);
		boolean[] done = new boolean[1];
		// A marker queued on the serial executor runs only after the tasks queued on it earlier,
		// so waiting on it waits out download work queued there.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> done[0] = true);
		waitFor(() -> done[0]);
		idle();
		// Both downloads ended, yet exactly one more connection was unbound.
		assertEquals(unbound + 1, shadowOf(app).getUnboundServiceConnections().size());
	}

	@Test
	public void nextPreviousRepeatAndShuffleMoveThroughTheDropboxList() {
		openDropboxRock();
		open("Alpha.mp3", "Dropbox/Music/Rock");
		waitFor(() -> playList.getLink() != null);
		runDownloader();
		waitFor(() -> playList.getCurrentCacheFile());
		// Beta was never downloaded, so moving next streams it and the cache flag is false.
		service.playNextSong();
		waitFor(() -> playList.playFile().getName().equals("Beta.mp3"));
		assertEquals("Beta.mp3", playList.getDropboxPlayFile().fileName());
		assertFalse(playList.getCurrentCacheFile());
		// Going back to Alpha picks up the cached copy written earlier.
		service.playPreviousSong();
		waitFor(() -> playList.getDropboxPlayFile().fileName().equals("Alpha.mp3"));
		assertEquals(cached("Alpha.mp3"), playList.playFile());
		// Repeat keeps Alpha and still plays it from the cache.
		service.processRepeatSongRequest();
		idle();
		assertEquals("Alpha.mp3", playList.getDropboxPlayFile().fileName());
		assertEquals(cached("Alpha.mp3"), playList.playFile());
		// With two tracks in the list, the test waits for shuffle to reach Beta.
		service.processPlayShuffleRequest();
		waitFor(() -> playList.playFile().getName().equals("Beta.mp3"));
		assertEquals("Beta.mp3", playList.getDropboxPlayFile().fileName());
	}

	@Test
	public void dropboxContextMenuDeletesRenamesDownloadsAndBookmarks() throws IOException {
		openDropboxRock();
		// Menu item 2 deletes after confirmation, 4 renames, 3 downloads after confirmation and 5
		// bookmarks a folder, as the checks after each show.
		menu(2, "Beta.mp3");
		confirm();
		waitFor(() -> !rows().contains("Beta.mp3"));
		assertFalse(new File(dropboxRoot, "Music/Rock/Beta.mp3").exists());
		menu(4, "Alpha.mp3");
		rename("Omega.mp3");
		waitFor(() -> rows().contains("Omega.mp3"));
		// Names are sorted case-sensitively, so the lowercase cover.jpg comes after Live and
		// Omega.mp3; the image stays on the server though the tab never lists it.
		assertEquals("[Live, Omega.mp3, cover.jpg]", remoteNames(dropboxRoot));
		menu(3, "Omega.mp3");
		confirm();
		waitFor(() -> "File successfully downloaded".equals(ShadowToast.getTextOfLatestToast()));
		// A download lands at the sdcard's root under its remote name.
		assertArrayEquals(bytes(new File(dropboxRoot, "Music/Rock/Omega.mp3")), bytes(new File(sdcard, "Omega.mp3")));
		back("Dropbox/Music");
		menu(5, "Rock");
		back("Dropbox");
		back("");
		// The bookmark adds a top-level row named after the account and the folder, which opens
		// straight into that folder.
		assertEquals("[Dropbox, Dropbox Rock]", rows().toString());
		open("Dropbox Rock", "Dropbox/Music/Rock");
	}

	@Test
	public void addDriveNeedsTheUnlocker() {
		openCloudTab();
		chooseCloud(1);
		// Without the unlocker package installed, choosing Drive only shows a toast and no account
		// picker is started.
		assertEquals("Please get an unlocker of Acme Folder Player to unlock this feature.", ShadowToast.getTextOfLatestToast());
		assertNull(nextForResult());
	}

	@Test
	public void addDriveBrowsePlayAndShowNowPlaying() throws IOException {
		addDrive(true);
		// The picked account name is stored under "drive" in the drive preferences.
		assertEquals("user@example.com", app.getSharedPreferences("drive", 0).getString("drive", null));
		open("Music", "Drive/Music");
		open("Rock", "Drive/Music/Rock");
		assertEquals("[Alpha.mp3, Beta.mp3, Live]", rows().toString());
		assertEquals("2 files", text(R.id.fileCountSongs));
		// The Drive row shows the same 3000 bytes with two decimals, 2.93 KB.
		assertEquals("2.93 KB", row(0).getDesc());
		open("Alpha.mp3", "Drive/Music/Rock");
		runDownloader();
		waitFor(() -> playList.getCurrentCacheFile());
		assertEquals("Alpha.mp3", playList.getDrivePlayFile().getTitle());
		assertEquals(cached("Alpha.mp3"), playList.playFile());
		assertArrayEquals(bytes(new File(driveRoot, "Music/Rock/Alpha.mp3")), bytes(cached("Alpha.mp3")));
		back("Drive/Music");
		cloud.getView().findViewById(R.id.bNowPlaying).performClick();
		waitFor(() -> rows().contains("Alpha.mp3"));
		// The Now Playing list marks the playing track's row as checked.
		assertTrue(((CustomListViewAdapter) list().getAdapter()).isMusicPositionChecked(rows().indexOf("Alpha.mp3")));
	}

	@Test
	public void driveContextMenuDeletesRenamesDownloadsAndBookmarks() throws IOException {
		addDrive(true);
		open("Music", "Drive/Music");
		open("Rock", "Drive/Music/Rock");
		menu(2, "Beta.mp3");
		confirm();
		waitFor(() -> !rows().contains("Beta.mp3"));
		menu(4, "Alpha.mp3");
		rename("Omega.mp3");
		waitFor(() -> rows().contains("Omega.mp3"));
		assertEquals("[Live, Omega.mp3, cover.jpg]", remoteNames(driveRoot));
		menu(3, "Omega.mp3");
		confirm();
		waitFor(() -> "File successfully downloaded".equals(ShadowToast.getTextOfLatestToast()));
		assertArrayEquals(bytes(new File(driveRoot, "Music/Rock/Omega.mp3")), bytes(new File(sdcard, "Omega.mp3")));
		back("Drive/Music");
		menu(5, "Rock");
		back("Drive");
		back("");
		assertEquals("[Drive, Drive Rock]", rows().toString());
		// The Drive bookmark opens under the header "Drive" yet lists Rock's contents as left by
		// the delete and the rename: Live and Omega.mp3.
		open("Drive Rock", "Drive");
		assertEquals("[Live, Omega.mp3]", rows().toString());
	}

	@Test
	public void failedDriveDownloadsSaySoAndLeaveNoCachedFile() {
		addDrive(true);
		open("Music", "Drive/Music");
		open("Rock", "Drive/Music/Rock");
		new File(driveRoot, "Music/Rock/Alpha.mp3").delete();
		menu(3, "Alpha.mp3");
		confirm();
		// With the remote file gone, the context menu download reports failure by toast.
		waitFor(() -> "Download operation failed".equals(ShadowToast.getTextOfLatestToast()));
		open("Alpha.mp3", "Drive/Music/Rock");
		runDownloader();
		waitFor(() -> playList.getCurrentCacheFile());
		// Playing the same track afterwards also ends without a cache file.
		assertFalse(cached("Alpha.mp3").exists());
	}

	@Test
	public void driveAuthorizationIsAskedForAndListsAgain() {
		// Without a token the listing stops at an authorization request; storing token-2 and
		// returning RESULT_OK makes the tab list the root again, showing Music.
		addDrive(false);
		Intent approval = nextForResult();
		AccountManager.get(app).setAuthToken(ACCOUNT, SCOPE, "token-2");
		shadowOf(activity).receiveResult(approval, Activity.RESULT_OK, null);
		waitFor(() -> text(R.id.pathSongs).equals("Drive"));
		assertEquals("[Music]", rows().toString());
	}

	@Test
	public void authorizationAskedForOnALaterPageEndsTheListing() {
		addDrive(true);
		open("Music", "Drive/Music");
		// Holding the server's monitor keeps the request from the row tap from completing; once a
		// thread in server code is BLOCKED, token-1 is invalidated so the next page needs
		// authorization.
		synchronized (driveServer) {
			list().performItemClick(null, 0, 0);
			waitFor(() -> threadIn(DriveServer.class, Thread.State.BLOCKED) != null);
			AccountManager.get(app).invalidateAuthToken("com.google", "token-1");
		}
		waitFor(() -> text(R.id.pathSongs).equals("Drive/Music/Rock"));
		// The listing stops after the first page: Live is missing, and exactly one authorization
		// activity is requested.
		assertEquals("[Alpha.mp3, Beta.mp3]", rows().toString());
		assertTrue(nextForResult() != null);
		assertNull(nextForResult());
	}

	@Test
	public void nowPlayingWhenTheDriveTrackIsGoneKeepsTheList() throws InterruptedException {
		addDrive(true);
		open("Music", "Drive/Music");
		open("Rock", "Drive/Music/Rock");
		open("Alpha.mp3", "Drive/Music/Rock");
		waitFor(() -> playList.getDrivePlayFile() != null);
		// Alpha is deleted while it is the play list's Drive track.
		menu(2, "Alpha.mp3");
		confirm();
		waitFor(() -> !rows().contains("Alpha.mp3"));
		Thread[] lookup = new Thread[1];
		// Holding the server keeps the Now Playing lookup on its own thread, found by a
		// TabCloudActivity frame on its stack; joining it after release lets its result be posted
		// before the idle.
		synchronized (driveServer) {
			cloud.getView().findViewById(R.id.bNowPlaying).performClick();
			waitFor(() -> (lookup[0] = threadIn(TabCloudActivity.class, null)) != null);
		}
		lookup[0].join();
		idle();
		// The missing track leaves the current listing as it was.
		assertEquals("[Beta.mp3, Live]", rows().toString());
	}

	@Test
	public void emptyDropboxFolderIsShownAndBackGoesUp() {
		openDropboxRock();
		open("Live", "Dropbox/Music/Rock/Live");
		// Live has no entries, and an empty list is shown.
		assertEquals("[]", rows().toString());
		back("Dropbox/Music/Rock");
		assertEquals("[Alpha.mp3, Beta.mp3, Live]", rows().toString());
	}

	@Test
	public void keepScreenOnHoldsOnlyTheLastWakeLock() {
		// With screenCheck on, the tab takes a wake lock on resume.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("screenCheck", true).commit();
		openCloudTab();
		PowerManager.WakeLock first = cloud.mWakeLock;
		main.pause().resume();
		// After pause and resume, the first lock is released and only the new one is held.
		assertFalse(first.isHeld());
		assertTrue(cloud.mWakeLock.isHeld());
	}

	@Test
	public void lastFolderAndTrackComeBackOnNextStart() throws Exception {
		openDropboxRock();
		open("Beta.mp3", "Dropbox/Music/Rock");
		waitFor(() -> playList.getDropboxPlayFile() != null);
		main.pause().stop();
		// Stopping the activity and clearing process state comes as close to a restart as a test
		// can, so the folder and track that return were kept in persisted settings.
		resetProcessState();
		openCloudTab();
		waitFor(() -> text(R.id.pathSongs).equals("Dropbox/Music/Rock"));
		assertTrue(playList.getDropbox());
		assertEquals("Beta.mp3", playList.getDropboxPlayFile().fileName());
	}

	@Test
	public void removingTheAccountRowForgetsIt() {
		openCloudTab();
		addDropbox();
		// Item 2 on an account row removes the account after confirmation; the list stays empty
		// after a restart, so the removal was persisted.
		menu(2, "Dropbox");
		confirm();
		assertEquals("[]", rows().toString());
		main.pause().stop();
		openCloudTab();
		assertEquals("[]", rows().toString());
	}

	@Test
	public void withoutNetworkAddingDropboxSaysSo() {
		openCloudTab();
		// A null active network means no connection, so adding Dropbox only shows a toast.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		addDropbox();
		assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
		assertEquals("[]", rows().toString());
	}

	private void openDropboxRock() {
		openCloudTab();
		addDropbox();
		open("Dropbox", "Dropbox");
		open("Music", "Dropbox/Music");
		open("Rock", "Dropbox/Music/Rock");
	}

	/** + -> Google Drive with the unlocker installed; the user picks the device's Google account. */
	private void addDrive(boolean approved) {
		// Installing a package under the unlocker's name unlocks Drive; the account and a
		// com.google authenticator let the picker return it.
		PackageInfo unlocker = new PackageInfo();
		unlocker.packageName = "com.lantetro.playerunlocker";
		unlocker.applicationInfo = new ApplicationInfo();
		unlocker.applicationInfo.packageName = unlocker.packageName;
		shadowOf(app.getPackageManager()).installPackage(unlocker);
		shadowOf(AccountManager.get(app)).addAccount(ACCOUNT);
		shadowOf(AccountManager.get(app)).addAuthenticator("com.google");
		// With approved, a token for SCOPE is stored beforehand so the first listing gets in;
		// without it, the listing asks for authorization.
		if (approved)
			AccountManager.get(app).setAuthToken(ACCOUNT, SCOPE, "token-1");
		openCloudTab();
		chooseCloud(1);
		Intent picker = nextForResult();
		// The picker's result carries the chosen account name, as the system chooser returns it.
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
				new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT.name));
		// Approved ends at the Drive root; otherwise the wait ends once a start for a result is
		// queued, which driveAuthorizationIsAskedFor then takes.
		if (approved)
			waitFor(() -> text(R.id.pathSongs).equals("Drive"));
		else
			waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult().requestCode != -1);
	}

	private void chooseCloud(int item) {
		cloud.getView().findViewById(R.id.bAddCloud).performClick();
		// In the add dialog, item 0 is Dropbox and item 1 is Google Drive.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		idle();
	}

	/** Picks a context menu item on the row with this title, as a long press would. */
	private void menu(int itemId, String title) {
		final int position = rows().indexOf(title);
		// A fresh row view is built for the menu info, whose position is what
		// onContextItemSelected reads.
		final View row = list().getAdapter().getView(position, null, list());
		cloud.onContextItemSelected(new RoboMenuItem(itemId) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(row, position, position);
			}
		});
		idle();
	}

	private static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static void rename(String name) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.foldername)).setText(name);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** The next activity the cloud tab started for a result (the app's own start is skipped). */
	private Intent nextForResult() {
		ShadowActivity.IntentForResult started;
		do {
			started = shadowOf(activity).getNextStartedActivityForResult();
		} while (started != null && started.requestCode == -1);
		return started == null ? null : started.intent;
	}

	private Intent nextDownload() {
		Intent intent;
		do {
			intent = shadowOf(app).getNextStartedService();
		} while (intent != null && !intent.getComponent().getClassName().equals(DownloaderService.class.getName()));
		return intent;
	}

	/** Hands the download the app starts to DownloaderService, as the system would. */
	private void runDownloader() {
		Intent[] intent = new Intent[1];
		waitFor(() -> (intent[0] = nextDownload()) != null);
		// Only one start command runs, so each call processes one download.
		Robolectric.buildService(DownloaderService.class, intent[0]).create().startCommand(0, 1);
	}

	/** A thread with code of this class on its stack, in this state (any when null). */
	private static Thread threadIn(Class<?> type, Thread.State state) {
		// Matching by prefix also catches inner and anonymous classes, whose names begin with the
		// outer class name and a $.
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet())
			for (StackTraceElement frame : thread.getValue())
				if (frame.getClassName().startsWith(type.getName())
						&& (state == null || thread.getKey().getState() == state))
					return thread.getKey();
		return null;
	}

	private static String remoteNames(File root) {
		String[] names = new File(root, "Music/Rock").list();
		// File.list gives no set order, so the names are sorted before comparison.
		Arrays.sort(names);
		return Arrays.toString(names);
	}

	private File cached(String name) {
		// The cache lives under cloudcache in the app's data path from GetSdcardPath.
		return new File(GetSdcardPath.getInstance(app).getDataPath(), "cloudcache/" + name);
	}

	private static byte[] bytes(File file) throws IOException {
		return Files.readAllBytes(file.toPath());
	}

	private File remoteFolder() throws IOException {
		File root = Files.createTempDirectory("cloud").toFile();
		// The sizes differ, at 3000, 5000 and 100 bytes, so a size on a row tells which file it
		// is.
		remoteFile(root, "Music/Rock/Alpha.mp3", 3000);
		remoteFile(root, "Music/Rock/Beta.mp3", 5000);
		remoteFile(root, "Music/Rock/cover.jpg", 100);
		new File(root, "Music/Rock/Live").mkdirs();
		return root;
	}

	private static void remoteFile(File root, String path, int size) throws IOException {
		File file = new File(root, path);
		file.getParentFile().mkdirs();
		byte[] bytes = new byte[size];
		for (int i = 0; i < size; i++)
			bytes[i] = (byte) (i * 7 + path.length());
		FileOutputStream out = new FileOutputStream(file);
		out.write(bytes);
		out.close();
	}

	private void openCloudTab() {
		activity = startApp();
		((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(3, false);
		idle();
		// The activity keeps its tab fragments in tabs, and index 3 matches the pager page.
		cloud = (TabCloudActivity) activity.tabs[3];
	}

	/** + -> DropBox; the sign-in stand-in approves, and the app resumes as after the sign-in screen. */
	private void addDropbox() {
		chooseCloud(0);
		main.pause().resume();
		idle();
	}

	private ListView list() {
		return (ListView) cloud.getView().findViewById(R.id.lvSongsCloud);
	}

	private String text(int id) {
		return ((TextView) cloud.getView().findViewById(id)).getText().toString();
	}

	private RowItem row(int position) {
		return (RowItem) list().getAdapter().getItem(position);
	}

	private List<String> rows() {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list().getAdapter().getCount(); i++)
			titles.add(row(i).getTitle());
		return titles;
	}

	/** Taps the row with this title and waits until the header reads header. */
	private void open(String title, String header) {
		int position = rows().indexOf(title);
		ListAdapter adapter = list().getAdapter();
		// The click passes a real row view built by the adapter, as a tap on the row would.
		list().performItemClick(adapter.getView(position, null, list()), position, position);
		waitFor(() -> text(R.id.pathSongs).equals(header));
	}

	private void back(String header) {
		activity.onBackPressed();
		waitFor(() -> text(R.id.pathSongs).equals(header));
	}

	/** Runs the main looper until the app's background work has led to the condition. */
	private void waitFor(BooleanSupplier condition) {
		// Twenty seconds at most, with a 10 ms sleep between looper idles so background threads
		// can post their results; the timeout message names the header and rows.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out at " + text(R.id.pathSongs) + " " + rows());
			idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
