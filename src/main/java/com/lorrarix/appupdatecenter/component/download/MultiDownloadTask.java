/*
 * Starts one DownloadTask per request through the DownloadManager and folds their separate
 * callbacks into a single batch outcome for a MultiDownloadListener. run() builds the task list,
 * so cancel() does nothing before run() has been called. Successful tasks are collected in
 * mCompleteTasks under a lock. When their count equals the number of requests, onComplete fires
 * and mComplete is set. A failure before that reports onFailure with the successes gathered so far
 * and sets mComplete, so any later failure cancels the remaining downloads instead of reporting
 * again.
 */
package com.lorrarix.appupdatecenter.component.download;

import com.lorrarix.appupdatecenter.bean.Content;
import com.lorrarix.appupdatecenter.manager.DownloadManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class MultiDownloadTask implements Runnable {

    public static class MultiDownloadRequest {
        Content mContent;
        boolean isApkPatchFile;

        public MultiDownloadRequest(Content content, boolean isApkPatchFile) {
            this.mContent = content;
            this.isApkPatchFile = isApkPatchFile;
        }
    }

    List<DownloadTask> mCompleteTasks;
    List<DownloadTask> mDownloadTasks;
    List<MultiDownloadRequest> request;
    MultiDownloadListener mDownloadListener;

    /**
     * Set once the batch has reported either outcome; callbacks on download threads read and write
     * it, so it is atomic.
     */
    public AtomicBoolean mComplete = new AtomicBoolean(false);

    public MultiDownloadTask(List<MultiDownloadRequest> request, MultiDownloadListener downloadListener) {
        this.request = request;
        this.mDownloadListener = downloadListener;
    }

    @Override
    public void run() {
        mDownloadTasks = new ArrayList<>(request.size());
        mCompleteTasks = new ArrayList<>(request.size());
        for (MultiDownloadRequest multiDownloadRequest : request) {
            DownloadListener downloadListener = new DownloadListener() {
                @Override
                public void onSuccess(DownloadTask task) {
                    // Downloads finish on their own threads, maybe before run() has started them all.
                    synchronized (mCompleteTasks) {
                        mCompleteTasks.add(task);
                        // Example: with three requests, the third success makes the size 3 and
                        // triggers onComplete. An empty request list starts no tasks, so
                        // onComplete is never called for it.
                        if (mCompleteTasks.size() == request.size()) {
                            mDownloadListener.onComplete(mCompleteTasks);
                            mComplete.set(true);
                        }
                    }

                }

                @Override
                public void onFailure(DownloadTask task, int errorCode) {
                    if (mComplete.get()) {
                        cancel(); // 已结束（完成或已有失败）后再有失败，取消其余的所有下载
                        return ;
                    }
                    mComplete.set(true);
                    // The list passed here holds only the tasks that succeeded before this
                    // failure; it may still grow while the listener is using it.
                    mDownloadListener.onFailure(mCompleteTasks, errorCode);
                }

                @Override
                public void onProgress(DownloadTask task, int progress) {

                }
            };
            DownloadTask task = new DownloadTask(multiDownloadRequest.mContent, multiDownloadRequest.isApkPatchFile, downloadListener);
            mDownloadTasks.add(task);
            // Each task is handed to the manager as soon as it is built, so callbacks for early
            // tasks can arrive while this loop is still running.
            DownloadManager.getInstance().download(task);
        }
    }

    public void cancel() {
        // The list is null until run() creates it, and it holds every started task, including
        // finished ones, each of which gets cancel() called on it.
        if (mDownloadTasks != null && !mDownloadTasks.isEmpty()) {
            for (DownloadTask task : mDownloadTasks) {
                task.cancel();
            }
        }
    }
}
