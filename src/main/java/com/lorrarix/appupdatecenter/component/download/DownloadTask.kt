/*
 * Downloads one file over HTTP into a cache directory, resuming from the bytes a local file
 * already holds, and checks it against an expected MD5. run calls startDownload, which first gets
 * the full length with a blocking request. It then sends an asynchronous ranged request and writes
 * the body with a RandomAccessFile. Results go to a listener; the constructors wrap the caller's
 * listener in an InnerDownloadListener that holds it weakly. For I/O, length and network failure
 * codes, InnerDownloadListener passes the same task to DownloadManager.download up to ten times
 * before forwarding the failure.
 */
package com.lorrarix.appupdatecenter.component.download

import android.os.StatFs
import android.text.TextUtils
import android.util.Log
import com.lorrarix.appupdatecenter.bean.Content
import com.lorrarix.appupdatecenter.manager.AppUpdateServiceManager
import com.lorrarix.appupdatecenter.manager.DownloadManager
import com.lorrarix.appupdatecenter.utils.MD5Utils
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.RandomAccessFile
import java.lang.ref.WeakReference
import java.util.Objects
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response

/**
 *
 * @Description 下载任务
 */
class DownloadTask : Runnable {
    companion object {
        const val TAG = "DownloadTask"
        /**
         * mCurrentRetryCount is incremented before it is compared with this, so a task gets ten
         * retries and the eleventh retryable failure reaches the outer listener.
         */
        const val DEFAULT_RETRY_COUNT = 10
        const val DEFAULT_SAVE_PATH = "/sdcard/txz/downloadCache"
    }

    var url: String? = null

    /**
     * 下载到本地的路径
     */
    var filePath: String? = null
        private set

    /**
     * 是否下载成功
     */
    var isDownloadSuccess = false
        private set

    /*是否是apk的补丁文件*/
    var isApkPatchFile = false
        private set

    /**
     * 下载文件的md5值
     */
    private var md5: String? = null
    private var mDownloadListener: DownloadListener? = null
    /**
     * Only the four-argument constructor assigns this, and every other constructor except the
     * empty one reaches it; run needs it, so a task built with the empty constructor must have it
     * set before run.
     */
    lateinit var mInnerDownloadListener: InnerDownloadListener
    /**
     * Directory the file is written into; startDownload creates it when absent.
     */
    var savePath: String = DEFAULT_SAVE_PATH
    var content: Content? = null
        get() = field
        private set
    /**
     * Holds the asynchronous ranged call so cancel can stop it; it stays null until startDownload
     * reaches the request.
     */
    var mCall: Call? = null
    fun setDownloadListener(downloadListener: DownloadListener?) {
        mDownloadListener = downloadListener
    }

    constructor()

    constructor(url: String?, md5: String?, listener: DownloadListener?) : this(url, md5, false, listener)

    constructor(content: Content, listener: DownloadListener?) : this(content, false, listener)

    /**
     * Delegates with the full url and md5 first, then overwrites them with the patch pair when
     * isPatchUrl is true, so content keeps both while the task fetches only one.
     */
    constructor(content: Content, isPatchUrl: Boolean, listener: DownloadListener?) : this(content.url, content.md5, isPatchUrl, listener) {
        this.content = content
        if (isPatchUrl) {
            url = content.patch_url
            md5 = content.patch_md5
        }
    }

    /**
     * The listener must be non-null here, because it is unwrapped with !! to build the retrying
     * inner listener that run passes on.
     */
    constructor(url: String?, md5: String?, isPatchUrl: Boolean, listener: DownloadListener?) {
        this.url = url
        this.md5 = md5
        mDownloadListener = listener
        isApkPatchFile = isPatchUrl
        mInnerDownloadListener = InnerDownloadListener(mDownloadListener!!)
    }

    override fun run() {
        startDownload(url, savePath, mInnerDownloadListener)
    }

