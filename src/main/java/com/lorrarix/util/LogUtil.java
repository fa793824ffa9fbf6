/*
 * Prints to logcat through Log.println and skips messages whose priority is below a settable
 * minimum. That minimum starts at VERBOSE, the lowest, so nothing is skipped at first. Every level
 * method goes through print, which appends any throwable's stack trace and uses the default tag
 * when the given tag is null. The default tag stays fixed text until init replaces it with the
 * application's package name.
 */
package com.lorrarix.util;

import android.util.Log;

/**
 * Log facade of the SDK, printing to logcat. The core can change the level with
 * txz.LogUtil.setLevel; here the level is {@link #setLevel(int)} (an android.util.Log priority).
 */
public class LogUtil {
    private static String sTag = "TXZ";
    private static int sLevel = Log.VERBOSE;

    /**
     * Takes the application's package as the tag of logd/logw/loge.
     */
    public static void init() {
        if (AppLogicUtil.get() != null) {
            sTag = AppLogicUtil.get().getPackageName();
        }
    }

    public static void setLevel(int level) {
        sLevel = level;
    }

    private static int print(int priority, String tag, String msg, Throwable t) {
        // Priorities run from VERBOSE (2) to ASSERT (7): with the level at Log.WARN, d and i
        // return 0 without printing, while w, e and f print.
        if (priority < sLevel) {
            return 0;
        }
        if (t != null) {
            msg = msg + '\n' + Log.getStackTraceString(t);
        }
        return Log.println(priority, tag == null ? sTag : tag, String.valueOf(msg));
    }

    public static int d(String tag, String msg) {
        return print(Log.DEBUG, tag, msg, null);
    }

    public static int i(String tag, String msg) {
        return print(Log.INFO, tag, msg, null);
    }

    public static int w(String tag, String msg) {
        return print(Log.WARN, tag, msg, null);
    }

    public static int e(String tag, String msg) {
        return print(Log.ERROR, tag, msg, null);
    }

    public static int e(String tag, String msg, Throwable t) {
        return print(Log.ERROR, tag, msg, t);
    }

    public static int f(String tag, String msg) {
        return print(Log.ASSERT, tag, msg, null);
    }

    public static void logd(String msg) {
        d(sTag, msg);
    }

    public static void logw(String msg) {
        w(sTag, msg);
    }

    public static void loge(String msg) {
        e(sTag, msg);
    }

    public static void loge(String tag, Throwable t) {
        e(tag, "", t);
    }
}
