package com.lorrarix.util;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import java.io.File;

/**
 * Watches for a crash loop: when the crash reports written by CrashCommonHandler show
 * MAX_CRASHES crashes within WINDOW_MS, it asks the update centre to roll this package back
 * ("appUpdateCenter.rollback", extra "packageName") and clears those reports.
 */
public class RollbackWatchDog {
    static final int MAX_CRASHES = 3;
    static final long WINDOW_MS = 5 * 60 * 1000;
    private static final RollbackWatchDog sInstance = new RollbackWatchDog();
    private Context mContext;

    public static RollbackWatchDog getInstance() {
        return sInstance;
    }

    public void init(Context context) {
        mContext = context.getApplicationContext();
    }

    public void check() {
        File[] reports = new File(Environment.getExternalStorageDirectory(), "txz/report")
                .listFiles((dir, name) -> name.startsWith("crash_"));
        if (mContext == null || reports == null) {
            return;
        }
        int recent = 0;
        for (File f : reports) {
            if (System.currentTimeMillis() - f.lastModified() < WINDOW_MS) {
                recent++;
            }
        }
        if (recent >= MAX_CRASHES) {
            LogUtil.w("RollbackWatchDog", recent + " crashes in a row: rollback " + mContext.getPackageName());
            mContext.sendBroadcast(new Intent("appUpdateCenter.rollback").putExtra("packageName", mContext.getPackageName()));
            for (File f : reports) {
                f.delete();
            }
        }
    }
}
