/*
 * Routes every log line out under the fixed tag AIPAL, with the caller's tag folded into the
 * message text. Each public method maps to a priority and reaches print. On every call, print asks
 * the wake-up AIDL manager whether its init succeeded and picks either the library logger or
 * android.util.Log, so output switches sink as soon as init succeeds. The one-argument overloads
 * pass AIPAL as the caller's tag as well.
 */
package com.lorrarix.aipal.utils;

import android.util.Log;

import com.lorrarix.sdk.TxzWakeUpAidlManager;

public class LogUtil {
    private static final String TAG = "AIPAL";

    private LogUtil() {
    }

    private static int print(int priority, String tag, String msg) {
        return print(priority, tag, msg, null);
    }

    /**
     * Routes to com.lorrarix.util.LogUtil once the wake-up AIDL manager reports a successful init,
     * and to android.util.Log before that, so early lines still reach logcat.
     */
    private static int print(int priority, String tag, String msg, Throwable throwable) {
        if (TxzWakeUpAidlManager.getInstance().isInitedSuccess()) {
            return printByTxz(priority, tag, msg, throwable);
        } else {
            return printBySys(priority, tag, msg, throwable);
        }
    }

    /**
     * A priority not listed here, such as Log.VERBOSE, prints nothing and returns 0.
     */
    private static int printByTxz(int priority, String tag, String msg, Throwable throwable) {
        switch (priority) {
            case Log.DEBUG:
                return com.lorrarix.util.LogUtil.d(TAG, genContent(tag, msg));

            case Log.INFO:
                return com.lorrarix.util.LogUtil.i(TAG, genContent(tag, msg));

            case Log.WARN:
                return com.lorrarix.util.LogUtil.w(TAG, genContent(tag, msg));

            case Log.ERROR:
                if (throwable == null) {
                    return com.lorrarix.util.LogUtil.e(TAG, genContent(tag, msg));
                } else {
                    return com.lorrarix.util.LogUtil.e(TAG, genContent(tag, msg), throwable);
                }

            case Log.ASSERT:
                return com.lorrarix.util.LogUtil.f(TAG, genContent(tag, msg));
        }
        return 0;
    }

    /**
     * The returned value is whatever android.util.Log returns, the number of bytes written, or 0
     * for a priority not listed here.
     */
    private static int printBySys(int priority, String tag, String msg, Throwable throwable) {
        switch (priority) {
            case Log.DEBUG:
                return Log.d(TAG, genContent(tag, msg));

            case Log.INFO:
                return Log.i(TAG, genContent(tag, msg));

            case Log.WARN:
                return Log.w(TAG, genContent(tag, msg));

            case Log.ERROR:
                if (throwable == null) {
                    return Log.e(TAG, genContent(tag, msg));
                } else {
                    return Log.e(TAG, genContent(tag, msg), throwable);
                }

            case Log.ASSERT:
                if (throwable == null) {
                    return Log.v(TAG, genContent(tag, msg));
                } else {
                    return Log.v(TAG, genContent(tag, msg), throwable);
                }
        }
        return 0;
    }

    /**
     * The two-argument methods reach the four-argument print with a null throwable, which the
     * ERROR branch uses to pick the overload without one.
     */
    public static int i(String tag, String msg) {
        return print(Log.INFO, tag, msg);
    }

    public static int d(String tag, String msg) {
        return print(Log.DEBUG, tag, msg);
    }

    public static int e(String tag, String msg) {
        return print(Log.ERROR, tag, msg);
    }

    public static int e(String tag, String msg, Throwable throwable) {
        return print(Log.ERROR, tag, msg, throwable);
    }

    public static int w(String tag, String msg) {
        return print(Log.WARN, tag, msg);
    }

    public static int f(String tag, String msg) {
        return print(Log.ASSERT, tag, msg);
    }

    public static int f(String tag, String msg, Throwable throwable) {
        return print(Log.ASSERT, tag, msg, throwable);
    }

    /**
     * Example: d("Net", "up") writes "[Net] up" under tag AIPAL.
     */
    private static String genContent(String tag, String msg) {
        return "[" + tag + "] " + msg;
    }

    /**
     * These overloads reuse AIPAL as the inner tag, so d("up") writes "[AIPAL] up" under tag
     * AIPAL, naming it twice.
     */
    public static int i(String msg) {
        return i(TAG, msg);
    }

    public static int d(String msg) {
        return d(TAG, msg);
    }

    public static int e(String msg) {
        return e(TAG, msg);
    }

    public static int e(String msg, Throwable throwable) {
        return e(TAG, msg, throwable);
    }

    public static int w(String msg) {
        return w(TAG, msg);
    }

    public static int f(String msg) {
        return f(TAG, msg);
    }

    public static int f(String msg, Throwable throwable) {
        return f(TAG, msg, throwable);
    }
}
