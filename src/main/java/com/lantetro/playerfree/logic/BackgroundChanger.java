package com.lantetro.playerfree.logic;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.view.View;

import com.lantetro.playerfree.service.PlayList;

import java.io.File;

/**
 * Paints a screen's root view with the cover of the current play list file. One instance is
 * shared.
 */
public class BackgroundChanger {
    private Context context;
    private PlayList playList = PlayList.instance;
    private static BackgroundChanger singleton = null;

    private BackgroundChanger(Context context) {
        this.context = context.getApplicationContext();
    }

    public static BackgroundChanger getInstance(Context context) {
        if (singleton == null) {
            singleton = new BackgroundChanger(context);
        }
        return singleton;
    }

    /**
     * Uses the picture embedded in the current file; without a file or a picture, the themed
     * default art (ImageLoader.checkAlbumPreferences).
     */
    public void backGround(View root, Activity activity) {
        Bitmap cover = null;
        File playFile = playList.playFile();
        if (playFile != null) {
            MediaMetadataRetriever md = new MediaMetadataRetriever();
            try {
                md.setDataSource(playFile.getAbsolutePath());
                byte[] picture = md.getEmbeddedPicture();
                if (picture != null)
                    cover = BitmapFactory.decodeByteArray(picture, 0, picture.length);
            } catch (Exception ignored) {
            }
            try {
                md.release();
            } catch (Exception ignored) {
            }
        }
        if (cover == null)
            cover = ImageLoader.getInstance(context).checkAlbumPreferences();
        root.setBackground(new BitmapDrawable(activity.getResources(), cover));
    }
}
