/*
 * Drives FolderPlayerActivity, its Folders and Songs tabs, and the Bookmarks, Search and Music
 * folders screens through Robolectric. The sdcard tree comes from AppRun: Music holds Rock (Alpha,
 * Beta) and Jazz (Gamma). start writes default preferences before startApp, and list switches the
 * pager. settle lays the window out so rows exist as child views for long-presses. menu, ok, open
 * and result act as a user would with context menus, dialogs and started activities. The PlayList
 * singleton is shared state, reset before each test. await polls with real sleeps because loading,
 * deleting and counting run off the main thread.
 */
package com.lantetro.playerfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lantetro.playerfree.adapters.RowItem;
import com.lantetro.playerfree.logic.GetSdcardPath;
import com.lantetro.playerfree.logic.ReadMusicFolders;
import com.lantetro.playerfree.service.MusicService;
import com.lantetro.playerfree.service.PlayList;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The local library: the Folders and Songs tabs, search, bookmarks and music folders. */
public class LocalLibraryTest extends AppRun {
	FolderPlayerActivity act;
	/**
	 * The same singleton the service plays from, so its contents carry between tests unless reset.
	 */
	PlayList pl = PlayList.instance;

	@Before
	public void resetQueue() {
		// Clearing current and the queue makes queue checks see only this test's taps.
		pl.current = null;
		pl.songy = new ArrayList<File>();
	}

	// ---- helpers

	FolderPlayerActivity start(String... prefs) {
		// Arguments are key/value pairs written as strings to the default preferences before the
		// app reads them.
		for (int i = 0; i < prefs.length; i += 2)
			PreferenceManager.getDefaultSharedPreferences(app).edit().putString(prefs[i], prefs[i + 1]).commit();
		return act = startApp();
	}

	TabStartActivity folders() {
		return (TabStartActivity) act.tabs[0];
	}

	ListView list(int tab, int id) {
		((ViewPager) act.findViewById(R.id.pager)).setCurrentItem(tab, false);
		settle();
		return (ListView) act.tabs[tab].getView().findViewById(id);
	}

	String text(int tab, int id) {
		return ((TextView) act.tabs[tab].getView().findViewById(id)).getText().toString();
	}

