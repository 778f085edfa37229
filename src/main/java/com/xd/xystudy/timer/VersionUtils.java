/*
 * Looks up this app's versionName through the package manager, using BootApp's context, and
 * returns null if the lookup throws NameNotFoundException.
 */
package com.xd.xystudy.timer;

import android.content.pm.PackageManager;

import com.xd.xystudy.BootApp;

public class VersionUtils {
    public static String getVersionName() {
        String versionName = null;
        try {

            versionName = BootApp.getContext().getPackageManager().
                    getPackageInfo(BootApp.getContext().getPackageName(), 0).versionName;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }
}
