/*
 * Static helpers that query the device: external storage folders, the app's version name, screen
 * size class and memory limits, the last three read through BootApp's application context.
 */
package com.xd.xystudy.timer;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Environment;

import com.xd.xystudy.BootApp;

import java.io.File;

public class DeviceUtil {

    /**
     * 外部存储下的应用目录,不存在时创建;创建失败时返回null
     */
    public static String getStorageDir(Context context, String subDir) {
        File dir = new File(Environment.getExternalStorageDirectory(), subDir);
        // null only when the folder is missing and cannot be created; an existing folder is
        // returned without further checks.
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }
        return dir.getAbsolutePath();
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    public static boolean isTablet() {
        return (BootApp.getContext().getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * 内存较大的设备可以多缓存几页
     */
    public static boolean isHighEndDevice() {
        ActivityManager manager = (ActivityManager) BootApp.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        // Per-app heap limit in megabytes; 128 or more counts as high end.
        return manager.getMemoryClass() >= 128;
    }

    public static boolean canCacheInMemory() {
        // Compares the runtime's maximum heap in bytes with 64 * 1024 * 1024 = 67108864.
        return Runtime.getRuntime().maxMemory() >= 64 * 1024 * 1024;
    }
}
