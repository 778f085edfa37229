/*
 * Stand-in for the face-liveness SDK's Base64 helper (cn.cloudwalk.libproject.util.Base64Util),
 * which no registry serves. Only the member the app calls.
 */
package cn.cloudwalk.libproject.util;

import android.util.Base64;

public class Base64Util {

    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.DEFAULT);
    }
}
