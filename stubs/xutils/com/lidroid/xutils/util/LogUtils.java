// Replacement for xUtils 2's LogUtils, written for this app from its calls (not the original library).
package com.lidroid.xutils.util;

import android.util.Log;

/** Logs to android.util.Log, tagged with the calling class's simple name. */
public class LogUtils {

    private LogUtils() {
    }

    private static String tag() {
        // Class name only; xUtils 2 adds method and line.
        StackTraceElement caller = new Throwable().getStackTrace()[2];
        String name = caller.getClassName();
        return name.substring(name.lastIndexOf('.') + 1);
    }

    public static void w(String msg, Throwable tr) {
        Log.w(tag(), String.valueOf(msg), tr);
    }

    public static void e(String msg, Throwable tr) {
        Log.e(tag(), String.valueOf(msg), tr);
    }
}
