package com.lantetro.playerfree.logic;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Helpers around the Dropbox API: the session with the stored token pair, file downloads and the
 * file count of a listing.
 */
public class DropboxUtil {
    public DropboxUtil(Context context) {
        this.context = context;
        type = new FileType();
    }
    Context context;
    FileType type;
    // The same app key, secret and access type as TabCloudActivity's sign-in.
    private static final String APP_KEY = "YOUR_DROPBOX_APP_KEY";
    private static final String APP_SECRET = "YOUR_DROPBOX_APP_SECRET";
    private static final Session.AccessType ACCESS_TYPE = Session.AccessType.DROPBOX;
    private static final String ACCOUNT_PREFS_NAME = "dropbox";
    private static final String ACCESS_KEY_NAME = "ACCESS_KEY";
    private static final String ACCESS_SECRET_NAME = "ACCESS_SECRET";

    /**
     * A session that carries the token pair storeKeys saved, or an unlinked one when none is
     * stored.
     */
    public AndroidAuthSession buildSession() {
        AppKeyPair appKeyPair = new AppKeyPair(APP_KEY, APP_SECRET);
        SharedPreferences prefs = context.getSharedPreferences(ACCOUNT_PREFS_NAME, Context.MODE_PRIVATE);
        String key = prefs.getString(ACCESS_KEY_NAME, null);
        String secret = prefs.getString(ACCESS_SECRET_NAME, null);
        if (key != null && secret != null) {
            return new AndroidAuthSession(appKeyPair, ACCESS_TYPE, new AccessTokenPair(key, secret));
        }
        return new AndroidAuthSession(appKeyPair, ACCESS_TYPE);
    }

    public void storeKeys(String key, String secret) {
        SharedPreferences prefs = context.getSharedPreferences(ACCOUNT_PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(ACCESS_KEY_NAME, key);
        editor.putString(ACCESS_SECRET_NAME, secret);
        editor.commit();
    }

    /**
     * Returns 0 on success and -1 on an error. A failed download deletes its partial file, since
     * the callers take any existing file as cached.
     */
    public int download(DropboxAPI<AndroidAuthSession> mApi, String dropboxPath, String localFilePath) {
        int statusCode = 0;
        File file = new File(localFilePath);
        try (FileOutputStream outputStream = new FileOutputStream(file)) {
            mApi.getFile(dropboxPath, null, outputStream, null);
        } catch (DropboxException | IOException e) {
            Log.e("DropboxUtil", "Download of " + dropboxPath + " failed", e);
            statusCode = -1;
        }
        if (statusCode != 0)
            file.delete();
        return statusCode;
    }

    /**
     * Counts the files that FileType labels "mp3", the ones the list shows as songs.
     */
    public int fileCountDropbox(ArrayList<DropboxAPI.Entry> listOfEntries) {
        int count = 0;
        for (int i = 0; i < listOfEntries.size(); i++) {
            DropboxAPI.Entry entry = listOfEntries.get(i);
            if (!entry.isDir && type.getTypeByName(entry.fileName()).equals("mp3"))
                count++;
        }
        return count;
    }
}
