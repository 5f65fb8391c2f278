/*
 * Lists the folder bookmarks saved in a text file in the app's data directory, returns the chosen
 * folder path to the caller and lets the user delete entries. onCreate loads every line through
 * readRaw into array, then pairs consecutive lines into rows for the adapter. A tap returns the
 * row's path under "dirpath" and finishes. A delete removes the adapter row and then rewrites the
 * file twice through deleteFromFile, so row positions and line pairs must stay aligned. onResume
 * applies the portrait preference each time the screen returns to the foreground.
 */
package com.lantetro.playerfree;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.lantetro.playerfree.adapters.CustomListViewAdapter;
import com.lantetro.playerfree.adapters.RowItem;
import com.lantetro.playerfree.logic.GetSdcardPath;
import com.lantetro.playerfree.logic.PreferenceProfile;
import com.lantetro.playerfree.logic.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public class BookmarksActivity extends ActionBarActivity {
	private int theme;
	private SharedPreferences preferences;
	private Drawable image;
	private CustomListViewAdapter adapter;
	private ListView listBookmarks;
	private List<RowItem> rowItems;
	private File file, dir;
	/**
	 * Id of the single item in the long-press menu, matched in onContextItemSelected.
	 */
	private static final int MENU_DELETE = Menu.FIRST + 1;
	public static String filename = "MySharedString";
	private String sdcard;
	private RowItem itemBook;
	/**
	 * Raw file lines in file order, filled by readRaw and read only while onCreate builds the
	 * rows.
	 */
	private ArrayList<String> array = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		theme = PreferenceProfile.getInstance(this).getTheme();
		Util.setTheme(this);
		setContentView(R.layout.bookmarks);
		Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar_bookmarks);
		setSupportActionBar(toolbar);
		toolbar.setTitle(getString(R.string.bookmarks));
		if (theme != FolderPlayerActivity.COLOR_SCHEME_WHITE)
			toolbar.setTitleTextColor(getResources().getColor(R.color.White));
		sdcard = Environment.getExternalStorageDirectory().getPath();
		image = getResources().getDrawable(R.drawable.directory);
		rowItems = new ArrayList<RowItem>();
		listBookmarks = (ListView) findViewById(R.id.listBookmarks);
		// deleteFromFile rebuilds this same path from dir, so both must agree on the file name.
		dir = GetSdcardPath.getInstance(this).getDataPath();
		file = new File(dir, "bookmarkData.txt");
		// When the file is missing the list is silently empty; the hint toast appears only when
		// the file exists but has no lines.
		if (file.exists()) {
			readRaw();
			int size = array.size();
			if (size != 0) {
				// the file stores each bookmark as two lines: name, then path
				for (int i = 0; i < size - 1; i++) {
					String name = array.get(i).toString();
					String path = array.get(++i).toString();
					itemBook = new RowItem(image, name, path, "");
					rowItems.add(itemBook);
				}
			} else
				Toast.makeText(this, "No bookmarks found. To add a folder to bookmarks long press on folder that you want to bookmark and select 'bookmark' option.", Toast.LENGTH_SHORT).show();
		}

		adapter = new CustomListViewAdapter(this, R.layout.row, rowItems);
		listBookmarks.setAdapter(adapter);

		listBookmarks.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				RowItem selectedValue = adapter.getItem(position);
				String description = selectedValue.getDesc();
				String name = selectedValue.getTitle();
				Intent intent = new Intent();
				intent.putExtra("dirpath", description);
				setResult(Activity.RESULT_OK, intent);
				Toast.makeText(BookmarksActivity.this, name, Toast.LENGTH_SHORT).show();
				finish();
			}
		});
		// Registering the activity gives every row the long-press menu built in
		// onCreateContextMenu.
		listBookmarks.setOnCreateContextMenuListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// "checkboxPortrait" defaults to false, meaning the user's own orientation. It is checked
		// on every resume, so a changed setting applies when this screen comes back.
		boolean portrait = preferences.getBoolean("checkboxPortrait", false);
		if (portrait)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
	}

	/**
	 * Appends every line, untrimmed, to array. A missing file returns with array unchanged. A read
	 * error keeps the lines read so far.
	 */
	private void readRaw() {
		InputStream is = null;
		try {
			is = new FileInputStream(file);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			return;
		}
		InputStreamReader isr = new InputStreamReader(is);
		BufferedReader br = new BufferedReader(isr, 8192);
		String line;
		try {
			do {
				line = br.readLine();
				if (line != null)
					array.add(line);
			} while (line != null);
			isr.close();
			is.close();
			br.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(R.string.delete);
		menu.setHeaderIcon(R.drawable.directory);
		menu.add(0, MENU_DELETE, 0, R.string.delete);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Returns true for any item, so the selection is always treated as handled here.
		super.onContextItemSelected(item);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// The row leaves the adapter first; then deleteFromFile runs once for the path line and
		// once for the name line, removing both lines of the pair. Row n is lines 2n and 2n+1.
		switch (item.getItemId()) {
			case MENU_DELETE:
				adapter.remove(adapter.getItem(info.position));
				deleteFromFile(2 * info.position + 1);
				deleteFromFile(2 * info.position);
				Toast.makeText(this, R.string.bookmarkDel, Toast.LENGTH_SHORT).show();
				break;
		}
		return true;
	}

	/**
	 * Drops the line at index (counted from 0), so a bookmark that shares its name with another
	 * leaves the other alone.
	 */
	public void deleteFromFile(int index) {
		// Copies every line except the one at index into a temp file, then swaps it in. For lines
		// a,b,c,d and index 2, the result is a,b,d. An index past the end copies the file
		// unchanged.
		File inputFile = new File(dir, "bookmarkData.txt");
		File tempFile = new File(dir, "myTempFile.txt");
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(inputFile));
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		PrintWriter pw = null;
		try {
			pw = new PrintWriter(new FileWriter(tempFile));
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		int lineNumber = 0;
		String currentLine;

		try {
			while ((currentLine = br.readLine()) != null) {
				// The post-increment compares before counting, so the first line is index 0.
				if (lineNumber++ == index) {
					continue;
				} else {
					pw.println(currentLine);
					pw.flush();
				}
			}

			pw.close();
			br.close();
			// The original is deleted before the rename, so the temp file can take its name;
			// after a read error it stays as it was.
			inputFile.delete();
			tempFile.renameTo(inputFile);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
