/*
 * Robolectric tests that drive the start-up path: the launcher intent opens the intro, the intro
 * hands off to the permission check, and that check opens the main screen, whose pager, Back
 * handling and options menu are then exercised. Each test builds real activities and asserts on
 * the intents that Robolectric's shadows record as started. The intro flag stored through
 * PreferenceProfile is the state shared between launches. getNextStartedActivity takes recorded
 * intents off a queue, so within one test each check sees only the starts that earlier checks left
 * unread.
 */
package com.lantetro.playerfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.lantetro.playerfree.intro.MyIntro;
import com.lantetro.playerfree.logic.PreferenceProfile;
import com.lantetro.playerfree.service.DownloadAlbumArtService;
import com.lantetro.playerfree.service.MusicService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** The start: launcher, intro, permissions, the main screen's tabs, Back and the options menu. */
public class StartTest extends AppRun {

	/**
	 * setup() runs the activity through create, start, resume and visible, so any decision made in
	 * onCreate, such as finishing at once, has already happened when get() returns.
	 */
	private MyIntro launch(Intent intent) {
		return Robolectric.buildActivity(MyIntro.class, intent).setup().get();
	}

	/**
	 * The intent the home screen would send, resolved from the manifest by the package manager.
	 */
	private Intent launcher() {
		return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
	}

