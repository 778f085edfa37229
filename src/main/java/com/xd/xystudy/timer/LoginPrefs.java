/*
 * Stores and reads login details in the private "login_info" SharedPreferences file: the last user
 * name and password, plus the first-login and auto-login flags. Each setter uses commit, so the
 * value is written before the call returns. Getters return a fixed default when the key was never
 * written.
 */
package com.xd.xystudy.timer;

import android.app.Activity;
import android.content.Context;

public class LoginPrefs {

    public static void saveUserName(Context ctx, String userName) {
        ctx.getSharedPreferences("login_info", Activity.MODE_PRIVATE)
                .edit().putString("last_user_name", userName).commit();
    }

    public static void saveFirstLogin(Context ctx, boolean firstLogin) {
        ctx.getSharedPreferences("login_info", Activity.MODE_PRIVATE)
                .edit().putBoolean("first_login", firstLogin).commit();
    }

    /**
     * Defaults to true until saveFirstLogin has stored a value, so a fresh install counts as a
     * first login.
     */
    public static boolean isFirstLogin(Context ctx) {
        return ctx.getSharedPreferences("login_info", Activity.MODE_PRIVATE)
                .getBoolean("first_login", true);
    }

    public static void savePassword(Context ctx, String pwd) {
        ctx.getSharedPreferences("login_info", Activity.MODE_PRIVATE)
                .edit().putString("last_user_pwd", pwd).commit();
    }

    public static void saveAutoLogin(Context ctx, boolean autoLogin) {
        ctx.getSharedPreferences("login_info", Activity.MODE_PRIVATE)
                .edit().putBoolean("auto_login", autoLogin).commit();
    }

    /**
     * Defaults to false when nothing has been saved.
     */
    public static boolean isAutoLogin(Context ctx) {
        return ctx.getSharedPreferences("login_info", Activity.MODE_PRIVATE)
                .getBoolean("auto_login", false);
    }

    /**
     * Returns null when no name has been saved yet; the same holds for getPassword.
     */
    public static String getUserName(Context ctx) {
        return ctx.getSharedPreferences("login_info", Activity.MODE_PRIVATE)
                .getString("last_user_name", null);
    }

    public static String getPassword(Context ctx) {
        return ctx.getSharedPreferences("login_info", Activity.MODE_PRIVATE)
                .getString("last_user_pwd", null);
    }
}
