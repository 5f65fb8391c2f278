/*
 * Shows the user's chosen music folders as a list and keeps them in a text file, one path per
 * line. The file lives in the data directory from GetSdcardPath. The add button opens a
 * DirectoryChooserDialog, and the chosen path is appended through writeFile. refreshFolders then
 * rebuilds the list by rereading the whole file. Long-pressing a row opens a delete menu, which
 * removes the row from the adapter and has deleteFromFile rewrite the file without that path.
 * Screen orientation is set again in onResume from the shared preferences.
 */
package com.lantetro.playerfree;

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
import com.lantetro.playerfree.logic.CheckFullVersion;
import com.lantetro.playerfree.logic.DirectoryChooserDialog;
import com.lantetro.playerfree.logic.GetSdcardPath;
import com.lantetro.playerfree.logic.PreferenceProfile;
import com.lantetro.playerfree.logic.ReadMusicFolders;
import com.lantetro.playerfree.logic.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public class MusicFoldersActivity extends ActionBarActivity {

    /**
     * Paths last read by ReadMusicFolders.readRaw; refreshFolders replaces this list each time the
     * data file exists.
     */
    private ArrayList<String> array = new ArrayList<String>();
    public static String filename = "MySharedString";

    private CustomListViewAdapter adapter;
    private List<RowItem> rowItems;
    private Drawable image;
    private String sdcard;
    private RowItem itemBook ;

    private SharedPreferences preferences ;

    private ListView listBookmarks ;

    private File dir ;
    private File file ;

    private int theme ;

    /**
     * The only item this context menu adds, and the id onContextItemSelected switches on.
     */
    private static final int MENU_DELETE = Menu.FIRST + 1;

    String selectedFile = "";
    /**
     * Initial directory handed to the chooser; nothing in this class changes it.
     */
    String m_chosenDir = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept as a field so onResume can read the portrait setting on every resume.
        preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext()) ;

        theme = PreferenceProfile.getInstance(this).getTheme() ;
        // The theme is applied before setContentView, because Android only styles views inflated
        // after a theme is set.
        Util.setTheme(this) ;

        setContentView(R.layout.bookmarks);

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar_bookmarks);
        setSupportActionBar(toolbar);
        toolbar.setTitle(
                getString(R.string.music_folders));
        // The white scheme keeps the toolbar's default title color; every other scheme gets white
        // title text.
        if(theme!= FolderPlayerActivity.COLOR_SCHEME_WHITE) {
            toolbar.setTitleTextColor(getResources().getColor(R.color.White));
        }

        sdcard = Environment.getExternalStorageDirectory().getPath();
        image = getResources().getDrawable(R.drawable.directory);


        rowItems = new ArrayList<RowItem>();

        dir = GetSdcardPath.getInstance(this).getDataPath() ;
        // Each line of this file is one folder path; writeFile appends to it and deleteFromFile
        // rewrites it.
        file = new File(dir,"musicFoldersData.txt");

        adapter = new CustomListViewAdapter(this, R.layout.row, rowItems);

        listBookmarks = (ListView)findViewById(R.id.listBookmarks);

        listBookmarks.setAdapter(adapter);


        // The first fill runs before the add button is wired, so the hint toast shows at once if
        // nothing is stored yet.
        refreshFolders();

        com.getbase.floatingactionbutton.FloatingActionButton add = (com.getbase.floatingactionbutton.FloatingActionButton)findViewById(R.id.bAddFolders);
        add.setVisibility(View.VISIBLE);

        // The grey scheme always styles the button, but the blue, green, white and red schemes do
        // so only when CheckFullVersion reports the full version installed; otherwise the button
        // keeps its layout look.
        if(theme == FolderPlayerActivity.COLOR_SCHEME_GREY){

            add.setColorNormalResId(R.color.grey_600);
            add.setColorPressedResId(R.color.grey_800);
            add.setIcon(R.drawable.add);

        } else if(theme == FolderPlayerActivity.COLOR_SCHEME_BLUE){

            if(CheckFullVersion.getInstance(this).isFullInstalled()) {
                add.setColorNormalResId(R.color.light_blue_700);
                add.setColorPressedResId(R.color.light_blue_900);
                add.setIcon(R.drawable.add);

            }

        } else if(theme == FolderPlayerActivity.COLOR_SCHEME_GREEN){

            if(CheckFullVersion.getInstance(this).isFullInstalled()) {
                add.setColorNormalResId(R.color.light_green_700);
                add.setColorPressedResId(R.color.light_green_900);
                add.setIcon(R.drawable.add);

            }

        } else if(theme == FolderPlayerActivity.COLOR_SCHEME_WHITE){

            if(CheckFullVersion.getInstance(this).isFullInstalled()) {
                add.setColorNormalResId(R.color.grey_600);
                add.setColorPressedResId(R.color.grey_800);
                add.setIcon(R.drawable.add);

            }

        } else if(theme == FolderPlayerActivity.COLOR_SCHEME_RED){

            if(CheckFullVersion.getInstance(this).isFullInstalled()) {
                add.setColorNormalResId(R.color.red_600);
                add.setColorPressedResId(R.color.red_800);
                add.setIcon(R.drawable.add);

            }

        }

        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                DirectoryChooserDialog directoryChooserDialog =
                        new DirectoryChooserDialog(MusicFoldersActivity.this,
                                new DirectoryChooserDialog.ChosenDirectoryListener()
                                {
                                    @Override
                                    public void onChosenDir(String chosenDir)
                                    {
                                        selectedFile = chosenDir;

                                        // The path is appended with no duplicate check, so picking
                                        // the same folder twice gives two rows, and the refresh
                                        // right after makes the new row appear.
                                        writeFile(selectedFile);
                                        refreshFolders();
                                    }
                                });
                // Toggle new folder button enabling
                directoryChooserDialog.setNewFolderEnabled(false);
                // Load directory chooser dialog for initial 'm_chosenDir' directory.
                // The registered callback will be called upon final directory selection.
                directoryChooserDialog.chooseDirectory(m_chosenDir);

            }
        });

    }

    /**
     * Rebuilds the rows from the data file. A missing file or an empty list shows the hint toast.
     * A null result from readRaw shows nothing and adds no rows.
     */
    private void refreshFolders(){

        if(file.exists()){

            array = ReadMusicFolders.readRaw(file) ;

            if(array != null) {

                // The current adapter is emptied before the rows read from the file are added.
                adapter.clear();
                int size = array.size();

                if(size != 0) {
                    for (int i = 0; i < size; i++) {
                        String title = array.get(i).toString();

                        itemBook = new RowItem(image, title, "", "");
                        rowItems.add(itemBook);

                    }

                }else{
                    Toast.makeText(this,"Press add icon to select folder to be used for Folders.",Toast.LENGTH_SHORT).show();
                }

            }

        }else{
            Toast.makeText(this,"Press add icon to select folder to be used for Folders.",Toast.LENGTH_SHORT).show();
        }


        // A fresh adapter is set on every refresh, and the context menu listener is registered
        // here, so long-press delete only works once refreshFolders has run.
        adapter = new CustomListViewAdapter(this, R.layout.row, rowItems);

        listBookmarks.setAdapter(adapter);
        listBookmarks.setOnCreateContextMenuListener(this);


    }

    protected void onResume() {
        super.onResume();


        // With the preference unset this defaults to false, which gives SCREEN_ORIENTATION_USER.
        boolean portrait = preferences.getBoolean("checkboxPortrait", false);

        if (portrait) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }

    }

    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.delete);
        menu.setHeaderIcon(R.drawable.directory);

        menu.add(0, MENU_DELETE, 0, R.string.delete);

    }

    /**
     * Deletes the long-pressed folder. info.position indexes the current adapter, so the row and
     * the title come from the same list the user sees.
     */
    public boolean onContextItemSelected(MenuItem item) {
        super.onContextItemSelected(item);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();

        RowItem selectedValue = adapter.getItem(info.position) ;
        // The title is taken before the row is removed, since after removal the position would
        // point at a different row or at none.
        String deleteName = selectedValue.getTitle();

        switch (item.getItemId()) {

            case MENU_DELETE: {

                // The row leaves the screen before the file is rewritten, so the display changes
                // even if the rewrite fails.
                adapter.remove(adapter.getItem(info.position));

                deleteFromFile(deleteName);

                Toast.makeText(this, R.string.bookmarkDel, Toast.LENGTH_SHORT).show();
                break;
            }
    }

    // Returns true for any item, so the menu event is always consumed here.
    return true;
    }

    /**
     * Copies every line except matches into myTempFile.txt beside the data file, then swaps the
     * copy in. A match is a line equal to the given path after trimming. For example, with the
     * lines "/a", " /a " and "/b", deleting "/a" leaves only "/b".
     */
    public void deleteFromFile(String line) {

        File tempFile = new File(dir,"myTempFile.txt");

        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(file));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        PrintWriter pw = null;
        try {
            pw = new PrintWriter(new FileWriter(tempFile));
        } catch (IOException e) {
            e.printStackTrace();
        }
        String lineToRemove = line;
        String currentLine;

        try {
            while((currentLine = br.readLine()) != null) {
                // trim whitespace when comparing with lineToRemove
                String trimmedLine = currentLine.trim();

                if(trimmedLine.equals(lineToRemove)) continue;
                // Kept lines are written as read, with their whitespace untouched.
                pw.println(currentLine);
                pw.flush();
            }
            pw.close();
            br.close();
            // The original is deleted first so the temp file can take its name; after a read
            // error it stays as it was.
            file.delete();
            tempFile.renameTo(file);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Appends one path line. The second FileWriter argument opens the file in append mode, and
     * FileWriter creates the file if it is absent.
     */
    private void writeFile(String path){

        try {
            PrintWriter pw = new PrintWriter(new FileWriter(file,true)) ;
            pw.println(path);
            pw.flush();
            pw.close() ;
            Toast.makeText(this, "Added.", Toast.LENGTH_SHORT).show();


        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(this, "File not found.", Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            e.printStackTrace();

        }
    }

}
