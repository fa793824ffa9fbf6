/*
 * Downloads one URL into a file under savePath, resuming from the bytes the file already holds and
 * checking the result against an expected MD5. run calls startDownload, which picks the file name
 * and blocks on a HEAD request for the total length. It then reports an already complete file,
 * restarts, or fetches the rest through an asynchronous ranged GET whose callback writes the
 * bytes, reports progress and checks the MD5. Results reach the DownloadListener as onSuccess, or
 * as onFailure with a Code value. filePath, isDownloadSuccess and mCall are filled in during a
 * run, and cancel acts through mCall.
 */
package com.lorrarix.util.download

import android.os.StatFs
import android.text.TextUtils
import android.util.Log
import com.lorrarix.util.LogUtil
import com.lorrarix.util.MD5Util
import com.lorrarix.util.OkHttpClientHolder
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

open class DownloadTask : Runnable {

    /**
     * Absolute path of the target file, set before any network request, so it is known even when
     * the download then fails.
     */
    var filePath: String? = null
        private set
    /**
     * Written only inside the GET callback, so it stays false until the enqueued request finishes.
     */
    var isDownloadSuccess: Boolean = false
        private set
    /**
     * Serves both as the fallback file name and as the expected checksum, compared
     * case-insensitively.
     */
    var md5: String? = null
    /**
     * 回调监听
     */
    private var mDownloadListener: DownloadListener? = null
    var savePath: String
    /**
     * Empty means the name is derived from md5 or from the URL when the download starts.
     */
    var fileName: String = ""
    var url: String?

    //ok http 网络请求框架
    var mOkHttpClient: OkHttpClient? = null
        private set

    //请求任务
    var mCall: Call? = null

    /**
     * Saves to DEFAULT_SAVE_PATH and derives the file name.
     */
    constructor(url: String?, md5: String?, listener: DownloadListener?) {
        this.savePath = DEFAULT_SAVE_PATH
        this.url = url
        this.md5 = md5
        this.mDownloadListener = listener
    }

    /**
     * Saves to DEFAULT_SAVE_PATH under the given name.
     */
    constructor(url: String?, md5: String?, listener: DownloadListener?, fileName: String) {
        this.savePath = DEFAULT_SAVE_PATH
        this.fileName = fileName
        this.url = url
        this.md5 = md5
        this.mDownloadListener = listener
    }

    constructor(
        url: String?, md5: String?, listener: DownloadListener?,
        savePath: String, fileName: String
    ) {
        this.savePath = savePath
        this.fileName = fileName
        this.url = url
        this.md5 = md5
        this.mDownloadListener = listener
    }

    fun setDownloadListener(downloadListener: DownloadListener?) {
        mDownloadListener = downloadListener
    }

    /**
     * Must be called before run, because startDownload issues both requests through the client
     * held at that time.
     */
    fun setOkHttpClient(okHttpClient: OkHttpClient) {
        mOkHttpClient = okHttpClient
    }

    override fun run() {
        startDownload(url, savePath, mDownloadListener)
    }

