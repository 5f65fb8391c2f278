/*
 * Covers the settings screen, the colour schemes and the About screen, all opened from the main
 * activity's options menu. menu() clicks an item and builds the activity from the intent it
 * started; chooseTheme() clicks the theme item and then a row of the dialog that opens. The chosen
 * scheme is stored through PreferenceProfile, so each test ends by storing black again. Paid
 * schemes depend on an unlocker package, which unlock() installs through the shadow package
 * manager.
 */
package com.lantetro.playerfree;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lantetro.playerfree.adapters.RowItem;
import com.lantetro.playerfree.logic.PreferenceProfile;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

/** The settings screen, the colour schemes and the About screen, all reached from the main screen's menu. */
public class SettingsThemeAboutTest extends AppRun {
	/**
	 * Item ids passed to clickMenuItem; they must match the ids in the main screen's options menu.
	 */
	static final int MENU_SETTINGS = 7, MENU_THEME = 8, MENU_ABOUT = 10;

	@After
	public void blackAgain() {
		PreferenceProfile.getInstance(app).storeTheme(FolderPlayerActivity.COLOR_SCHEME_BLACK);
	}

	/** Picks an item of the main screen's options menu and starts the screen it opens. */
	<T extends Activity> T menu(int item, Class<T> screen) {
		shadowOf(main.get()).clickMenuItem(item);
		// The started activity is only recorded under Robolectric, so it is built from that intent
		// and taken through its setup here.
		return Robolectric.buildActivity(screen, shadowOf(main.get()).getNextStartedActivity()).setup().get();
	}

	/** Chooses a colour scheme from the theme dialog: 0 black, 1 grey, 2 blue, 3 green, 4 white, 5 red. */
	void chooseTheme(int item) {
		shadowOf(main.get()).clickMenuItem(MENU_THEME);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		// idle() runs what the choice posted before any colour is read.
		idle();
	}

	int color(int id) {
		// Single-argument getColor reads the resource colour without a theme.
		return app.getResources().getColor(id);
	}

	static int background(Activity screen) {
		// Fails with ClassCastException if the screen's window background is not a plain colour.
		return ((ColorDrawable) screen.getWindow().getDecorView().getBackground()).getColor();
	}

	void unlock() {
		// Installs a package under the unlocker's name, with a matching applicationInfo. Paid
		// schemes are allowed only while it is present.
		PackageInfo unlocker = new PackageInfo();
		unlocker.packageName = "com.lantetro.playerunlocker";
		unlocker.applicationInfo = new ApplicationInfo();
		unlocker.applicationInfo.packageName = unlocker.packageName;
		shadowOf(app.getPackageManager()).installPackage(unlocker);
	}

