/*
 * Stand-in for the face-liveness SDK's string helper (cn.cloudwalk.libproject.util.StringUtil),
 * which no registry serves. Only the member the app calls.
 */
package cn.cloudwalk.libproject.util;

public class StringUtil {

    public static boolean isEmpty(String text) {
        return text == null || text.trim().length() == 0;
    }
}