	/**
	 * Shared body for the Done and Skip tests. The first assertFalse proves that a fresh start
	 * shows the intro rather than passing straight on; the click must then finish it, store the
	 * flag and start CheckPermissions.
	 */
	private void introButtonOpensPermissions(int button) {
		MyIntro intro = launch(launcher());
		assertFalse(intro.isFinishing());
		intro.findViewById(button).performClick();
		assertTrue(intro.isFinishing());
		// Read back with no idling in between, so this holds only if the click handler writes the
		// flag before it returns.
		assertTrue(PreferenceProfile.getInstance(app).getIntroState());
		assertEquals(CheckPermissions.class.getName(),
				shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void introDoneStoresTheFlagAndOpensThePermissionCheck() {
		// The button id comes from the AppIntro library's resources, not from the app's R.
		introButtonOpensPermissions(com.github.paolorotolo.appintro.R.id.done);
	}

	@Test
	public void introSkipStoresTheFlagAndOpensThePermissionCheck() {
		introButtonOpensPermissions(com.github.paolorotolo.appintro.R.id.skip);
	}

	@Test
	public void aSecondStartGoesPastTheIntroUnlessAskedToShowIt() {
		// Stands for an earlier run that got past the intro.
		PreferenceProfile.getInstance(app).storeIntroSate(true);
		MyIntro second = launch(launcher());
		// With the flag set, the intro finishes itself during setup and forwards to the permission
		// check.
		assertTrue(second.isFinishing());
		assertEquals(CheckPermissions.class.getName(),
				shadowOf(second).getNextStartedActivity().getComponent().getClassName());
		// The "show" extra, the one the menu sends (see theMenuStartsEachScreen), keeps the intro
		// open even though the flag is set.
		MyIntro shown = launch(new Intent(app, MyIntro.class).putExtra("show", true));
		assertFalse(shown.isFinishing());
	}

	@Test
	public void thePermissionCheckAsksForWhatIsMissingThenOpensTheMainScreen() {
		// Denying READ_PHONE_STATE makes at least that permission missing, so the check has
		// something to ask for.
		shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
		CheckPermissions check = Robolectric.buildActivity(CheckPermissions.class).setup().get();
		// Robolectric records requestPermissions as a started activity with this action, and that
		// is how the test sees the request.
		assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(check).getNextStartedActivity().getAction());
		assertEquals(Manifest.permission.READ_PHONE_STATE,
				shadowOf(check).getLastRequestedPermission().requestedPermissions[0]);
		// An empty result with request code 1 is delivered. The activity still opens the main
		// screen, so moving on does not depend on a grant being reported.
		check.onRequestPermissionsResult(1, new String[0], new int[0]);
		assertEquals(FolderPlayerActivity.class.getName(),
				shadowOf(check).getNextStartedActivity().getComponent().getClassName());
		assertTrue(check.isFinishing());
	}

	@Test
	public void theMainScreenShowsTheFourTabs() {
		FolderPlayerActivity player = startApp();
		ViewPager pager = (ViewPager) player.findViewById(R.id.pager);
		assertEquals(4, pager.getAdapter().getCount());
		assertEquals("Folders", pager.getAdapter().getPageTitle(0));
		// tabs is the activity's array of tab fragments, and its index matches the pager position.
		assertTrue(player.tabs[0] instanceof TabStartActivity);
		assertTrue(player.tabs[1] instanceof TabSongsActivity);
		assertTrue(player.tabs[2] instanceof TabPlayerActivity);
		assertTrue(player.tabs[3] instanceof TabCloudActivity);
		// Only the first page is marked visible at start, so the Cloud tab at index 3 reports
		// false.
		assertTrue(player.tabs[0].getUserVisibleHint());
		assertFalse(player.tabs[3].getUserVisibleHint());
	}

	@Test
	public void backGoesUpAFolderBeforeItLeaves() {
		FolderPlayerActivity player = startApp();
		TextView path = (TextView) player.findViewById(R.id.path);
		String start = path.getText().toString();
		// On the Folders tab, Back walks up one directory in the path view. For example, a start
		// of /x/Music/Rock would show /x/Music. idle() lets the posted update run before the text
		// is read.
		player.onBackPressed();
		idle();
		assertFalse(player.isFinishing());
		assertEquals(new java.io.File(start).getParent(), path.getText().toString());
		((ViewPager) player.findViewById(R.id.pager)).setCurrentItem(3, false);
		player.onBackPressed();
		assertTrue(player.isFinishing());
	}

	/**
	 * Returns the class of the activity that the menu item started, or null if it started none. It
	 * takes the next recorded intent off the queue, so earlier starts must already have been read.
	 */
	private String startedBy(FolderPlayerActivity player, int item) {
		shadowOf(player).clickMenuItem(item);
		Intent started = shadowOf(player).getNextStartedActivity();
		return started == null ? null : started.getComponent().getClassName();
	}

	@Test
	public void theMenuStartsEachScreen() {
		FolderPlayerActivity player = startApp();
		// The numbers are menu item ids; clickMenuItem looks each item up by its id.
		assertEquals(SearchSongActivity.class.getName(), startedBy(player, 1));
		assertEquals(CarMode.class.getName(), startedBy(player, 4));
		assertEquals(MusicFoldersActivity.class.getName(), startedBy(player, 5));
		assertTrue(FolderPlayerActivity.active);
		assertEquals(SettingsActivity.class.getName(), startedBy(player, 7));
		// Item 9 reopens the intro with the "show" extra.
		shadowOf(player).clickMenuItem(9);
		assertTrue(shadowOf(player).getNextStartedActivity().hasExtra("show"));
		assertEquals(AboutActivity.class.getName(), startedBy(player, 10));
		shadowOf(player).clickMenuItem(6);
		// Starts of MusicService can be queued ahead of the download service, so those are skipped
		// until another service appears.
		Intent service = shadowOf(app).getNextStartedService();
		while (service.getComponent().getClassName().equals(MusicService.class.getName()))
			service = shadowOf(app).getNextStartedService();
		assertEquals(DownloadAlbumArtService.class.getName(), service.getComponent().getClassName());
	}

	@Test
	public void theMenuDialogsSetTheSleepTimerAndTheTheme() {
		FolderPlayerActivity player = startApp();
		// Item 2 opens the sleep-timer list. Choosing its first entry sets a timer, and that is
		// what makes the stop button visible.
		shadowOf(player).clickMenuItem(2);
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
		View stop = player.findViewById(R.id.bStopSleep);
		assertEquals(View.VISIBLE, stop.getVisibility());
		shadowOf(player).clickMenuItem(8);
		AlertDialog themes = ShadowAlertDialog.getLatestAlertDialog();
		// The second theme entry, at position 1, is stored as COLOR_SCHEME_GREY.
		themes.getListView().performItemClick(null, 1, 1);
		assertEquals(FolderPlayerActivity.COLOR_SCHEME_GREY, PreferenceProfile.getInstance(app).getTheme());
		// Item 3 opens a dialog whose title is the "missing" string.
		shadowOf(player).clickMenuItem(3);
		assertEquals(app.getString(R.string.missing),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}
}
