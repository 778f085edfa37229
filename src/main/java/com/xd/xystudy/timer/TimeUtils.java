/*
 * Reads the current wall-clock time, either as epoch milliseconds or formatted with a
 * SimpleDateFormat pattern in the default locale and time zone.
 */
package com.xd.xystudy.timer;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtils {

    public static long getCurrentTimeMillis(){
        Date date = new Date();
        return date.getTime();
    }

    public static String formatCurrentTime(String pattern){
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        return sdf.format(date);
    }
}
