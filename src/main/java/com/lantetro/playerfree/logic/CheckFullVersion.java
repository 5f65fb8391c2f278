/*
 * Reports whether a separate package is installed, through one shared instance.
 */
package com.lantetro.playerfree.logic;

import android.content.Context;
import android.content.pm.PackageManager;

public class CheckFullVersion {
    private static CheckFullVersion singleton = null;
    private Context context;

    private CheckFullVersion(Context context) {
        this.context=context;
    }

    /**
     * The Context passed on the first call is kept and used by every later check; later arguments
     * are ignored.
     */
    public static CheckFullVersion getInstance(Context context) {
        if (singleton==null)
         singleton = new CheckFullVersion(context);
        return singleton;
    }

    public boolean isFullInstalled() {
        boolean isInstalled = false;
        PackageManager pm = context.getPackageManager();
        try {
            // Only presence matters: a lookup that finds the package means installed, and
            // NameNotFoundException means not.
            pm.getApplicationInfo("com.lantetro.playerunlocker", 0);
            isInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
            isInstalled=false;
        }
        return isInstalled;
    }
}
