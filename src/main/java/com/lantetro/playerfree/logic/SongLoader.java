/*
 * Loads the device's songs from the Android media store into Song objects on a background loader
 * thread. makeSongCursor chooses the query: when the folder list file in the app data folder has
 * lines, one prefix query per line, joined with a MergeCursor; otherwise every music entry with a
 * non-empty title. getOrder picks the sort column from the "Sortlist" preference. Both static
 * helpers read the static context and musicFolder that the constructor sets, so a SongLoader must
 * be built before they are called.
 */
package com.lantetro.playerfree.logic;

import android.content.Context;
import android.database.Cursor;
import android.database.MergeCursor;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SongLoader extends WrappedAsyncTaskLoader<List<Song>> {
    /**
     * Static and overwritten by each new loader, so the static helpers use whichever context was
     * passed last.
     */
    static Context context;
    private static ArrayList<String> foldersToLoad = new ArrayList<String>();

    static File musicFolder;
    private static String sdcard = Environment.getExternalStorageDirectory().getPath();
    private ArrayList<Song> mSongList = new ArrayList<Song>();
    private Cursor mCursor;
    List<String> array = new ArrayList<String>();

    public SongLoader(Context context) {
        super(context);
        this.context = context;
        File folder = GetSdcardPath.getInstance(context).getDataPath();
        musicFolder = new File(folder, "musicFoldersData.txt");
    }

    @Override
    public List<Song> loadInBackground() {

        // Each load fills a new list, so a reload does not add to the one already handed out.
        mSongList = new ArrayList<Song>();
        mCursor = makeSongCursor(getContext());

        if (mCursor != null && mCursor.moveToFirst()) {
                do {
                    // Indexes 0 to 5 follow the projection order of both queries: id, title,
                    // artist, album, year, data path.
                    final long id = mCursor.getLong(0);
                    final String title = mCursor.getString(1);
                    final String artist = mCursor.getString(2);
                    final String album = mCursor.getString(3);
                    final String year = mCursor.getString(4);
                    final String path = mCursor.getString(5);

                    // Duration is not queried, so every song gets -1 here.
                    final Song song = new Song(id, title, artist, album, -1, year, path);
                    mSongList.add(song);
                } while (mCursor.moveToNext());
        }
        if(mCursor != null) {
            // Closed here because each Song has copied its values, leaving nothing that reads the
            // cursor later.
            mCursor.close();
            mCursor = null;
        }
        return mSongList;
    }

    /**
     * @param context The {@link Context} to use
     * @return The {@link Cursor} used to run the query.
     */
    public static final Cursor makeSongCursor(Context context) {
        Cursor results;
        String orderBy = getOrder();
        foldersToLoad = ReadMusicFolders.readRaw(musicFolder);
        // A missing file gives null and an empty one gives an empty list; both fall through to the
        // whole-library query.
        if(foldersToLoad != null && foldersToLoad.size() != 0) {
            int count_ids = foldersToLoad.size();
            Cursor cursors[] = new Cursor[count_ids];
            for(int i = 0; i < count_ids; i++) {
                String selection = MediaStore.Audio.AudioColumns.DATA
                        + " like ?";
                // Matches any path starting with the line, so "/sdcard/Music" takes
                // "/sdcard/Music/a.mp3" and also "/sdcard/MusicOld/b.mp3".
                String[] selectionArgs = {foldersToLoad.get(i) + "%"};
                cursors[i] = context.getContentResolver()
                        .query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{
                                MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
                                MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM,
                                MediaStore.Audio.Media.YEAR, MediaStore.Audio.Media.DATA},
                                selection,
                                selectionArgs,
                                orderBy);
            }
            // Rows come folder by folder in file order, each part sorted on its own, so the whole
            // list is not sorted as one; a song under two listed prefixes appears twice.
            results = new MergeCursor(cursors);
        }
        else {
            final StringBuilder mSelection = new StringBuilder();
            mSelection.append(MediaStore.Audio.AudioColumns.IS_MUSIC + "=1");
            mSelection.append(" AND " + MediaStore.Audio.Media.TITLE + " != ''");
            results = context.getContentResolver().query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    new String[]{
                            MediaStore.Audio.AudioColumns._ID, MediaStore.Audio.AudioColumns.TITLE, MediaStore.Audio.AudioColumns.ARTIST,
                            MediaStore.Audio.AudioColumns.ALBUM, MediaStore.Audio.AudioColumns.YEAR, MediaStore.Audio.AudioColumns.DATA
                    }, mSelection.toString(), null, orderBy);
        }
        return results;
    }

    public static String getOrder() {
        String returnValue = MediaStore.Audio.Media.TITLE;
        String sortValues = PreferenceManager.getDefaultSharedPreferences(context).getString("Sortlist", "1");
        // Values pair up on one column: "1" and "2" give title, "3" and "4" size, "5" and "6" date
        // added; no direction is appended, so all sort ascending, and any other value keeps the
        // title default.
        if(sortValues.contentEquals("1")) {
            returnValue = MediaStore.Audio.Media.TITLE;
        }
        else if(sortValues.contentEquals("2")) {
            returnValue = MediaStore.Audio.Media.TITLE;
        }
        else if(sortValues.contentEquals("3")) {
            returnValue = MediaStore.Audio.Media.SIZE;
        }
        else if(sortValues.contentEquals("4")) {
            returnValue = MediaStore.Audio.Media.SIZE;
        }
        else if(sortValues.contentEquals("5")) {
            returnValue = MediaStore.Audio.Media.DATE_ADDED;
        }
        else if(sortValues.contentEquals("6")) {
            returnValue = MediaStore.Audio.Media.DATE_ADDED;
        }
        return returnValue;
    }
}
