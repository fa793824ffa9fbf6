/*
 * Callbacks for a DownloadTask: success, failure with an error code, and progress.
 */
package com.lorrarix.util.download;

public interface DownloadListener {
    void onSuccess(DownloadTask task);

    void onFailure(DownloadTask task, int errorCode);

    void onProgress(DownloadTask task, int progress);
}
