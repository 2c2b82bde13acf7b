/*
 * Returns the app's versionName from the package manager, or an empty string if the package lookup
 * fails.
 */
package com.quavidex.btsmartlight.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppUtils {

    public static String getVerName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
