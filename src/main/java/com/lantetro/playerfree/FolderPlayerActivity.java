package com.lantetro.playerfree;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.lantetro.playerfree.intro.MyIntro;
import com.lantetro.playerfree.logic.CheckFullVersion;
import com.lantetro.playerfree.logic.PreferenceProfile;
import com.lantetro.playerfree.logic.Util;
import com.lantetro.playerfree.service.DownloadAlbumArtService;

/**
 * The main screen: the folders, songs, player and cloud tabs in a pager. Back goes to the visible
 * tab first, and the options menu starts what the tabs do not start themselves.
 */
public class FolderPlayerActivity extends ActionBarActivity {

	public static int COLOR_SCHEME_BLACK = 1;
	public static int COLOR_SCHEME_GREY = 2;
	public static int COLOR_SCHEME_BLUE = 3;
	public static int COLOR_SCHEME_GREEN = 4;
	public static int COLOR_SCHEME_WHITE = 5;
	public static int COLOR_SCHEME_RED = 6;

	// Set to ask the folders tab for one reload of its listing on its next resume.
	public static boolean active = false;
	public static FolderPlayerActivity mFolderPlayerActivity;

	private static final int MENU_SEARCH = 1, MENU_SLEEP = 2, MENU_LYRICS = 3, MENU_CAR_MODE = 4,
			MENU_MUSIC_FOLDERS = 5, MENU_COVER_ART = 6, MENU_SETTINGS = 7, MENU_THEME = 8,
			MENU_INTRO = 9, MENU_ABOUT = 10;
	private static final int[] SLEEP_MINUTES = { 15, 30, 45, 60, 90, 120 };

	ViewPager pager;
	Fragment[] tabs = new Fragment[4];

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.setTheme(this);
		setContentView(R.layout.folder_player);
		mFolderPlayerActivity = this;

		Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle(getString(R.string.app_name));
		if (PreferenceProfile.getInstance(this).getTheme() != COLOR_SCHEME_WHITE)
			toolbar.setTitleTextColor(getResources().getColor(R.color.White));

		pager = (ViewPager) findViewById(R.id.pager);
		pager.setOffscreenPageLimit(3);
		pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			final int[] titles = { R.string.folders, R.string.songs, R.string.player, R.string.cloud };

			@Override
			public Fragment getItem(int position) {
				switch (position) {
				case 0:
					return new TabStartActivity();
				case 1:
					return new TabSongsActivity();
				case 2:
					return new TabPlayerActivity();
				default:
					return new TabCloudActivity();
				}
			}

			// Restored fragments come back through here too, so the tabs are always the live ones.
			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				tabs[position] = (Fragment) super.instantiateItem(container, position);
				return tabs[position];
			}

			@Override
			public int getCount() {
				return tabs.length;
			}

			@Override
			public CharSequence getPageTitle(int position) {
				return getString(titles[position]);
			}
		});
	}

	/**
	 * Under singleTask a file opened from another app while this screen is open arrives here. It
	 * becomes the activity's intent, and the folders tab binds anew, so that it notes the file on
	 * resume and its service connection opens and plays it, as at start.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		((TabStartActivity) tabs[0]).bindAgain();
	}

	@Override
	public void onBackPressed() {
		Fragment tab = tabs[pager.getCurrentItem()];
		if (tab instanceof TabStartActivity && ((TabStartActivity) tab).myOnKeyDown())
			return;
		if (tab instanceof TabCloudActivity && ((TabCloudActivity) tab).myOnKeyDown())
			return;
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_SEARCH, Menu.NONE, R.string.search);
		menu.add(Menu.NONE, MENU_SLEEP, Menu.NONE, R.string.sleeptimer);
		menu.add(Menu.NONE, MENU_LYRICS, Menu.NONE, R.string.lyrics);
		menu.add(Menu.NONE, MENU_CAR_MODE, Menu.NONE, R.string.carMode);
		menu.add(Menu.NONE, MENU_MUSIC_FOLDERS, Menu.NONE, R.string.music_folders);
		menu.add(Menu.NONE, MENU_COVER_ART, Menu.NONE, R.string.downloading_missing_cover_art);
		menu.add(Menu.NONE, MENU_SETTINGS, Menu.NONE, R.string.settings);
		menu.add(Menu.NONE, MENU_THEME, Menu.NONE, R.string.theme);
		menu.add(Menu.NONE, MENU_INTRO, Menu.NONE, R.string.intro);
		menu.add(Menu.NONE, MENU_ABOUT, Menu.NONE, R.string.abouta);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_SEARCH:
			((TabStartActivity) tabs[0]).searchSong(this);
			return true;
		case MENU_SLEEP:
			String[] times = new String[SLEEP_MINUTES.length];
			for (int i = 0; i < times.length; i++)
				times[i] = SLEEP_MINUTES[i] + " min";
			new AlertDialog.Builder(this).setTitle(R.string.sleeptimer)
					.setItems(times, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							((TabPlayerActivity) tabs[2]).startRepeatingTask(SLEEP_MINUTES[which] * 60);
						}
					}).show();
			return true;
		case MENU_LYRICS:
			((TabPlayerActivity) tabs[2]).startLirics(this);
			return true;
		case MENU_CAR_MODE:
			startActivity(new Intent(this, CarMode.class));
			return true;
		case MENU_MUSIC_FOLDERS:
			active = true;
			startActivity(new Intent(this, MusicFoldersActivity.class));
			return true;
		case MENU_COVER_ART:
			startService(new Intent(this, DownloadAlbumArtService.class));
			return true;
		case MENU_SETTINGS:
			active = true;
			startActivity(new Intent(this, SettingsActivity.class));
			return true;
		case MENU_THEME:
			new AlertDialog.Builder(this).setTitle(R.string.theme)
					.setItems(R.array.themes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The schemes are numbered in the order of the list, from 1. Those after grey
							// need the unlocker, as Drive does; without it the scheme stays as it is.
							if (which + 1 > COLOR_SCHEME_GREY
									&& !CheckFullVersion.getInstance(FolderPlayerActivity.this).isFullInstalled()) {
								Util.showToast(FolderPlayerActivity.this,
										"Please get an unlocker of Acme Folder Player to unlock this feature.");
								return;
							}
							PreferenceProfile.getInstance(FolderPlayerActivity.this).storeTheme(which + 1);
							recreate();
						}
					}).show();
			return true;
		case MENU_INTRO:
			startActivity(new Intent(this, MyIntro.class).putExtra("show", true));
			return true;
		case MENU_ABOUT:
			startActivity(new Intent(this, AboutActivity.class));
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
