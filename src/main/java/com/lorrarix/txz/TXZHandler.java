package com.lorrarix.txz;

import android.os.Handler;
import android.os.Looper;

import com.lorrarix.util.LogUtil;

import java.util.Arrays;

/**
 * Lock watch: a daemon thread posts a tick to the main thread every WATCH_MS and logs the main
 * thread's stack when the tick has not run by the next round.
 */
public class TXZHandler {
    static final long WATCH_MS = 5000;
    private static Thread sWatcher;
    private static volatile boolean sTicked = true;

    public static synchronized void initLockWatch() {
        if (sWatcher != null) {
            return;
        }
        Handler main = new Handler(Looper.getMainLooper());
        sWatcher = new Thread(() -> {
            while (true) {
                if (!sTicked) {
                    LogUtil.w("TXZHandler", "main thread blocked: "
                            + Arrays.toString(Looper.getMainLooper().getThread().getStackTrace()));
                }
                sTicked = false;
                main.post(() -> sTicked = true);
                try {
                    Thread.sleep(WATCH_MS);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "TXZLockWatch");
        sWatcher.setDaemon(true);
        sWatcher.start();
    }
}