    private fun startDownload(url: String?, saveDir: String, listener: DownloadListener?) {
        Log.d(TAG, "url $url")
        if (TextUtils.isEmpty(url)) {
            if (listener != null) {
                listener.onFailure(this, Code.EMPTY_URL.value)
            }
            return
        }
        Log.d(TAG, "startDownload: ${Thread.currentThread().name}")
        // Shadows the field: an empty expected MD5 is replaced by the url's MD5 only to name the
        // file, and the field keeps its own value for the checks further down.
        var md5 = md5
        if (TextUtils.isEmpty(md5)) {
            /*
            * 当没有填写md5的时候，默认使用url的md5作为
            * 下载文件的名字
            * */
            md5 = MD5Utils.generateMD5(url!!)
        }
        checkAndMakeDir(saveDir)
        // The file is named after the MD5, so a later attempt for the same file finds the partial
        // bytes and resumes from their length, e.g. 300 of 1000 bytes on disk gives downloadLength
        // 300.
        val downloadFile = File(saveDir, md5)
        // 已经下载的文件长度
        var downloadLength: Long = 0
        if (downloadFile.exists()) {
            downloadLength = downloadFile.length()
        } else {
            downloadFile.createNewFile()
        }
        //保存文件路径
        filePath = downloadFile.absolutePath

        // http请求获取需要下载的文件长度
        val contentLength = getContentLength(url)
        if (contentLength == -1L) {
            // 下载失败
            if (listener != null) {
                listener.onFailure(this, Code.INVALID_CONTENT_LENGTH.value)
            }
            return
        }
        // Example: contentLength 1000 with 300 on disk leaves 700. A complete file whose MD5
        // matches is reported as success without a request, and a complete file that fails the
        // check is deleted and fetched from byte 0.
        var needDownloadLength = contentLength - downloadLength
        if (needDownloadLength == 0L && Objects.requireNonNull(MD5Utils.generateMD5(downloadFile)).equals(this.md5, ignoreCase = true)) {
            Log.d(TAG, "already download $this")
            if (listener != null) {
                listener.onSuccess(this)
            }
            return
        } else if (needDownloadLength == 0L) {
            //删除掉本地文件，重新下载
            downloadFile.delete()
            downloadLength = 0
            needDownloadLength = contentLength
            Log.d(TAG, "already download but md5 check fail, download again")
        }

        //检测磁盘空间是否足够
        val freeSpace = getSize(saveDir)
        if (freeSpace < needDownloadLength) {
            if (listener != null) {
                listener.onFailure(this, Code.STORAGE_SPACE_NOT_ENOUGH.value)
            }
            return
        }
        Log.d(TAG, "startDownload: contentLength:$contentLength needDownloadLength:$needDownloadLength downloadLength:$downloadLength")
        // The range starts at the bytes already on disk so the server can send only the remainder.
        val request = Request.Builder().addHeader("RANGE", "bytes=$downloadLength-$contentLength").url(url!!).build()
        mCall = AppUpdateServiceManager.getInstance().okHttpClient.newCall(request)
        mCall?.enqueue(object : Callback {

            // Every failure here, including a cancel, deletes the partial file, so the next
            // attempt starts from zero.
            override fun onFailure(call: Call, e: IOException) {
                // A cancelled call stops here: it is not a network error to retry.
                if (null != listener && !call.isCanceled) {
                    listener.onFailure(this@DownloadTask, Code.NETWORK_EXCEPTION.value)
                }
                e.printStackTrace()
                if (!call.isCanceled || !call.isExecuted) {
                    call.cancel()
                }
                val file = File(filePath)
                if (file.exists()) {
                    file.delete()
                }
            }

            // A non-success status closes the response and is reported as a network error, which
            // the inner listener retries.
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
                val buffer = ByteArray(2048)
                var length: Int
                val input: InputStream?
                var progress: Int
                // Progress counts from the resume offset: with 300 bytes on disk, 200 new bytes of
                // a 1000-byte file give (300+200)*100/1000 = 50.
                var downloadLen = downloadLength
                var sum = 0
                val file = RandomAccessFile(downloadFile, "rw")
                //开始随机写文件
                file.seek(downloadLen)
                input = response.body()!!.byteStream()
                try {
                    while (input.read(buffer).also { length = it } != -1) {
                        file.write(buffer, 0, length)
                        sum += length
                        downloadLen = sum + downloadLength
                        progress = (downloadLen * 100 / contentLength).toInt()
                        if (listener != null) {
                            listener.onProgress(this@DownloadTask, progress)
                        }
                    }
                    // The file is verified only when an expected MD5 was given; a mismatch deletes
                    // it and reports IO_EXCEPTION, which the inner listener retries, so the next
                    // run downloads from scratch.
                    val expectedMd5 = this@DownloadTask.md5
                    if (!TextUtils.isEmpty(expectedMd5) && !expectedMd5.equals(MD5Utils.generateMD5(downloadFile), ignoreCase = true)) {
                        Log.d(TAG, "download finished but md5 check fail $this@DownloadTask")
                        isDownloadSuccess = false
                        downloadFile.delete()
                        listener!!.onFailure(this@DownloadTask, Code.IO_EXCEPTION.value)
                    } else {
                        isDownloadSuccess = true
                        listener!!.onSuccess(this@DownloadTask)
                    }
                } catch (e: Exception) {
                    isDownloadSuccess = false
                    if (!call.isCanceled) {
                        listener!!.onFailure(this@DownloadTask, Code.IO_EXCEPTION.value)
                    }
                    e.printStackTrace()
                    if (!call.isCanceled || !call.isExecuted) {
                        call.cancel()
                    }
                } finally {
                    try {
                        input?.close()
                        file.close()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }
            }
        })
    }

