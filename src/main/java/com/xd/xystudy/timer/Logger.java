/*
 * Wraps android.util.Log so that output happens only while the static enabled flag is true;
 * otherwise each method skips logging and returns 0.
 */
package com.xd.xystudy.timer;

import android.util.Log;

public class Logger {

    private static boolean enabled = false;

    public static int verbose(String tag, String msg) {
        return enabled ? Log.v(tag, msg) : 0;
    }

    public static int debug(String tag, String msg) {
        return enabled ? Log.d(tag, msg) : 0;
    }

    public static int info(String tag, String msg) {
        return enabled ? Log.i(tag, msg) : 0;
    }

    public static int error(String tag, String msg) {
        // A null message is logged as the text "null".
        return enabled ? Log.e(tag, msg == null? "null" : msg) : 0;
    }

}
