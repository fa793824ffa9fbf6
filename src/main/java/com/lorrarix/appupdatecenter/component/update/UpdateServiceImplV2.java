/*
 * Reports the device's identifiers and its installed apps whose package names match a fixed prefix
 * to an upgrade endpoint, then updates each app the response lists and reports one summary to a
 * listener. Each returned Content is either skipped, downloaded whole, or downloaded as a patch
 * and merged against the installed APK. A Content that carries adapter_info is updated together
 * with that adapter as a pair. Before installing, the current APK is copied to a rollback
 * directory whose file names embed the MD5 of the response text. Success, failure and skip
 * counters are shared across download and install callbacks. Once their sum equals the number of
 * returned contents, handleUpdateResult sends the UpdateResult, and isUpdating keeps a second
 * cycle from starting before then.
 */
package com.lorrarix.appupdatecenter.component.update;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.wifi.WifiInfo;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.lorrarix.appupdatecenter.bean.Content;
import com.lorrarix.appupdatecenter.bean.UpdateRecord;
import com.lorrarix.appupdatecenter.bean.UpdateResult;
import com.lorrarix.appupdatecenter.bean.UploadResult;
import com.lorrarix.appupdatecenter.component.download.DownloadListener;
import com.lorrarix.appupdatecenter.component.download.DownloadTask;
import com.lorrarix.appupdatecenter.component.download.MultiDownloadListener;
import com.lorrarix.appupdatecenter.component.download.MultiDownloadTask;
import com.lorrarix.appupdatecenter.manager.AppUpdateServiceManager;
import com.lorrarix.appupdatecenter.manager.DownloadManager;
import com.lorrarix.appupdatecenter.manager.PackageManager;
import com.lorrarix.appupdatecenter.manager.RollbackManager;
import com.lorrarix.appupdatecenter.utils.DeviceInfo;
import com.lorrarix.appupdatecenter.utils.FileUtil;
import com.lorrarix.appupdatecenter.utils.JNIHelper;
import com.lorrarix.appupdatecenter.utils.MD5Utils;
import com.lorrarix.aipal.utils.PackageUtils;
import com.lorrarix.util.SharedPreferenceUtil;
import com.lorrarix.appupdatecenter.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateServiceImplV2 implements IUpdateService {

    private static final String TAG = "UpdateServiceImplV2";
    private static final String UPGRADE_URL = "https://update.example/app/module/application/Upgrade";
    private static final String UPGRADE_TEST_URL = "https://updatetest.example/app/module/application/Upgrade";
    /**
     * Set true when a cycle starts. Set false on request failure, when there is nothing to update,
     * or when handleUpdateResult reports. While it is true, uploadAppInfo returns at once.
     */
    private volatile boolean isUpdating = false;
    /**
     * Guards mFailedContent and the completion check in handleUpdateResult, because download and
     * install callbacks can arrive on different threads.
     */
    private final Object mLockObject = new Object();

    /**
     * The three counters are summed and compared with the content count of mUploadResult to decide
     * when a cycle has finished. A pair update adds exactly one to one of them.
     */
    final AtomicInteger mSuccessCount = new AtomicInteger(0); // 成功个数
    final AtomicInteger mFailedCount = new AtomicInteger(0); // 失败个数
    final AtomicInteger mSkipCount = new AtomicInteger(0); // 无需更新的个数
    final List<Content> mFailedContent = new ArrayList<>(); // 更新失败的content列表

    /**
     * Holds the APK paths that installed successfully in the current multi-package install. It is
     * cleared when installMultiUpdate starts, and the pair counts as a success when its size
     * reaches the number of APKs in the pair.
     */
    List<String> installResultList = new ArrayList<>();

    private UpdateListener mUpdateListener;
    private UploadResult mUploadResult;
    private Context mContext;
    public static final String COM_LORRARIX_SMARTADAPTER = "com.lorrarix.smartadapter";
    public static final String COM_LORRARIX_TXZ = "com.lorrarix.txz";
    public static final String SDCARD_TXZ_ROLLBACK = "/sdcard/txz/rollback/";
    public static final String SDCARD_TXZ_UPDATE_CACHE = "/sdcard/txz/updateCache/";
    /**
     * The MD5 of the raw response text, set in parseUploadResponse. It is appended to every
     * rollback file name, and cleanOldBackupApk keeps only the backups whose names contain it.
     */
    private String mCurrentResponseMd5;

    /**
     * The single thread runs request building one job at a time and off the caller's thread. That
     * work hashes every matching installed APK.
     */
    private ExecutorService executorService;

    private void setUpdating(boolean updating) {
        isUpdating = updating;
    }

    public UpdateServiceImplV2(Context context) {
        mContext = context;
        // The OkHttp Util.threadFactory names the worker threads "Upload", and the false argument
        // makes them non-daemon threads.
        executorService = Executors.newSingleThreadExecutor(Util.threadFactory("Upload", false));
    }

    public void uploadAppInfo(final Context context) {
        // A call made while a cycle is still running does nothing.
        if (isUpdating) {
            Log.d(TAG, "updating ");
            return;
        }
        setUpdating(true);
        // each run counts its own contents
        mSuccessCount.set(0);
        mFailedCount.set(0);
        mSkipCount.set(0);
        synchronized (mLockObject) {
            mFailedContent.clear();
        }
        // The body is built on the executor, but enqueue sends the request asynchronously, so the
        // callbacks below run on the HTTP client's callback thread.
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                // 构造请求参数
                RequestBody requestBody = buildRequestBody(context);
                Request request = new Request.Builder()
                        .url(UPGRADE_URL)
                        .post(requestBody)
                        .build();
                AppUpdateServiceManager.getInstance().getOkHttpClient().newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // A network failure ends the cycle right away with an UpdateResult on
                        // which this code sets no flags.
                        handleUploadFailure(e);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // 解析请求的结果
                        mUploadResult = parseUploadResponse(response);
                        // A body that did not parse (null) or an empty content list is handled as
                        // nothing to update.
                        if (mUploadResult != null && mUploadResult.getContent().size() > 0) {
                            // 删除过时的缓存
                            clearCache(mUploadResult.getContent());
                            // 遍历里面的信息，是否需要升级
                            for (Content content : mUploadResult.getContent()) {
                                // 所有的组件信息
                                // 需要多包升级的
                                if (content.getAdapter_info() != null && !TextUtils.isEmpty(content.getAdapter_info().getUrl())) {
                                    if (RollbackManager.getInstance().canUpdate(content)
                                            && RollbackManager.getInstance().canUpdate(content.getAdapter_info())) {
                                        handleAdapterInfoContent(content);
                                    } else {
                                        Log.d(TAG, "onResponse: skip " + content.toString());
                                        mSkipCount.getAndIncrement();
                                    }

                                } else {
                                    // 只需更新主包的
                                    // 检查是否允许更新
                                    if (!RollbackManager.getInstance().canUpdate(content)) {
                                        mSkipCount.getAndIncrement();
                                        Log.d(TAG, "onResponse:skip " + content.toString());
                                        continue;
                                    }
                                    // A patch is preferred whenever patch_url is set. If the merge
                                    // result does not match, patchUpdate falls back to fullUpdate
                                    // itself.
                                    if (!TextUtils.isEmpty(content.getPatch_url())) {
                                        // 增量更新
                                        patchUpdate(content);
                                    } else if (!TextUtils.isEmpty(content.getUrl())) {
                                        // 全量更新
                                        fullUpdate(content);
                                    } else {
                                        Log.d(TAG, "onResponse:  invalid url: " + content.getPkg_name());
                                        // With neither URL set, the content counts as failed at
                                        // once, so the completion sum can still be reached.
                                        handleFailResult(content);
                                    }
                                }
                            }
                            // When every content was skipped, no download or install callback will
                            // ever fire, so the report has to be sent from here. For example, with
                            // 3 contents all skipped, 3 == 3 and handleNoNeedUpdate runs.
                            if (mSkipCount.get() == mUploadResult.getContent().size()) {
                                handleNoNeedUpdate();
                            }
                        } else {
                            handleNoNeedUpdate();
                        }
                    }
                });
            }
        });
    }

    /**
     * 清理无效的缓存文件
     *
     * @param contents
     */
    private void clearCache(List<Content> contents) {
        File file = new File(DownloadTask.DEFAULT_SAVE_PATH);
        if (!file.exists()) {
            return;
        }
        File[] files = file.listFiles();
        if (files == null || files.length <= 0 || contents == null || contents.size() <= 0) {
            return;
        }
        for (File cacheFile : files) {
            boolean isValid = false;
            for (Content content : contents) {
                if (!TextUtils.isEmpty(content.getMd5()) && cacheFile.getName().contains(content.getMd5())) {
                    isValid = true;
                    break;
                }
                if (!TextUtils.isEmpty(content.getPatch_md5()) && cacheFile.getName().contains(content.getPatch_md5())) {
                    isValid = true;
                    break;
                }
                if (content.getAdapter_info() != null && !TextUtils.isEmpty(content.getAdapter_info().getMd5()) && cacheFile.getName().contains(content.getAdapter_info().getMd5())) {
                    isValid = true;
                    break;
                }
                if (content.getAdapter_info() != null && !TextUtils.isEmpty(content.getAdapter_info().getPatch_md5()) && cacheFile.getName().contains(content.getAdapter_info().getPatch_md5())) {
                    isValid = true;
                    break;
                }

            }
            if (!isValid) {
                cacheFile.delete();
            }
        }
    }

    /**
     * 处理需要多包更新的
     *
     * @param content
     */
    private void handleAdapterInfoContent(Content content) {
        List<MultiDownloadTask.MultiDownloadRequest> requests = new ArrayList<>();
        // requireNonNull cannot fail on this path, because the caller entered this branch only
        // after checking adapter_info.
        if (TextUtils.isEmpty(content.getPatch_url()) || TextUtils.isEmpty(Objects.requireNonNull(content.getAdapter_info()).getPatch_url())) {
            // 需要使用全量更新
            handleAdapterInfoContentFullUpdate(content);
            return;
        }
        // 使用增量更新
        requests.add(new MultiDownloadTask.MultiDownloadRequest(content, true));
        requests.add(new MultiDownloadTask.MultiDownloadRequest(content.getAdapter_info(), true));
        DownloadManager.getInstance().download(new MultiDownloadTask(requests, new MultiDownloadListener() {

            @Override
            public void onComplete(List<DownloadTask> downloadTaskList) {
                List<InstallInfo> list = new ArrayList<>();
                for (DownloadTask task : downloadTaskList) {
                    // 对下载后的文件进行检查
                    if (!task.isApkPatchFile()) {
                        list.add(new InstallInfo(task.getFilePath(), task.getContent()));
                    } else {
                        // 增量更新
                        String mergedApkPath = mergePatchFile(task.getFilePath(), Objects.requireNonNull(task.getContent()));
                        if (!TextUtils.isEmpty(mergedApkPath)) {
                            list.add(new InstallInfo(mergedApkPath, task.getContent()));
                        } else {
                            Log.d(TAG, "onComplete: mergeFail " + task.getFilePath());
                            // One failed merge abandons the whole pair and restarts both packages
                            // as full downloads. The return keeps a half-merged pair from being
                            // installed.
                            handleAdapterInfoContentFullUpdate(content);
                            return;
                        }
                    }
                }
                // 可以获取到所有下载后的文件路径

                installMultiUpdate(list, content);
            }

            @Override
            public void onProgress(List<DownloadTask> downloadTaskList, int progress) {

            }

            @Override
            public void onFailure(List<DownloadTask> downloadTaskList, int errorCode) {
                // A failed download of either package marks the whole root content as failed once.
                handleFailResult(content);
            }
        }));
    }

    /**
     * Downloads the main APK and the adapter APK in full, then installs them together through
     * installMultiUpdate. A download failure counts the root content as failed.
     */
    private void handleAdapterInfoContentFullUpdate(Content content) {
        // 多包更新
        List<MultiDownloadTask.MultiDownloadRequest> requests;// 需要使用全量更新
        requests = new ArrayList<>();
        requests.add(new MultiDownloadTask.MultiDownloadRequest(content, false));
        requests.add(new MultiDownloadTask.MultiDownloadRequest(content.getAdapter_info(), false));
        DownloadManager.getInstance().download(new MultiDownloadTask(requests, new MultiDownloadListener() {

            @Override
            public void onComplete(List<DownloadTask> downloadTaskList) {
                Log.d(TAG, "onComplete: " + downloadTaskList.size());
                List<InstallInfo> list = new ArrayList<>();
                // 可以获取到所有下载后的文件路径
                for (DownloadTask downloadTask : downloadTaskList) {
                    list.add(new InstallInfo(downloadTask.getFilePath(), downloadTask.getContent()));
                }
                installMultiUpdate(list, content);
            }

            @Override
            public void onProgress(List<DownloadTask> downloadTaskList, int progress) {

            }

            @Override
            public void onFailure(List<DownloadTask> downloadTaskList, int errorCode) {
                handleFailResult(content);
            }
        }));
    }

    /**
     * 多包更新
     *
     * @param apkPathList
     * @param rootContent
     */
    private void installMultiUpdate(final List<InstallInfo> apkPathList, final Content rootContent) {
        installResultList.clear();
        // the packages install together: one result counts for the content
        final AtomicBoolean counted = new AtomicBoolean(false);
        for (final InstallInfo info : apkPathList) {
            // The backup is taken before install, so the rollback directory holds the version
            // being replaced.
            backupApk(info.mContent, rootContent);
            PackageManager.getInstance().install(info.mApkPath, new PackageManager.InstallResultCallback() {
                @Override
                public void onSuccess(PackageManager.InstallResult result) {
                    installResultList.add(result.getInstallTask().getApkPath());
                    Log.d(TAG, "installResultList:" + installResultList.size());
                    Log.d(TAG, "apkPathList:" + apkPathList.size());
                    // For example, with two APKs the first success leaves the size at 1 ≠ 2, and
                    // the second success reaches 2 == 2. The record, the success count and the
                    // cleanup then happen once.
                    if (installResultList.size() == apkPathList.size()) {
                        // 多包更新成功
                        saveUpdateRecord(rootContent);
                        handleUpdateSuccessResult();
                        cleanMultiPackage(apkPathList);
                        cleanOldBackupApk();
                    }
                }

                @Override
                public void onFailed(PackageManager.InstallResult result) {
                    if (result.getErrorCode() == PackageManager.InstallResult.ERR_CODE_NEED_USER_ACTION) {
                        if (!counted.getAndSet(true)) {
                            handleUpdateSuccessResult();
                        }
                    } else {
                        cleanMultiPackage(apkPathList);
                        if (!counted.getAndSet(true)) {
                            handleFailResult(rootContent);
                        }
                    }
                }
            });
        }
    }

    /**
     * Builds the rollback file name for one package of a pair from the prefix, the package name
     * and the MD5s. For the smartadapter package with own MD5 A, root MD5 B and response MD5 R,
     * the name is prefix + pkg + "_A_B_R". For the txz package it is prefix + pkg + "_A_C_R",
     * where C is the adapter MD5, or prefix + pkg + "_A_R" when C is empty.
     */
    private void backupApk(Content content, Content rootContent) {
        StringBuilder builder = new StringBuilder(SDCARD_TXZ_ROLLBACK);
        builder.append(content.getPkg_name()).append("_");
        if (TextUtils.equals(COM_LORRARIX_SMARTADAPTER, content.getPkg_name())) {
            // 使用以下md5为文件名
            builder.append(content.getMd5()).append("_")
                    .append(rootContent.getMd5());
        } else if (TextUtils.equals(COM_LORRARIX_TXZ, content.getPkg_name())) { //同时更新txz和adapter 文件名为txz的md5+adapter的md5
            builder.append(content.getMd5());
            if (rootContent.getAdapter_info() != null && !TextUtils.isEmpty(rootContent.getAdapter_info().getMd5())) {
                builder.append("_").append(rootContent.getAdapter_info().getMd5());
            }
        }
        builder.append("_").append(mCurrentResponseMd5);
        backupApk(content.getPkg_name(), builder.toString());
    }

    /**
     * 缓存记录
     *
     * @param content
     */
    private void saveUpdateRecord(Content content) {
        UpdateRecord updateRecord = new UpdateRecord(3, content.getUpgrade_desc());
        Gson gson = new Gson();
        File file = new File(SDCARD_TXZ_UPDATE_CACHE + content.getPkg_name());
        FileUtil.createNewFile(file, true);
        FileUtil.writeFile(file, gson.toJson(updateRecord));
    }


    /**
     * 清除文件
     */
    private void cleanMultiPackage(List<InstallInfo> paths) {
        for (int i = 0; i < paths.size(); i++) {
            File file = new File(paths.get(i).mApkPath);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * Pairs an APK path with its own Content, so installMultiUpdate can name each package's backup
     * from that package's MD5.
     */
    class InstallInfo {
        String mApkPath;
        Content mContent;

        public InstallInfo(String path, Content content) {
            mApkPath = path;
            mContent = content;
        }
    }

    @Override
    public void update(UpdateListener listener) {
        uploadAppInfo(mContext);
        this.mUpdateListener = listener;
    }


    /**
     * 解析请求请求的结果
     *
     * @param response
     */
    private UploadResult parseUploadResponse(Response response) throws IOException {
        String result = response.body().string();
        mCurrentResponseMd5 = MD5Utils.generateMD5(result);
        Log.d(TAG, "parseUploadResponse: " + result);
        Gson gson = new Gson();
        UploadResult uploadResult = null;
        try {
            uploadResult = gson.fromJson(result, UploadResult.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return uploadResult;
    }

    /**
     * 请求失败
     *
     * @param e
     */
    private void handleUploadFailure(IOException e) {
        Log.e(TAG, "handleUploadFailure: ", e);
        setUpdating(false);
        if (mUpdateListener != null) { // 直接更新结束
            mUpdateListener.onComplete(new UpdateResult());
        }
    }

    /**
     * 无需升级
     */
    private void handleNoNeedUpdate() {
        Log.d(TAG, "handleNoNeedUpdate: nothing need to update");
        if (mUpdateListener != null) {
            UpdateResult result = new UpdateResult();
            result.setUploadSuccess(true);
            result.setUpdateSuccess(true);
            mUpdateListener.onComplete(result);
        }
        setUpdating(false);
    }

    /**
     * 全量更新
     *
     * @param content
     */
    private void fullUpdate(final Content content) {
        DownloadManager.getInstance().download(new DownloadTask(content.getUrl(), content.getMd5(), new DownloadListener() {
            @Override
            public void onProgress(DownloadTask downloadTask, int progress) {

            }

            @Override
            public void onFailure(DownloadTask downloadTask, int errorCode) {
                updateFailed(errorCode, content);
            }

            @Override
            public void onSuccess(DownloadTask downloadTask) {
                if (checkFilePath(downloadTask, content)) {
                    return;
                }
                // 校验md5
                File file = new File(Objects.requireNonNull(downloadTask.getFilePath()));
                String fileMd5 = MD5Utils.generateMD5(file);
                // The server MD5 is compared exactly against the upper-cased file hash, so it
                // matches only when the server sends it in upper case. For example, "ABCD" matches
                // a file that hashes to "abcd", but "abcd" does not.
                if (content.getMd5().equals(Objects.requireNonNull(fileMd5).toUpperCase())) {
                    // 验证成功 安装
                    installUpdate(file.getAbsolutePath(), content.getMd5(), content);
                } else {
                    // 验证失败 安装失败
                    Log.d(TAG, "check failed onComplete: " + file.exists());
                    if (file.exists()) {
                        file.delete();
                    }
                    handleDownloadFailResult(content);
                }
            }
        }));
    }

    /**
     * 合并差分文件
     *
     * @param patchFilePath
     * @return 合并的后的文件
     */
    private String mergePatchFile(String patchFilePath, Content content) {
        String sourceApkPath, combinePath;
        try {
            PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(content.getPkg_name(), 0);
            sourceApkPath = packageInfo.applicationInfo.sourceDir;
            combinePath = patchFilePath + ".apk";
            // The argument order is installed APK, output path, patch file.
            int combineRet = JNIHelper.getINSTANCE().patch(sourceApkPath, combinePath, patchFilePath);
            if (combineRet == 0 && Objects.requireNonNull(MD5Utils.generateMD5(new File(combinePath))).equalsIgnoreCase(content.getMd5())) {
                return combinePath;
            } else {
                return null;
            }
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 增量更新
     *
     * @param content
     */
    private void patchUpdate(final Content content) {
        DownloadManager.getInstance().download(new DownloadTask(content.getPatch_url(), content.getPatch_md5(), new DownloadListener() {
            @Override
            public void onProgress(DownloadTask downloadTask, int progress) {

            }

            @Override
            public void onFailure(DownloadTask downloadTask, int errorCode) {
                updateFailed(errorCode, content);
            }

            @Override
            public void onSuccess(DownloadTask downloadTask) {
                if (checkFilePath(downloadTask, content)) {
                    return;
                }
                // checkPatchFile has already deleted the file and counted the failure when it
                // returns null.
                File file = checkPatchFile(downloadTask, content);
                if (file == null) return;
                try {
                    // 获取原来包的路径
                    PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(content.getPkg_name(), 0);
                    String sourceApkPath = packageInfo.applicationInfo.sourceDir;
                    String combinePath = file.getAbsolutePath() + ".apk";
                    int combineRet = JNIHelper.getINSTANCE().patch(sourceApkPath, combinePath, file.getAbsolutePath());
                    String combinedMd5 = MD5Utils.generateMD5(new File(combinePath));
                    // After a good merge the patch file is no longer needed. The merged hash is
                    // passed on so cleanPackage recognises the merged file.
                    if (combineRet == 0 && combinedMd5.equalsIgnoreCase(content.getMd5())) {
                        if (file.exists()) {
                            Log.d(TAG, "merge success delete patch file:" + file.getAbsolutePath());
                            file.delete();
                        }
                        installUpdate(combinePath, combinedMd5, content);
                    } else { // 合并失败
                        File combinedFile = new File(combinePath);
                        if (combinedFile.exists()) {
                            combinedFile.delete();
                        }
                        if (file.exists()) {
                            file.delete();
                        }
                        Log.d(TAG, "onComplete: patchFailed " + combineRet + " originalMd5: " + content.getMd5() + " afterPatchMd5: " + combinedMd5);
                        // 合并之后的文件md5，和服务端提供的md5不相等，需要使用全量更新
                        fullUpdate(content);
                    }
                } catch (android.content.pm.PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    handleDownloadFailResult(content);
                }
            }
        }));
    }

    /**
     * Returns the patch file when its hash equals patch_md5, ignoring case. Otherwise it deletes
     * the file, counts the content as failed and returns null.
     */
    private File checkPatchFile(DownloadTask downloadTask, Content content) {
        File file = new File(downloadTask.getFilePath());
        String fileMd5 = MD5Utils.generateMD5(file);
        if (!content.getPatch_md5().equalsIgnoreCase(fileMd5)) {
            Log.d(TAG, "onComplete: check Failed");
            if (file.exists()) {
                file.delete();
            }
            handleDownloadFailResult(content);
            return null;
        }
        return file;
    }

    /**
     * Returns true, after counting the content as failed, when the download reported no file path.
     * Callers stop as soon as it returns true.
     */
    private boolean checkFilePath(DownloadTask downloadTask, Content content) {
        Log.d(TAG, content.getPkg_name() + " onComplete: ");
        if (TextUtils.isEmpty(downloadTask.getFilePath())) {
            handleDownloadFailResult(content);
            Log.d(TAG, "onComplete: filePath is empty");
            return true;
        }
        return false;
    }

    /**
     * 安装升级
     *
     * @param apkPath 要安装的包路径
     */
    private void installUpdate(final String apkPath, final String md5, final Content content) {
        // 更新之前，先备份
        backupApk(content);
        PackageManager.getInstance().install(apkPath, new PackageManager.InstallResultCallback() {
            @Override
            public void onSuccess(PackageManager.InstallResult result) {
                // cleanPackage deletes the file only when its hash still equals md5.
                cleanPackage(apkPath, md5);
                Log.d(TAG, "install success " + apkPath);
                saveUpdateRecord(content);
                handleUpdateSuccessResult();
                cleanOldBackupApk();
            }

            @Override
            public void onFailed(PackageManager.InstallResult result) {
                cleanPackage(apkPath, md5);
                Log.d(TAG, "install failed " + apkPath);
                handleInstallFailResult(apkPath, content);
            }
        });
    }

    /**
     * Copies the installed APK of the txz or smartadapter package to target, and does nothing for
     * any other package. The copy is skipped when target already exists with the same MD5 as the
     * installed APK. A package that is not installed is only logged.
     */
    private void backupApk(String pkgName, String target) {
        if (TextUtils.equals(COM_LORRARIX_TXZ, pkgName) || TextUtils.equals(COM_LORRARIX_SMARTADAPTER, pkgName)) {
            try {
                PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(pkgName, 0);
                File file = new File(packageInfo.applicationInfo.sourceDir);
                String md5 = MD5Utils.generateMD5(file);
                File backupFile = new File(target);
                if (!backupFile.exists() || (!Objects.requireNonNull(MD5Utils.generateMD5(backupFile)).equalsIgnoreCase(md5))) {
                    FileUtil.copyFile(packageInfo.applicationInfo.sourceDir, target);
                } else {
                    Log.d(TAG, "installUpdate: don't need to backup " + pkgName);
                }
            } catch (android.content.pm.PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                Log.d(TAG, "installUpdate: backup failed " + pkgName);
            }
        }
    }

    /**
     * The single-package backup name is prefix + pkg + "_" + md5 + "_" + response MD5.
     */
    private void backupApk(Content content) {
        if (TextUtils.equals(COM_LORRARIX_TXZ, content.getPkg_name()) || TextUtils.equals(COM_LORRARIX_SMARTADAPTER, content.getPkg_name())) {
            backupApk(content.getPkg_name(), SDCARD_TXZ_ROLLBACK + content.getPkg_name() + "_" + content.getMd5() + "_" + mCurrentResponseMd5);
        }
    }

    /**
     * 清理过时的安装包
     */
    private void cleanOldBackupApk() {
        File file = new File(SDCARD_TXZ_ROLLBACK);
        if (!file.exists()) {
            return;
        }
        File[] files = file.listFiles();
        if (files == null || files.length <= 0) {
            return;
        }
        for (File backupFile : files) {
            if (!backupFile.getName().contains(mCurrentResponseMd5)) {
                backupFile.delete();
            }
        }
    }

    /**
     * The hash check means a file that no longer matches the expected MD5 is left in place.
     */
    private void cleanPackage(String apkPath, String md5) {
        File file = new File(apkPath);
        if (file.exists() && Objects.requireNonNull(MD5Utils.generateMD5(file)).equalsIgnoreCase(md5)) {
            file.delete();
        }
    }

    /**
     * The download error code is only logged. Every error code leads to the same failure count.
     */
    private void updateFailed(int errorCode, Content content) {
        Log.d(TAG, content.getPkg_name() + " onFailure: " + errorCode);
        handleDownloadFailResult(content);
    }

    private void handleDownloadFailResult(Content content) {
        handleFailResult(content);
    }

    /**
     * Deletes the APK if it is still present, whatever its hash, then counts the failure.
     */
    private void handleInstallFailResult(String apkPath, Content content) {
        if (!TextUtils.isEmpty(apkPath)) {
            File file = new File(apkPath);
            if (file.exists()) {
                file.delete();
            }
        }
        handleFailResult(content);
    }

    /**
     * Records the failed content under the lock so handleUpdateResult can copy a consistent list,
     * then checks for completion.
     */
    private void handleFailResult(Content content) {
        synchronized (mLockObject) {
            mFailedContent.add(content);
        }
        mFailedCount.getAndIncrement();
        handleUpdateResult();
    }

    private void handleUpdateSuccessResult() {
        mSuccessCount.getAndIncrement();
        handleUpdateResult();
    }

    /**
     * Reports once success + failed + skip equals the number of returned contents. For example,
     * with 4 contents, 1 skipped, 2 succeeded and 1 failed, the sum is 4. The report then has
     * successCount 2, failedCount 1 and updateSuccess not set, because a failure occurred.
     */
    private void handleUpdateResult() {
        synchronized (mLockObject) {
            Log.i(TAG, "mSuccessCount.get():" + mSuccessCount.get());
            Log.i(TAG, "mFailedCount.get():" + mFailedCount.get());
            Log.i(TAG, "mSkipCount.get():" + mSkipCount.get());
            Log.i(TAG, "mUploadResult:" + mUploadResult.getContent().size());
            Log.i(TAG, "mUpdateListener:" + mUpdateListener);
            if (mSuccessCount.get() + mFailedCount.get() + mSkipCount.get() == mUploadResult.getContent().size() && mUpdateListener != null) {
                UpdateResult result = new UpdateResult();
                //升级了多个应用
                result.setSuccessCount(mSuccessCount.get());
                result.setFailedCount(mFailedCount.get());
                // A copy is reported, so the clear in the next uploadAppInfo call cannot change
                // the list the listener received.
                result.setUpdateFailedContent(new ArrayList<>(mFailedContent));
                if (mFailedCount.get() == 0) {
                    // 全部升级成功
                    result.setUpdateSuccess(true);
                }
                result.setUploadSuccess(true); // 请求上传成功
                mUpdateListener.onComplete(result);
                setUpdating(false);
                // The adapter service is started only when at least one content was updated.
                if (mSuccessCount.get() > 0) {
                    // 自检一次应用
                    RollbackManager.getInstance().startAdapterService();
                }
                Log.d(TAG, "handleResult: complete");
            }
        }
    }


    /**
     * 构造请求的body示例
     *
     * @param context
     * @return
     */
    public RequestBody buildRequestBody(Context context) {
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("uid", DeviceInfo.INSTANCE.getUid() == null ? "" : DeviceInfo.INSTANCE.getUid());
            jsonObject.put(DeviceInfo.HTTP_BODY_JSON_KEY_IMEI, getNotNullString(DeviceInfo.INSTANCE.getIMEI(context)));
            jsonObject.put(DeviceInfo.HTTP_BODY_JSON_KEY_CPU_SERIAL, getNotNullString(DeviceInfo.INSTANCE.getCPUSerialNumber()));
            jsonObject.put(DeviceInfo.HTTP_BODY_JSON_KEY_WIFI_MAC_ADDR, getNotNullString(DeviceInfo.INSTANCE.getWifiMacAddress()));
            jsonObject.put(DeviceInfo.HTTP_BODY_JSON_KEY_BLUETOOTH_MAC_ADDR, getNotNullString(DeviceInfo.INSTANCE.getBluetoothMacAddress()));
            jsonObject.put(DeviceInfo.HTTP_BODY_JSON_KEY_BUILD_SERIAL, getNotNullString(DeviceInfo.INSTANCE.getBuildSerialNumber()));
            jsonObject.put(DeviceInfo.HTTP_BODY_JSON_KEY_ANDROID_ID, getNotNullString(DeviceInfo.INSTANCE.getAndroidId(context)));
            jsonObject.put(DeviceInfo.HTTP_BODY_JSON_KEY_IMSI1, getNotNullString(DeviceInfo.INSTANCE.getIMSI(context)));
            JSONObject languageObject = new JSONObject();
            // Both values fall back to 0 when they are not stored in shared preferences.
            languageObject.put("id", SharedPreferenceUtil.getLong(mContext, "currentLanguage", 0L));
            languageObject.put("ability", SharedPreferenceUtil.getInt(mContext, "currentLanguageAbility", 0));
            jsonObject.put("current_language_ability", languageObject);
            WifiInfo wifiInfo = DeviceInfo.INSTANCE.getCurrentWifiConnectionInfo(context);
            if (wifiInfo != null) {
                jsonObject.put(DeviceInfo.HTTP_BODY_JSON_KEY_WIFI_ADDR, getNotNullString(wifiInfo.getBSSID()));
                jsonObject.put(DeviceInfo.HTTP_BODY_JSON_KEY_WIFI_SSID, getNotNullString(DeviceInfo.INSTANCE.getCurrentWifiSsid(context)));
            }

            // The logged time covers only the listing and hashing of installed apps, which is the
            // costly part.
            long startTime = System.currentTimeMillis();
            List<PackageInfo> packageInfos = PackageUtils.getAllAppInfo(context);
            JSONArray jsonArray = new JSONArray();
            for (PackageInfo packageInfo : packageInfos) {
                JSONObject appJsonObject = new JSONObject();
                try {
                    // Only packages whose names start with this prefix are reported, so only those
                    // can be offered updates.
                    if (!packageInfo.packageName.startsWith("com.lorrarix")) {
                        continue;
                    }
                    String pkg_name = packageInfo.packageName;
                    // engineType is added only for the COM_LORRARIX_TXZ package.
                    if (COM_LORRARIX_TXZ.equals(pkg_name)) {
                        appJsonObject.put("engineType", Utils.getEngineType(mContext));
                    }
                    appJsonObject.put("pkg_name", pkg_name);
                    appJsonObject.put("version", packageInfo.versionName);
                    // Hashing the whole installed APK gives the value that patch and full MD5
                    // checks are compared against later.
                    appJsonObject.put("md5", MD5Utils.generateMD5(new File(packageInfo.applicationInfo.sourceDir)));
                    jsonArray.put(appJsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            jsonObject.put("appInfo", jsonArray);
            Log.d(TAG, "buildRequestBody: time=" + (System.currentTimeMillis() - startTime));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d(TAG, jsonObject.toString());
        return RequestBody.create(JSON, jsonObject.toString());
    }

    /**
     * Returns source, or "" when it is null, so every identifier field is present in the JSON even
     * when unavailable.
     */
    protected String getNotNullString(String source) {
        return source == null ? "" : source;
    }
}
