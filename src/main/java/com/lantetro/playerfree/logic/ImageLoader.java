/*
 * Finds album art for the playing track and hands a Bitmap to one registered AlbumArt listener.
 * getCoverArt reads the current file from PlayList in a background task, looks for media store art
 * and then an image in the track's folder, and on the main thread passes any URI to Picasso, whose
 * Target reports back; every miss ends in a theme-based default image. The background and
 * main-thread steps share the uri and playFileType fields, and a listener must be set before a
 * load finishes, which setListener ensures by starting a load itself. Results are delivered only
 * while TabPlayerActivity.active is true, except for one branch of the Target.
 */
package com.lantetro.playerfree.logic;

import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.lantetro.playerfree.FolderPlayerActivity;
import com.lantetro.playerfree.R;
import com.lantetro.playerfree.TabPlayerActivity;
import com.lantetro.playerfree.service.PlayList;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;

public class ImageLoader {
    private Uri uri;
    private FileType type;
    private CacheStore cache;
    private int theme;
    private Bitmap savedBitmap;
    private File playFileType = null;
    private Bitmap defaultArt = null;
    private PlayList playList = PlayList.instance;
    private Context context;
    /**
     * The single receiver of art; setting a new one replaces the last.
     */
    private AlbumArt listener;

    private SharedPreferences preferences;
    /**
     * Built from the first context passed to getInstance; later contexts are ignored.
     */
    private static ImageLoader singleton = null;

    private static final String TAG = "IMAGELOADER";

    private ImageLoader(Context context) {
        this.context = context;

        type = new FileType();
        cache = new CacheStore(context);
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        theme = PreferenceProfile.getInstance(context).getTheme();
    }

    public void setListener(AlbumArt listener) {
        this.listener = listener;
        getCoverArt();
    }

    public static ImageLoader getInstance(Context context) {
        if(singleton == null) {
            singleton = new ImageLoader(context);
        }
        return singleton;
    }

    /**
     * Tries the media store album art of the track first, then the first image file in the track's
     * folder. uri is a field, cleared at the start of each load, so a load that finds no art
     * (or throws) gives the default art, not the last track's.
     */
    public void getCoverArt() {
        new AsyncTask<Void,Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                uri = null;
                try {
                    playFileType = playList.playFile();
                    if (playFileType != null) {
                        uri = retrieveAlbumArtFromMediaStore(playFileType);
                        if(uri == null) {
                            if(playFileType.getParentFile().exists()) {
                                uri = getImageFromFolder(new File(playFileType.getParent()));
                            }
                        }
                    }
                } catch (Exception e) {}
                return null;
            }
            // Runs on the main thread after the background step, so the Picasso call and the
            // listener both happen there.
            protected void onPostExecute(Void dummy) {
                if(uri != null) {
                    if(TabPlayerActivity.active) {
                        // The error image is handed to Picasso, but the Target below ignores it
                        // and rebuilds the default art itself.
                        Picasso.with(context).load(uri).resize(256,256)
                                .error(new BitmapDrawable(context.getResources(), checkAlbumPreferences())).into(target);
                                Log.d(TAG, "Image loaded");
                    }
                }
                else if (TabPlayerActivity.active) {
                    listener.onReturnedAlbumArt(checkAlbumPreferences());
                }
            }
        }.execute();
    }

    /**
     * Kept in a field so the Target stays reachable while Picasso loads into it.
     */
    private Target target = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            // When the tab is inactive or the bitmap is null, this still calls the listener, with
            // the default art.
            if (TabPlayerActivity.active && bitmap != null) listener.onReturnedAlbumArt(bitmap);
            else listener.onReturnedAlbumArt(checkAlbumPreferences());
        }
        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            if (TabPlayerActivity.active) {
                listener.onReturnedAlbumArt(checkAlbumPreferences());
            }
        }
        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
        }
    };

    // Album art
    public Bitmap checkAlbumPreferences() {
        Drawable albumImage;
        Resources res = context.getResources();
        // Read again each time, so a theme chosen after this loader was made is followed.
        theme = PreferenceProfile.getInstance(context).getTheme();
        if(theme == FolderPlayerActivity.COLOR_SCHEME_BLACK) {
            albumImage = res.getDrawable(R.drawable.album_dark);
        }
        else albumImage = res.getDrawable(R.drawable.album);
        // Relies on both drawables being bitmap resources, since the cast fails on any other kind.
        return ((BitmapDrawable) albumImage).getBitmap();
    }

    private Uri retrieveAlbumArtFromMediaStore(File playFileType) {
        Uri uri = null;

        long albumId = GetMp3Info.getInstance(context).getAlbumID(playFileType);
        // An id of 0 is taken as no album, which sends the search on to the track's folder.
        if (albumId != 0) {
            try {
                Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
                uri = ContentUris.withAppendedId(sArtworkUri, albumId);
            } catch (Exception e) {}
        }
        return uri;
    }

    private Uri getImageFromFolder(File folder) {
        Uri uri = null;
        if(folder != null) {
            File[] list = folder.listFiles(); // get list of all files in a folder
            try {
                String coverPath = "";
                // The first in listing order, which File.listFiles does not define, so with
                // several images the chosen one can vary.
                for (File file : list) {
                    // Take the first regular file that is an image
                    if (file.isFile() && type.getType(file).equals("image")) {
                        coverPath = file.getAbsolutePath();
                        break;
                    }
                }
                if(coverPath.equals("")) {
                    return null;
                }
                else {
                        return Uri.fromFile(new File(coverPath));
                    }
                }
            catch (Exception e) {}
        }
        return uri;
    }

    public interface AlbumArt {
        void onReturnedAlbumArt(Bitmap albumArt);
    }
}