    //检查文件夹
    private fun checkAndMakeDir(saveDir: String): String {
        val target = File(saveDir)
        if (!target.exists()) {
            target.mkdirs()
        }
        return target.absolutePath
    }

    // 从url中提取文件名
    fun getNameFromUrl(url: String): String {
        // Returns the text after the last slash, or the whole url when it has none, since
        // lastIndexOf gives -1 and the substring starts at 0.
        return url.substring(url.lastIndexOf("/") + 1)
    }

    /**
     * Cancels only the ranged call held in mCall; the blocking length request is not stored and
     * runs to its end.
     */
    fun cancel() {
        mCall?.cancel()
    }

    // 获取下载文件的长度
    private fun getContentLength(url: String?): Long {
        try {
            val request: Request?
            request = if (url != null) {
                Request.Builder().url(url).get().build()
            } else {
                null
            }
            // Reads only the Content-Length and closes the body unread; a null url leaves request
            // null, the !! throws, and the catch turns that into -1.
            val response = AppUpdateServiceManager.getInstance().okHttpClient.newCall(request!!).execute()
            if (response.isSuccessful) {
                val contentLength = response.body()!!.contentLength()
                response.body()!!.close()
                return contentLength
            }
            response.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return -1
    }


    /**
     * Bytes available to the app on the filesystem holding path, as available block count times
     * block size.
     */
    private fun getSize(path: String): Long {
        val statFs = StatFs(path)
        val blocks = statFs.availableBlocksLong
        val blockSize = statFs.blockSizeLong
        return blocks * blockSize
    }


    /**
     * Negative codes passed to onFailure: the inner listener retries IO_EXCEPTION,
     * INVALID_CONTENT_LENGTH and NETWORK_EXCEPTION, and forwards EMPTY_URL and
     * STORAGE_SPACE_NOT_ENOUGH at once.
     */
    enum class Code(val value: Int) {
        IO_EXCEPTION(-5) /*文件流操作异常*/, STORAGE_SPACE_NOT_ENOUGH(-4), INVALID_CONTENT_LENGTH(-3), EMPTY_URL(-2), NETWORK_EXCEPTION(-1) /*网络异常*/
    }

    class InnerDownloadListener(downloadListener: DownloadListener) : DownloadListener {

        /**
         * Held weakly, so once the caller's listener is collected every callback, including a
         * final failure, is dropped without notice.
         */
        var mDownloadListener: WeakReference<DownloadListener>
        /**
         * Counts retries for the life of this listener and is never reset, even after a success.
         */
        var mCurrentRetryCount = 0

        init {
            mDownloadListener = WeakReference(downloadListener)
        }

        override fun onSuccess(task: DownloadTask) {
            val downloadListener = mDownloadListener.get()
            downloadListener?.onSuccess(task)
        }

        override fun onFailure(task: DownloadTask, errorCode: Int) {
            if (errorCode == Code.IO_EXCEPTION.value || errorCode == Code.INVALID_CONTENT_LENGTH.value || errorCode == Code.NETWORK_EXCEPTION.value) {
                mCurrentRetryCount++
                if (mCurrentRetryCount <= DEFAULT_RETRY_COUNT) {
                    Log.d(TAG, "retryCount $mCurrentRetryCount")
                    // Retries by handing the same task back, so its state, such as the partial
                    // file and savePath, carries over to the next run.
                    DownloadManager.getInstance().download(task)
                } else {
                    val downloadListener = mDownloadListener.get()
                    downloadListener?.onFailure(task, errorCode)
                }
            } else {
                val downloadListener = mDownloadListener.get()
                downloadListener?.onFailure(task, errorCode)
            }
        }

        override fun onProgress(task: DownloadTask, progress: Int) {
            val downloadListener = mDownloadListener.get()
            downloadListener?.onProgress(task, progress)
        }
    }

    override fun toString(): String {
        return "DownloadTask(url=$url, filePath=$filePath, isDownloadSuccess=$isDownloadSuccess, isApkPatchFile=$isApkPatchFile, md5=$md5, mDownloadListener=$mDownloadListener, savePath='$savePath', mCall=$mCall)"
    }
}
