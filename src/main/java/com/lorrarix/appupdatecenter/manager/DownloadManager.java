/*
 * Runs download jobs on a shared pool of threads named "Download", created once with the
 * singleton.
 */
package com.lorrarix.appupdatecenter.manager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.internal.Util;

public class DownloadManager {

    private static final DownloadManager sInstance = new DownloadManager();

    public static DownloadManager getInstance() {
        return sInstance;
    }

    private ExecutorService executorService;

    private DownloadManager() {
        // Core size 0, unbounded maximum and a SynchronousQueue mean a job goes to an idle thread
        // or gets a new one and never waits in a queue. Idle threads end after 60 seconds, and the
        // false makes them non-daemon threads.
        executorService = new ThreadPoolExecutor(0, Integer.MAX_VALUE,
                60, TimeUnit.SECONDS,
                new SynchronousQueue<>(), Util.threadFactory("Download", false));
    }

    public void download(Runnable runnable) {
        executorService.execute(runnable);
    }
}