	@Test
	public void changedSettingsShowInTheFoldersTab() {
		startApp();
		SettingsActivity settings = menu(MENU_SETTINGS, SettingsActivity.class);
		((EditTextPreference) settings.findPreference("homePath")).setText(rock.getAbsolutePath());
		((ListPreference) settings.findPreference("Sortlist")).setValue("2");
		((ListPreference) settings.findPreference("listMode")).setValue("1");
		((ListPreference) settings.findPreference("sizeList")).setValue("3");
		((CheckBoxPreference) settings.findPreference("checkboxPortrait")).setChecked(true);
		// Pausing and resuming the main activity makes it show the changed settings.
		main.pause().resume();
		idle();
		ListView list = (ListView) main.get().tabs[0].getView().findViewById(R.id.listView1);
		ListAdapter rows = list.getAdapter();
		// The home path is the rock folder, and sort order "2" puts Beta before Alpha in rows 1
		// and 2.
		assertEquals("Beta.mp3", ((RowItem) rows.getItem(1)).getTitle());
		assertEquals("Alpha.mp3", ((RowItem) rows.getItem(2)).getTitle());
		// List mode "1" leaves the detail line empty, and size "3" gives 16 sp titles.
		assertEquals("", ((RowItem) rows.getItem(1)).getDetail());
		TextView title = (TextView) rows.getView(1, null, list).findViewById(R.id.rowtext);
		assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, app.getResources().getDisplayMetrics()),
				title.getTextSize(), 0.01f);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.get().getRequestedOrientation());
	}

	@Test
	public void settingsScreenDefaultsAreTheDefaultsTheCodeReads() {
		// With readAgain set to true, every default in preferences.xml is written. The map must
		// match exactly, so adding or renaming a preference in that file requires updating this
		// test.
		PreferenceManager.setDefaultValues(app, R.xml.preferences, true);
		Map<String, Object> expected = new HashMap<String, Object>();
		for (String key : new String[] { "checkboxPortrait", "screenCheck", "stopAfterOneSong", "audioFocus",
				"audioFocusLost", "resumePlayback", "resumeHeadset", "pauseHeadset", "lockCheck" })
			expected.put(key, false);
		expected.put("trackCounter", true);
		expected.put("viewMode", "1");
		expected.put("listMode", "2");
		expected.put("Sortlist", "1");
		expected.put("sizeList", "1");
		expected.put("playBackOptionFolder", "1");
		expected.put("homePath", "");
		assertEquals(expected, PreferenceManager.getDefaultSharedPreferences(app).getAll());
	}

	@Test
	public void chosenThemeStylesTheScreens() {
		startApp();
		// Grey needs no unlocker; with it, the About screen gets a white background and black
		// button text.
		chooseTheme(1);
		assertEquals(FolderPlayerActivity.COLOR_SCHEME_GREY, PreferenceProfile.getInstance(app).getTheme());
		assertEquals(color(R.color.grey_800), main.get().getWindow().getStatusBarColor());
		AboutActivity about = menu(MENU_ABOUT, AboutActivity.class);
		assertEquals(Color.WHITE, background(about));
		assertEquals(Color.BLACK, ((Button) about.findViewById(R.id.bContactUs)).getCurrentTextColor());
	}

	@Test
	public void paidThemeWithTheFullVersion() {
		unlock();
		startApp();
		// Row 5 is red, a paid scheme, allowed here because the unlocker is installed.
		chooseTheme(5);
		assertEquals(color(R.color.red_800), main.get().getWindow().getStatusBarColor());
		AboutActivity about = menu(MENU_ABOUT, AboutActivity.class);
		assertEquals(color(R.color.red_800), about.getWindow().getStatusBarColor());
		assertEquals(Color.BLACK, ((Button) about.findViewById(R.id.bInstallFlappy)).getCurrentTextColor());
	}

	@Test
	public void paidThemeNeedsTheUnlocker() {
		startApp();
		// Without the unlocker, blue is refused: black stays stored and the toast mentions the
		// unlocker.
		chooseTheme(2);
		assertEquals(FolderPlayerActivity.COLOR_SCHEME_BLACK, PreferenceProfile.getInstance(app).getTheme());
		assertTrue(ShadowToast.getTextOfLatestToast().contains("unlocker"));
		assertNotEquals(Color.BLACK, ((TextView) main.get().findViewById(R.id.path)).getCurrentTextColor());
		unlock();
		chooseTheme(2);
		assertEquals(color(R.color.light_blue_900), main.get().getWindow().getStatusBarColor());
		// Once the unlocker is gone, the stored paid scheme falls back to black.
		shadowOf(app.getPackageManager()).removePackage("com.lantetro.playerunlocker");
		// About reads the stored scheme and shows black styling.
		AboutActivity about = menu(MENU_ABOUT, AboutActivity.class);
		assertEquals(Color.BLACK, background(about));
		assertNotEquals(color(R.color.light_blue_900), about.getWindow().getStatusBarColor());
		assertNotEquals(Color.BLACK, ((Button) about.findViewById(R.id.bContactUs)).getCurrentTextColor());
	}

	@Test
	public void aboutScreenLinksAndButtons() {
		startApp();
		AboutActivity about = menu(MENU_ABOUT, AboutActivity.class);
		assertEquals(app.getString(R.string.abouta), ((Toolbar) about.findViewById(R.id.my_awesome_toolbar_about)).getTitle());
		Spanned licence = (Spanned) ((TextView) about.findViewById(R.id.tvLicence)).getText();
		// The licence text carries a link span to the Apache licence.
		assertEquals("http://www.apache.org/licenses/LICENSE-2.0",
				licence.getSpans(0, licence.length(), URLSpan.class)[0].getURL());
		int[] stores = { R.id.bInstallASS, R.id.bInstallLantetro, R.id.bInstallFlappy };
		String[] apps = { "com.lantetro.searchsdcard", "com.lantetro.explorer", "com.lantetro.jumpy" };
		// Each store button starts a VIEW intent for the store page of the package at the same
		// index.
		for (int i = 0; i < stores.length; i++) {
			about.findViewById(stores[i]).performClick();
			Intent store = shadowOf(about).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, store.getAction());
			assertEquals("market://details?id=" + apps[i], store.getDataString());
		}
		about.findViewById(R.id.bContactUs).performClick();
		// Contact opens a chooser wrapped around a SEND intent, with type "text/email" and subject
		// "Feedback".
		Intent chooser = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("text/email", mail.getType());
		assertEquals("Feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
	}
}