	/** Waits for what the app does on its own threads (loader, delete, count) to reach the screen. */
	static void await(java.util.function.BooleanSupplier done) {
		// Polls up to 500 times, 10 ms apart, about 5 s in all. It never fails itself; the
		// caller's assert reports the rows actually seen.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			idle();
		}
	}

	static void assertRows(final ListView lv, String... expected) {
		final List<String> want = Arrays.asList(expected);
		// Waits first, then asserts, so a timeout still shows the real rows in the failure.
		await(() -> rows(lv).equals(want));
		assertEquals(want, rows(lv));
	}

	static List<String> rows(ListView lv) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			titles.add(((RowItem) lv.getAdapter().getItem(i)).getTitle());
		return titles;
	}

	void tap(ListView lv, String title) {
		lv.performItemClick(null, rows(lv).indexOf(title), 0);
		settle();
	}

	void settle() {
		// After idling, it measures and lays out at 480×800 so the lists build child views.
		// Without this, getChildAt in menu finds no row to long-press.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		View root = act.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		idle();
	}

	/** Long-presses a row and picks an entry of its context menu, as a user does. */
	void menu(ListView lv, String row, int entry) {
		int pos = rows(lv).indexOf(row);
		// Scrolls the row into view; its child index is its position minus the first visible
		// position.
		lv.setSelection(pos);
		settle();
		lv.getChildAt(pos - lv.getFirstVisiblePosition()).performLongClick();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		// Matches entries by title against the string resource and clicks each match.
		for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++)
			if (((MenuItem) menu.getListView().getAdapter().getItem(i)).getTitle().equals(act.getString(entry)))
				shadowOf(menu).clickOnItem(i);
		settle();
	}

	void ok() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
	}

	/** Starts the activity the app asked for, lets the user act in it, and hands its result back. */
	<T extends Activity> T open(Activity from, Class<T> type) {
		// peek leaves the intent queued, so result() can take the same one afterwards.
		ShadowActivity.IntentForResult next = shadowOf(from).peekNextStartedActivityForResult();
		assertEquals(type.getName(), next.intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, next.intent).setup().get();
	}

	/** What the screen's toolbar shows as its title. */
	static String title(Activity screen, int toolbar) {
		return ((android.support.v7.widget.Toolbar) screen.findViewById(toolbar)).getTitle().toString();
	}

	void result(Activity from, Activity opened) {
		// Consumes the started intent and delivers the opened activity's result code and data to
		// the caller, as onActivityResult.
		ShadowActivity.IntentForResult next = shadowOf(from).getNextStartedActivityForResult();
		shadowOf(from).receiveResult(next.intent, shadowOf(opened).getResultCode(), shadowOf(opened).getResultIntent());
		settle();
	}

	/** Long-presses a row of a one-entry context menu (Delete) and picks it. */
	static void deleteRow(ListView lv, int pos) {
		// Lays out only the list, for screens other than the main one (act may be null). pos is a
		// child index, so it works for rows visible from the top.
		lv.measure(0, 0);
		lv.layout(0, 0, 480, 800);
		lv.getChildAt(pos).performLongClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
	}

	static void pick(ListView lv, String name) {
		// Chooser items are compared as strings; the first match is clicked.
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (lv.getAdapter().getItem(i).equals(name)) {
				lv.performItemClick(null, i, 0);
				return;
			}
	}

	static ListView find(SearchSongActivity search, String text) {
		TextView field = (TextView) search.findViewById(R.id.etSearch);
		field.setText(text);
		// The search action runs the query as the keyboard's search key would.
		field.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
		return (ListView) search.findViewById(R.id.listSongs);
	}

	String toast() {
		return ShadowToast.getTextOfLatestToast().toString();
	}

	// ---- jobs

	@Test
	public void foldersTabBrowsesAndPlays() {
		// Folders list ../ then subfolders by name. Tapping a song queues its whole folder and
		// plays it. Back goes to the parent, and bGo returns to the playing song's folder.
		start();
		ListView lv = list(0, R.id.listView1);
		assertEquals(sdcard.getPath(), text(0, R.id.path));
		tap(lv, "Music");
		assertRows(lv, "../", "Jazz", "Rock");
		tap(lv, "Rock");
		assertRows(lv, "../", "Alpha.mp3", "Beta.mp3");
		assertEquals("2 Songs", text(0, R.id.fileCount));
		tap(lv, "Alpha.mp3");
		assertEquals(alpha, pl.current);
		assertEquals(Arrays.asList(alpha, beta), pl.songy);
		assertEquals(MusicService.State.Playing, service.mState);
		act.onBackPressed();
		assertEquals(rock.getParent(), text(0, R.id.path));
		act.findViewById(R.id.bGo).performClick();
		settle();
		assertEquals(rock.getPath(), text(0, R.id.path));
	}

	@Test
	public void bookmarkAndJumpBack() {
		start();
		ListView lv = list(0, R.id.listView1);
		tap(lv, "Music");
		menu(lv, "Jazz", R.string.bookmark);
		assertEquals(act.getString(R.string.bookmarkadded), toast());
		act.onBackPressed();
		act.findViewById(R.id.bJump).performClick();
		BookmarksActivity bookmarks = open(act, BookmarksActivity.class);
		assertEquals(act.getString(R.string.bookmarks), title(bookmarks, R.id.my_awesome_toolbar_bookmarks));
		ListView marks = (ListView) bookmarks.findViewById(R.id.listBookmarks);
		assertRows(marks, "Sdcard", "Jazz");
		marks.performItemClick(null, 1, 0);
		result(act, bookmarks);
		assertEquals(jazz.getPath(), text(0, R.id.path));
		assertRows(lv, "../", "Gamma.mp3");
	}

	@Test
	public void listModePlaysNextFolder() {
		// viewMode 2 lists folders holding music directly, without ../. playBackOptionFolder 2
		// continues into the next folder after the last song. A bookmark is stored as a name line
		// then a path line.
		start("viewMode", "2", "playBackOptionFolder", "2");
		ListView lv = list(0, R.id.listView1);
		assertRows(lv, "Jazz", "Rock");
		assertEquals("2 Folders", text(0, R.id.fileCount));
		menu(lv, "Jazz", R.string.bookmark);
		List<String> marks = ReadMusicFolders.readRaw(new File(GetSdcardPath.getInstance(app).getDataPath(), "bookmarkData.txt"));
		assertEquals(Arrays.asList("Jazz", jazz.getPath()), marks.subList(marks.size() - 2, marks.size()));
		act.findViewById(R.id.bJump).performClick();
		// In this view mode jumping to bookmarks is refused with a toast.
		assertEquals(act.getString(R.string.hierarchyoption), toast());
		tap(lv, "Rock");
		assertRows(lv, "../", "Alpha.mp3", "Beta.mp3");
		tap(lv, "Beta.mp3");
		service.processPlayNextRequest();
		settle();
		// Next after Beta, Rock's last song, plays Gamma from Jazz, and the path follows.
		assertEquals(gamma, pl.current);
		assertEquals(jazz.getPath(), text(0, R.id.path));
		// Jazz holds one song, so shuffle plays it again.
		service.processPlayShuffleRequest();
		assertEquals(gamma, pl.current);
		tap(lv, "../");
		menu(lv, "Jazz", R.string.delete);
		ok();
		// The delete runs off the main thread, so the test waits for the folder to vanish.
		await(() -> !jazz.exists());
		assertFalse(jazz.exists());
	}

	@Test
	public void serviceStepsThroughTheQueueAndKeepsIt() {
		// From Alpha in a two-song queue: next gives Beta, next wraps to Alpha, previous gives
		// Beta and repeat keeps Beta. Shuffle then lands on Alpha, and shuffle-back stays there.
		start();
		ListView lv = list(0, R.id.listView1);
		tap(lv, "Music");
		tap(lv, "Rock");
		tap(lv, "Alpha.mp3");
		service.processPlayNextRequest();
		assertEquals(beta, pl.current);
		service.processPlayNextRequest();
		assertEquals(alpha, pl.current);
		service.processPlayPreviousRequest();
		assertEquals(beta, pl.current);
		service.processRepeatSongRequest();
		assertEquals(beta, pl.current);
		service.processPlayShuffleRequest();
		assertEquals(alpha, pl.current);
		service.processPlayShuffleBackRequest();
		assertEquals(alpha, pl.current);
		main.pause().stop().destroy();
		// Dropping the queue and restarting shows that both the queue and the Rock path are
		// restored, not kept in memory.
		pl.songy = null;
		start();
		assertEquals(Arrays.asList(alpha, beta), pl.songy);
		assertEquals(rock.getPath(), text(0, R.id.path));
	}

	@Test
	public void fileFromAnotherAppIsShownAndPlayed() {
		// The service is bound before the activity sees the VIEW intent, so the file can play at
		// once.
		bindMusicService();
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(android.net.Uri.fromFile(gamma), "audio/mpeg");
		main = Robolectric.buildActivity(FolderPlayerActivity.class, view).setup();
		act = main.get();
		settle();
		assertEquals(jazz.getPath(), text(0, R.id.path));
		assertEquals(gamma, pl.current);
		assertEquals(MusicService.State.Playing, service.mState);
		// A second file while the screen is open reaches the singleTask activity as a new intent,
		// which the system delivers between onPause and onResume.
		main.pause().newIntent(new Intent(Intent.ACTION_VIEW).setDataAndType(android.net.Uri.fromFile(beta), "audio/mpeg"))
				.resume();
		settle();
		assertEquals(rock.getPath(), text(0, R.id.path));
		assertEquals(beta, pl.current);
		assertEquals(MusicService.State.Playing, service.mState);
	}

	@Test
	public void folderMenuAddsDetailsAndDeletes() {
		// Adding a folder appends its songs to the queue. Details counts in the background behind
		// a ProgressDialog, so the test waits for the next dialog.
		start();
		ListView lv = list(0, R.id.listView1);
		tap(lv, "Music");
		menu(lv, "Rock", R.string.add_to_list);
		assertEquals(Arrays.asList(alpha, beta), pl.songy);
		menu(lv, "Rock", R.string.details);
		await(() -> !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog));
		String details = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
		assertTrue(details, details.contains(act.getString(R.string.songss) + " 2"));
		menu(lv, "Jazz", R.string.delete);
		ok();
		assertRows(lv, "../", "Rock");
		assertFalse(jazz.exists());
	}

	@Test
	public void fileMenuRenamesSetsRingtoneAndDeletes() {
		start();
		ListView lv = list(0, R.id.listView1);
		tap(lv, "Music");
		tap(lv, "Rock");
		// Renaming Alpha to Omega re-sorts the rows. The ringtone entry makes Beta's media row the
		// default ringtone with is_ringtone 1. Details show the file's tag artist and bitrate.
		menu(lv, "Alpha.mp3", R.string.rename);
		AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
		((TextView) rename.findViewById(R.id.foldername)).setText("Omega.mp3");
		ok();
		assertTrue(new File(rock, "Omega.mp3").exists());
		assertRows(lv, "../", "Beta.mp3", "Omega.mp3");
		menu(lv, "Beta.mp3", R.string.ringtone);
		ok();
		android.net.Uri tone = android.media.RingtoneManager.getActualDefaultRingtoneUri(act,
				android.media.RingtoneManager.TYPE_RINGTONE);
		android.database.Cursor row = act.getContentResolver().query(tone, new String[] { "_data", "is_ringtone" }, null, null, null);
		assertTrue(row.moveToFirst());
		assertEquals(beta.getPath(), row.getString(0));
		assertEquals(1, row.getInt(1));
		menu(lv, "Beta.mp3", R.string.details);
		String details = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
		assertTrue(details, details.contains("Artist B") && details.contains("320 kbps"));
		menu(lv, "Omega.mp3", R.string.add_to_list);
		// Adding a single file appends it to the end of the queue.
		assertEquals(new File(rock, "Omega.mp3"), pl.songy.get(pl.songy.size() - 1));
		menu(lv, "Beta.mp3", R.string.delete);
		ok();
		assertFalse(beta.exists());
		menu(lv, "Omega.mp3", R.string.send);
		assertEquals(Intent.ACTION_SEND, shadowOf(act).getNextStartedActivity().getAction());
	}

	@Test
	public void songsTabListsPlaysAndRenames() {
		start();
		// Song rows drop the extension. Tapping Gamma queues all three songs, and Now Playing
		// selects its row, 2.
		ListView lv = list(1, R.id.lvSongs);
		assertRows(lv, "Alpha", "Beta", "Gamma");
		tap(lv, "Gamma");
		assertEquals(gamma, pl.current);
		assertEquals(Arrays.asList(alpha, beta, gamma), pl.songy);
		lv.setSelection(0);
		act.findViewById(R.id.bNowPlaying).performClick();
		assertEquals(2, lv.getSelectedItemPosition());
		act.findViewById(R.id.bSearchSongs).performClick();
		SearchSongActivity search = open(act, SearchSongActivity.class);
		assertEquals(act.getString(R.string.search), title(search, R.id.my_awesome_toolbar_search));
		// The first search hit for "bet" is Beta, and returning the result plays it.
		find(search, "bet").performItemClick(null, 0, 0);
		result(act, search);
		assertEquals(beta, pl.current);
		menu(lv, "Beta", R.string.rename);
		AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
		((TextView) rename.findViewById(R.id.foldername)).setText("Delta.mp3");
		ok();
		assertTrue(new File(rock, "Delta.mp3").exists());
		menu(lv, "Alpha", R.string.delete);
		ok();
		assertFalse(alpha.exists());
		act.findViewById(R.id.bRefreshSongs).performClick();
		settle();
		// Refresh rebuilds the list from disk: Alpha is deleted and Beta is now Delta.
		assertRows(lv, "Delta", "Gamma");
	}

	@Test
	public void searchPlaysThePickedSong() {
		start();
		list(0, R.id.listView1);
		// Menu item 1 opens search. "AMM" finds Gamma.mp3, so matching ignores case, and the
		// result opens Jazz and plays it.
		shadowOf(act).clickMenuItem(1);
		SearchSongActivity search = open(act, SearchSongActivity.class);
		ListView found = find(search, "AMM");
		assertRows(found, "Gamma.mp3");
		found.performItemClick(null, 0, 0);
		result(act, search);
		assertEquals(jazz.getPath(), text(0, R.id.path));
		assertEquals(gamma, pl.current);
	}

	@Test
	public void musicFoldersLimitTheTabs() {
		start();
		// Menu item 5 opens Music folders, and the chooser walks Music then Rock before
		// confirming. Pausing and resuming the main screen makes it reread the folders, so the
		// Folders tab shows only the route to Rock. Refreshed Songs lists only Rock's songs.
		shadowOf(act).clickMenuItem(5);
		Intent intent = shadowOf(act).getNextStartedActivity();
		MusicFoldersActivity folders = Robolectric.buildActivity(MusicFoldersActivity.class, intent).setup().get();
		assertEquals(act.getString(R.string.music_folders), title(folders, R.id.my_awesome_toolbar_bookmarks));
		folders.findViewById(R.id.bAddFolders).performClick();
		AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
		pick(chooser.getListView(), "Music");
		pick(chooser.getListView(), "Rock");
		chooser.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Arrays.asList(rock.getPath()), rows((ListView) folders.findViewById(R.id.listBookmarks)));
		main.pause();
		main.resume();
		settle();
		ListView lv = list(0, R.id.listView1);
		tap(lv, "Music");
		assertRows(lv, "../", "Rock");
		act.findViewById(R.id.bRefreshSongs).performClick();
		settle();
		assertRows(list(1, R.id.lvSongs), "Alpha", "Beta");
		ListView chosen = (ListView) folders.findViewById(R.id.listBookmarks);
		// Removing the only folder empties both the list and musicFoldersData.txt.
		deleteRow(chosen, 0);
		assertEquals(0, chosen.getAdapter().getCount());
		assertEquals(0, ReadMusicFolders.readRaw(new File(GetSdcardPath.getInstance(app).getDataPath(), "musicFoldersData.txt")).size());
	}

	// ---- rules and mistakes

	@Test
	public void rowsFollowTheSortOrder() {
		// Sortlist 2 orders names in reverse, folders and files alike. homePath starts the tab in
		// Music.
		start("Sortlist", "2", "homePath", rock.getParent());
		ListView lv = list(0, R.id.listView1);
		assertRows(lv, "../", "Rock", "Jazz");
		tap(lv, "Rock");
		assertRows(lv, "../", "Beta.mp3", "Alpha.mp3");
	}

	@Test
	public void onlyTheChosenMusicFoldersAndTheirRouteShow() throws java.io.IOException {
		// Writes the chosen-folder file where the app reads it. The root then shows only Music,
		// the route to both, and Music shows both folders.
		File data = new File(sdcard, "Android/data/com.lantetro.playerfree/data");
		data.mkdirs();
		java.nio.file.Files.write(new File(data, "musicFoldersData.txt").toPath(), Arrays.asList(rock.getPath(), jazz.getPath()));
		start();
		ListView lv = list(0, R.id.listView1);
		assertRows(lv, "../", "Music");
		tap(lv, "Music");
		assertRows(lv, "../", "Jazz", "Rock");
	}

	@Test
	public void stopOptionEndsTheFolder() {
		// playBackOptionFolder 3 ends playback after the folder's last song with a toast and a
		// pause.
		start("playBackOptionFolder", "3");
		ListView lv = list(0, R.id.listView1);
		tap(lv, "Music");
		tap(lv, "Rock");
		tap(lv, "Beta.mp3");
		service.processPlayNextRequest();
		settle();
		assertEquals("List finished", toast());
		assertEquals(MusicService.State.Paused, service.mState);
	}

	@Test
	public void bookmarksArePairsOfLines() throws java.io.IOException {
		// Lines pair into name and path. The trailing "odd" has no path, so it is not listed, yet
		// it survives rewrites. Deleting row 2 removes the third pair (A, /c/A), not the first one
		// with the same name.
		File data = new File(sdcard, "Android/data/com.lantetro.playerfree/data");
		data.mkdirs();
		File marks = new File(data, "bookmarkData.txt");
		java.nio.file.Files.write(marks.toPath(), Arrays.asList("A", "/a", "B", "/b", "A", "/c/A", "odd"));
		BookmarksActivity bookmarks = Robolectric.buildActivity(BookmarksActivity.class).setup().get();
		act = null;
		ListView lv = (ListView) bookmarks.findViewById(R.id.listBookmarks);
		assertRows(lv, "A", "B", "A");
		deleteRow(lv, 2);
		assertEquals(Arrays.asList("A", "/a", "B", "/b", "odd"), java.nio.file.Files.readAllLines(marks.toPath()));
		deleteRow(lv, 1);
		assertEquals(Arrays.asList("A", "/a", "odd"), java.nio.file.Files.readAllLines(marks.toPath()));
	}

	@Test
	public void dialogsCloseWhenTheScreenTurns() {
		// Recreating the activity drops an open rename or delete dialog ("MyDialog"), and an
		// unconfirmed delete removes nothing.
		start();
		menu(list(1, R.id.lvSongs), "Beta", R.string.rename);
		main.recreate();
		act = main.get();
		settle();
		assertEquals(null, act.getSupportFragmentManager().findFragmentByTag("MyDialog"));
		ListView lv = list(0, R.id.listView1);
		tap(lv, "Music");
		menu(lv, "Jazz", R.string.delete);
		main.recreate();
		act = main.get();
		settle();
		assertEquals(null, act.getSupportFragmentManager().findFragmentByTag("MyDialog"));
		assertTrue(jazz.exists() && beta.exists());
	}

	@Test
	public void screenKeptOnOnlyWhileShown() {
		// With screenCheck on, pausing releases both tabs' wake locks. Resuming acquires new lock
		// objects, while the old ones stay released.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("screenCheck", true).commit();
		start();
		TabSongsActivity songs = (TabSongsActivity) act.tabs[1];
		android.os.PowerManager.WakeLock folderLock = folders().mWakeLock, songsLock = songs.mWakeLock;
		main.pause();
		assertFalse(folderLock.isHeld() || songsLock.isHeld());
		main.resume();
		assertTrue(folders().mWakeLock.isHeld() && songs.mWakeLock.isHeld());
		assertFalse(folderLock.isHeld() || songsLock.isHeld());
	}

	@Test
	public void reloadsStartAfreshAndPicturesMatchInAnyCase() throws java.io.IOException {
		// The second load returns 3 songs, not 6, so loads do not accumulate. An upper-case .JPG
		// is still typed as an image.
		com.lantetro.playerfree.logic.SongLoader loader = new com.lantetro.playerfree.logic.SongLoader(app);
		loader.loadInBackground();
		assertEquals(3, loader.loadInBackground().size());
		File cover = new File(jazz, "Cover.JPG");
		java.nio.file.Files.write(cover.toPath(), new byte[16]);
		assertEquals("image", new com.lantetro.playerfree.logic.FileType().getType(cover));
	}

	@Test
	public void mistakesAreToldNotDone() {
		// Go with nothing playing, a rename containing '/', and a search with no hits each end in
		// a toast. The file stays in place.
		start();
		ListView lv = list(0, R.id.listView1);
		act.findViewById(R.id.bGo).performClick();
		assertEquals(act.getString(R.string.nofileloaded), toast());
		tap(lv, "Music");
		tap(lv, "Rock");
		menu(lv, "Alpha.mp3", R.string.rename);
		((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.foldername)).setText("none/Alpha.mp3");
		ok();
		assertEquals(act.getString(R.string.errorrenaming), toast());
		assertTrue(alpha.exists());
		shadowOf(act).clickMenuItem(1);
		SearchSongActivity search = open(act, SearchSongActivity.class);
		find(search, "zzz");
		assertEquals(search.getString(R.string.noresult), toast());
	}
}