    /**
     * 开始下载
     */
    private fun startDownload(
        url: String?, savePath: String,
        listener: DownloadListener?
    ) {
        // The HEAD request dereferences this client with !!, so it must be non-null before
        // fetchContentLength.
        if (mOkHttpClient == null) {
            mOkHttpClient = OkHttpClientHolder.defaultOkHttpClient
        }
        if (TextUtils.isEmpty(url)) {
            mDownloadListener?.onFailure(this, Code.EMPTY_URL.value)
            return
        }

        // Name order: explicit fileName, then md5, then the MD5 of the URL. With an empty fileName
        // and md5 "ab12", the file is savePath/ab12.
        var fileNameTemp: String? = fileName
        if (TextUtils.isEmpty(fileNameTemp)) {
            fileNameTemp = md5
        }
        if (TextUtils.isEmpty(fileNameTemp)) {
            fileNameTemp = MD5Util.generateMD5(url!!)
        }

        ensureDirectory(savePath)
        Log.d(TAG, "startDownload: saveDir = $savePath, fileName = $fileNameTemp")
        val file = File(savePath, fileNameTemp)
        var downloadLength: Long
        // The existing length is the resume offset, e.g. 400 bytes already on disk means the GET
        // starts at byte 400.
        if (file.exists()) {
            downloadLength = file.length()
        } else {
            downloadLength = 0L
            file.createNewFile()
        }
        filePath = file.absolutePath

        // Blocks the calling thread, so run belongs on a worker thread.
        val contentLength = fetchContentLength(url)
        if (contentLength == -1L) {
            mDownloadListener?.onFailure(this, Code.INVALID_CONTENT_LENGTH.value)
            return
        }

        var needDownloadLength = contentLength - downloadLength
        // With no md5 given, this comparison fails, so a file that is already complete falls
        // through to the next step and is downloaded again.
        if (needDownloadLength == 0L && MD5Util.generateMD5(file)!!
                .equals(md5, ignoreCase = true)
        ) {
            LogUtil.d(TAG, "already download $this")
            mDownloadListener?.onSuccess(this)
            return
        }

        // A full-length file with the wrong checksum is discarded and fetched from byte 0.
        if (needDownloadLength == 0L) {
            file.delete()
            downloadLength = 0
            needDownloadLength = contentLength
            LogUtil.d(TAG, "already download but md5 check fail, download again")
        }

        // Compares free bytes with what is still missing, e.g. 1000 total and 400 on disk needs
        // 600 free bytes.
        if (getAvailableSpace(savePath) < needDownloadLength){
            mDownloadListener?.onFailure(this, Code.STORAGE_SPACE_NOT_ENOUGH.value)
            return
        }

        LogUtil.d(
            TAG,
            "startDownload: contentLength:$contentLength needDownloadLength:$needDownloadLength downloadLength:$downloadLength"
        )

        //断点续传
        var request = Request.Builder()
            .addHeader("RANGE", "bytes=$downloadLength-$contentLength")
            .url(url!!)
            .build()
        // enqueue returns at once, and the callback runs on an OkHttp thread after run has
        // returned.
        mCall = mOkHttpClient?.newCall(request)
        mCall?.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                listener?.onFailure(this@DownloadTask, Code.NETWORK_EXCEPTION.value)
                e.printStackTrace()
                // Cancels unless the call is both already canceled and executed.
                if (!call.isCanceled || !call.isExecuted) {
                    call.cancel()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                if (!response.isSuccessful) {
                    response.close()
                    listener?.onFailure(this@DownloadTask, Code.NETWORK_EXCEPTION.value)
                    return
                }
                // A server that ignores the range sends the whole file, which is written from the start.
                if (response.code() != 206) {
                    downloadLength = 0
                }
                val buffer = ByteArray(1024 * 2)
                var len = 0
                var total = 0
                var oldProgress = 0
                // Opening with "rw" keeps the existing bytes, and seek places the write at the
                // resume offset.
                val raf = RandomAccessFile(file, "rw")
                raf.seek(downloadLength)
                val inputStream = response.body()!!.byteStream()
                try {

                    while (inputStream.read(buffer).also { len = it } != -1) {
                        raf.write(buffer, 0, len)
                        total += len
                        // Counts the resumed bytes too: 400 on disk, 100 read and a total of 1000
                        // give 50.
                        val progress = ((total + downloadLength) * 100 / contentLength).toInt()
                        //进度变了才发回调
                        if (progress != oldProgress) {
                            mDownloadListener?.onProgress(this@DownloadTask, progress)
                            oldProgress = progress
                        }
                    }
                    // Verification happens only when md5 is non-empty, otherwise the download
                    // counts as a success. On a mismatch the file is deleted, so the next run
                    // starts from zero.
                    if (!TextUtils.isEmpty(md5) &&
                        !MD5Util.generateMD5(file)!!.equals(md5, ignoreCase = true)
                    ) {
                        isDownloadSuccess = false
                        file.delete()
                        LogUtil.d(TAG, "download finished but md5 check fail $this")
                        listener?.onFailure(this@DownloadTask, Code.IO_EXCEPTION.value)
                    } else {
                        isDownloadSuccess = true
                        listener?.onSuccess(this@DownloadTask)
                    }

                } catch (e: Exception) {
                    isDownloadSuccess = false
                    listener?.onFailure(this@DownloadTask, Code.IO_EXCEPTION.value)
                    e.printStackTrace()

                    //抛出错误后取消当前任务
                    if (!call.isCanceled || !call.isExecuted) {
                        call.cancel()
                    }

                } finally {
                    // Runs on success and on failure alike, releasing the response stream and the
                    // file handle.
                    try {
                        inputStream?.close()
                        raf.close()

                    } catch (e: IOException) {
                        e.printStackTrace()
                    }

                }
            }
        })
    }

    /**
     * Creates any missing parent directories and returns the absolute path.
     */
    private fun ensureDirectory(path: String): String {
        val file = File(path)
        if (!file.exists()) {
            file.mkdirs()
        }
        return file.absolutePath
    }

    fun getNameFromUrl(url: String): String {
        return url.substring(url.lastIndexOf("/") + 1)
    }

    /**
     * mCall is null until the GET is enqueued, so calling this earlier, including during the HEAD
     * request, has no effect.
     */
    fun cancel() {
        mCall?.cancel()
    }

    /**
     * 获取下载文件的长度
     */
    private fun fetchContentLength(url: String?): Long {
        try {
            val request = Request.Builder()
                .url(url)
                .head()
                .build()
            val response = mOkHttpClient?.newCall(request)!!.execute();
            if (response.isSuccessful) {
                // a HEAD answer has no body: the length is in its header
                val contentLength = response.header("Content-Length")?.toLong() ?: -1L
                response.body()!!.close()
                return contentLength
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return -1L
    }

    private fun getAvailableSpace(path: String): Long {
        val statFs = StatFs(path)
        // Free blocks times block size in bytes, e.g. 1000 × 4096 = 4,096,000.
        return statFs.availableBlocksLong * statFs.blockSizeLong
    }

    companion object {
        const val DEFAULT_SAVE_PATH = "/sdcard/txz/downloadCache"

        const val TAG = "DownloadTask"
    }

    override fun toString(): String {
        return "DownloadTask(url=$url, filePath=$filePath, isDownloadSuccess=$isDownloadSuccess, md5=$md5, mDownloadListener=$mDownloadListener, savePath='$savePath', mCall=$mCall)"
    }

    /**
     * The values passed to DownloadListener.onFailure are all negative.
     */
    enum class Code(val value: Int) {
        IO_EXCEPTION(-5),
        STORAGE_SPACE_NOT_ENOUGH(-4),
        INVALID_CONTENT_LENGTH(-3),
        EMPTY_URL(-2),
        NETWORK_EXCEPTION(-1);
    }
}
