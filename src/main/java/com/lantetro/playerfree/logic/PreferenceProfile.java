/*
 * Keeps three small settings in the private "prefs" preference file: an int under "add", the
 * theme, and an intro-seen flag, each with its own store and get pair. The singleton keeps the
 * first context given, and ImageLoader reads getTheme on every default-art lookup.
 */
package com.lantetro.playerfree.logic;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

public class PreferenceProfile {
    private Context context;
    SharedPreferences settings;

    ArrayList<String> allApps = new ArrayList<String>();
    boolean changed = false;

    private static PreferenceProfile singleton = null;

    private PreferenceProfile(Context context) {
        this.context = context;
        settings = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    public static PreferenceProfile getInstance(Context context) {
        if(singleton == null) {
            singleton = new PreferenceProfile(context);
        }
        return singleton;
    }

    public void storeAddSate(int add) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("add", add);
        // apply updates the in-memory value at once and writes to disk in the background, so a get
        // right after sees the new value.
        editor.apply();
    }
    public int getAddState() {
        return settings.getInt("add", 0);
    }

    public void storeTheme(int theme) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("theme", theme);
        editor.apply();
    }
    public int getTheme() {
        return settings.getInt("theme", 1);
    }

    public void storeIntroSate(boolean seen) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("intro", seen);
        editor.apply();
    }
    public boolean getIntroState() {
        return settings.getBoolean("intro", false);
    }
}
