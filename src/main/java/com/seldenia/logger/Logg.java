/*
 * Sends each message, only while the static debug switch is on, to logcat when print is set and as
 * a timestamped line to rolling files when printFile is set and a directory is known. All settings
 * are shared statics, so the setters must run before logging has any effect.
 */
package com.seldenia.logger;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日志工具:控制台输出和文件输出,单个日志文件写满后换新文件
 */
public class Logg {

    private static boolean debug = false;
    private static boolean print = false;
    private static boolean printFile = false;
    /**
     * Size in bytes at which a file counts as full: 10 * 1024 * 1024 = 10485760.
     */
    private static long maxLogFileLength = 10 * 1024 * 1024;
    private static String logFilePath = null;

    public static void setDebug(boolean debug) {
        Logg.debug = debug;
    }

    public static void setPrint(boolean print) {
        Logg.print = print;
    }

    public static void setPrintFile(boolean printFile) {
        Logg.printFile = printFile;
    }

    public static void setMaxLogFileLength(long maxLogFileLength) {
        Logg.maxLogFileLength = maxLogFileLength;
    }

    public static void setLogFilePath(String logFilePath) {
        Logg.logFilePath = logFilePath;
    }

    public static void v(String tag, String msg) {
        log(Log.VERBOSE, "V", tag, msg);
    }

    public static void d(String tag, String msg) {
        log(Log.DEBUG, "D", tag, msg);
    }

    public static void i(String tag, String msg) {
        log(Log.INFO, "I", tag, msg);
    }

    public static void w(String tag, String msg) {
        log(Log.WARN, "W", tag, msg);
    }

    public static void e(String tag, String msg) {
        log(Log.ERROR, "E", tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        log(Log.ERROR, "E", tag, msg + '\n' + Log.getStackTraceString(tr));
    }

    private static void log(int priority, String level, String tag, String msg) {
        if (!debug) {
            return;
        }
        if (print) {
            Log.println(priority, tag, msg);
        }
        // The file line needs both the flag and a non-null directory; without either it is
        // dropped.
        if (printFile && logFilePath != null) {
            writeFile(String.format("%s %s/%s: %s\n",
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date()), level, tag, msg));
        }
    }

    /**
     * 追加到第一个未写满的日志文件 log_0.txt, log_1.txt ...
     */
    private static synchronized void writeFile(String line) {
        File dir = new File(logFilePath);
        dir.mkdirs();
        int index = 0;
        File file = new File(dir, "log_0.txt");
        // A missing file has length 0, so the search stops at the first absent or not-yet-full
        // name; with log_0 and log_1 full, the line goes to log_2.txt.
        while (file.length() >= maxLogFileLength) {
            file = new File(dir, "log_" + (++index) + ".txt");
        }
        try {
            // Append mode keeps earlier lines, and the class-level lock keeps concurrent callers
            // from interleaving writes or racing on the file choice.
            FileWriter writer = new FileWriter(file, true);
            writer.write(line);
            writer.close();
        } catch (IOException e) {
            Log.e("Logg", "write log file failed", e);
        }
    }
}
