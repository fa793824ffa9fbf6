/*
 * Callbacks for a batch of downloads; each one receives the list of tasks that have finished
 * successfully so far.
 */
package com.lorrarix.appupdatecenter.component.download;

import java.util.List;

public interface MultiDownloadListener {

    void onComplete(List<DownloadTask> success);

    void onFailure(List<DownloadTask> success, int errorCode);

    void onProgress(List<DownloadTask> success, int progress);
}
