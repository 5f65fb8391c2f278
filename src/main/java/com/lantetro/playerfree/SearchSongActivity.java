/*
 * Lets the user search music files by name and returns the picked file's path to the calling
 * activity. At creation it queries MediaStore once for the paths of all music entries and stores
 * them in allSongs. Pressing the keyboard's search action filters those paths by file name into
 * name-and-path pairs, and setList turns each pair into a row. Tapping a row puts the path in the
 * "dir" extra, sets RESULT_OK and finishes.
 */
package com.lantetro.playerfree;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lantetro.playerfree.adapters.CustomListViewAdapter;
import com.lantetro.playerfree.adapters.RowItem;
import com.lantetro.playerfree.logic.FileType;
import com.lantetro.playerfree.logic.PreferenceProfile;
import com.lantetro.playerfree.logic.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SearchSongActivity extends ActionBarActivity {

    private CustomListViewAdapter adapter;
    private List<RowItem> rowItems;
    private Drawable image;
    private String sdcard;

    private RowItem itemBook ;

    private FileType type ;

    private ListView listSongs ;

    private EditText searchText ;

    private int theme ;

    /**
     * After the first search this refers to the same list as songs, because performSearch assigns
     * getSong's result to it.
     */
    private List<String> array = new ArrayList<String>();

    private List<String> externalStorage = new ArrayList<String>();

    /**
     * Every music file path collected from MediaStore; getSong filters it.
     */
    List<String> allSongs = new ArrayList<String>();
    /**
     * Alternating entries: a file name, then that file's absolute path.
     */
    List <String>songs = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        theme = PreferenceProfile.getInstance(this).getTheme() ;
        Util.setTheme(this) ;

        setContentView(R.layout.search);

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar_search);
        setSupportActionBar(toolbar);
        toolbar.setTitle(
                getString(R.string.search));
        if(theme!= FolderPlayerActivity.COLOR_SCHEME_WHITE) {
            toolbar.setTitleTextColor(getResources().getColor(R.color.White));
        }

        listSongs = (ListView)findViewById(R.id.listSongs);

        searchText = (EditText)findViewById(R.id.etSearch);

        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the search action is handled and reports true; other editor actions fall
                // through to default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    performSearch();
                    handled = true;
                }
                return handled;
            }
        });

        sdcard = Environment.getExternalStorageDirectory().getPath();
        image = getResources().getDrawable(R.drawable.music);


        rowItems = new ArrayList<RowItem>();

        adapter = new CustomListViewAdapter(this, R.layout.row, rowItems);

        type = new FileType() ;

        // Songs are loaded once here, so media added later only appears when the activity is
        // recreated.
        getSongs();


    }

    /**
     * Cuts the last segment off the public DCIM path and returns what precedes it. For example,
     * "/storage/emulated/0/DCIM" gives dir "DCIM", and the split yields "/storage/emulated/0/".
     */
    public String getSDCardDirectory()
    {
        String dcimPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString();
        String dir = dcimPath.substring(dcimPath.lastIndexOf('/') + 1);
        System.out.println(dir);
        String sdcardPath = dcimPath.split(dir)[0];
        System.out.println(sdcardPath);
        return sdcardPath;

    }

    public void performSearch(){

        String search = searchText.getText().toString() ;

        // On later searches array and songs are the same object, so this clear also empties songs
        // before getSong refills it.
        array.clear();
        adapter.clear();

        array = getSong(search);
        setList();
    }

    /**
     * Matches are case-insensitive substring tests on the file name only, not on folders in the
     * path, and each match adds two entries to songs.
     */
    public List<String> getSong(String name){

        for (int i = 0; i < allSongs.size(); i++) {
            File f = new File(allSongs.get(i).toString());
            if(f.getName().toLowerCase().contains(name.toLowerCase())){
                songs.add(f.getName());
                songs.add(f.getAbsolutePath());
            }
        }

        return songs;
    }

    public void getSongs(){

        Cursor mCursor = null;

        // Only entries MediaStore flags as music are read, and DATA is the single projected
        // column, so column 0 holds the file path.
        String            mSelection = "is_music != 0";
        String[]          mProjection     = new String[]{ MediaStore.Audio.Media.DATA };
        mCursor = getContentResolver().query( MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                mProjection,
                mSelection,
                null,
                null);

        if (mCursor != null) {
            while (mCursor.moveToNext()) {
                allSongs.add(mCursor.getString(0));
            }
            mCursor.close();
        }

    }

    /**
     * Walks the tree depth-first and adds files that FileType reports as "mp3". A null root, or a
     * directory whose listing returns null, ends that branch quietly.
     */
    public void getAllMusicFromExternalSD(File root) {
        if (root == null)
            return;

        File[] list = root.listFiles();
        if (list == null)
            return;

        for (File f : list) {

            if (f.isDirectory()) {
                getAllMusicFromExternalSD(f);

            } else {
                if (type.getType(f).equals("mp3")) {
                    allSongs.add(f.getAbsolutePath());

                }
            }

        }

    }

    public void setList(){

        int size = array.size();

        if(size!=0) {

            // The loop steps two entries per pass: i reads the name and ++i the path. With four
            // entries, passes start at i=0 and i=2, and i=4 stops the loop.
            for (int i = 0; i < size - 1; i++) {
                String title = array.get(i).toString();
                String desc = array.get(++i).toString();

                itemBook = new RowItem(image, title, desc, "");
                rowItems.add(itemBook);

            }

            adapter = new CustomListViewAdapter(this, R.layout.row, rowItems);

            listSongs.setAdapter(adapter);

            listSongs.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {


                    RowItem selectedValue = adapter.getItem(position) ;
                    // The description holds the absolute path from the pair, which is what the
                    // caller gets back.
                    String songPath = selectedValue.getDesc();

                    Intent data = new Intent();
                    data.putExtra("dir", songPath);

                    setResult(RESULT_OK, data);

                    finish();

                }
            });

        }else{

            Toast.makeText(this,R.string.noresult,Toast.LENGTH_SHORT).show();

        }
    }

}
