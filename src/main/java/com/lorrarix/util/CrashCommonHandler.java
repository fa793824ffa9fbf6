/*
 * Installs one instance as the process's default uncaught-exception handler and keeps whichever
 * handler was the default before. On each uncaught exception, the CrashListener writes a report
 * file first. The exception then goes to the earlier handler, if there was one.
 */
package com.lorrarix.util;

import android.app.Application;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

/**
 * Writes each uncaught exception of the process to a report file, then hands it on to the
 * handler that was installed before.
 */
public class CrashCommonHandler implements Thread.UncaughtExceptionHandler {
    private static CrashCommonHandler sInstance;
    private final Thread.UncaughtExceptionHandler mPrevious;
    private final CrashListener mListener;

    private CrashCommonHandler(Thread.UncaughtExceptionHandler previous, CrashListener listener) {
        mPrevious = previous;
        mListener = listener;
    }

    /**
     * The null check under the class lock keeps the first handler and listener on repeat calls.
     * Without it, a second instance would capture the first as mPrevious, and each crash would be
     * reported twice.
     */
    public static synchronized void init(Application app, CrashListener listener) {
        if (sInstance == null) {
            sInstance = new CrashCommonHandler(Thread.getDefaultUncaughtExceptionHandler(), listener);
            Thread.setDefaultUncaughtExceptionHandler(sInstance);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        mListener.onCrash(thread, ex);
        if (mPrevious != null) {
            mPrevious.uncaughtException(thread, ex);
        }
    }

    /**
     * Saves a crash as "crash_<millis>.txt" in the report directory.
     */
    public static class CrashListener {
        final String reportDir;

        public CrashListener(String reportDir) {
            this.reportDir = reportDir;
        }

        public void onCrash(Thread thread, Throwable ex) {
            File dir = new File(reportDir);
            dir.mkdirs();
            // FileWriter truncates an existing file, so two crashes in the same millisecond share
            // one name and the later report replaces the earlier one.
            try (PrintWriter pw = new PrintWriter(new FileWriter(new File(dir, "crash_" + System.currentTimeMillis() + ".txt")))) {
                pw.println("thread: " + thread.getName());
                ex.printStackTrace(pw);
            } catch (Exception e) {
                LogUtil.e("CrashCommonHandler", "cannot write the crash report", e);
            }
        }
    }
}
