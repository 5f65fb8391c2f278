package com.lantetro.playerfree.logic;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

/**
 * Wraps the "prefs" store. One instance is shared, bound to the first context passed.
 */
public class PreferenceProfile {
    private Context context;
    SharedPreferences settings1;

    ArrayList<String> allApps = new ArrayList<String>();
    boolean changed = false;

    private static PreferenceProfile singleton = null;

    private PreferenceProfile(Context context) {
        this.context = context;
        settings1 = context.getSharedPreferences("prefs", 0);
    }

    public static PreferenceProfile getInstance(Context context) {
        if(singleton == null) {
            singleton = new PreferenceProfile(context);
        }
        return singleton;
    }

    /**
     * apply() writes to disk in the background, but reads made right after it already see the new
     * value.
     */
    public void storeAddSate(int add) {
        SharedPreferences.Editor editor = settings1.edit();
        editor.putInt("add", add);
        editor.apply();
    }
    public int getAddState() {
        return settings1.getInt("add", 0);
    }

    public void storeTheme(int add) {
        SharedPreferences.Editor editor = settings1.edit();
        editor.putInt("theme", add);
        editor.apply();
    }
    /**
     * Theme is 1 when nothing has been stored; the intro flag defaults to false.
     */
    public int getTheme() {
        return settings1.getInt("theme", 1);
    }

    public void storeIntroSate(boolean add) {
        SharedPreferences.Editor editor = settings1.edit();
        editor.putBoolean("intro", add);
        editor.apply();
    }
    public boolean getIntroState() {
        return settings1.getBoolean("intro", false);
    }
}
