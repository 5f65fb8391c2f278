/*
 * Builds the app's data folder path under the external storage root; the singleton keeps the first
 * context it is given, and SongLoader reads its folder list file from this folder.
 */
package com.lantetro.playerfree.logic;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class GetSdcardPath {
    private Context context;

    private static GetSdcardPath singleton = null;

    private GetSdcardPath(Context context) {
        this.context = context;
    }

    public static GetSdcardPath getInstance(Context context) {
        if(singleton == null) {
            singleton = new GetSdcardPath(context);
        }
        return singleton;
    }

    public File getDataPath() {
        return new File(Environment.getExternalStorageDirectory().getPath() + "/Android/data/com.lantetro.playerfree/data");
    }
}
