/*
 * Runs one update pass. It posts a JSON description of the device and its installed packages to
 * the upgrade endpoint, then downloads, verifies and installs each package the server lists. A
 * Content with a patch URL goes through patchUpdate, which falls back to fullUpdate when merging
 * or verification fails; a Content with only a full URL goes straight to fullUpdate. Successful
 * installs and failures increment separate counters. handleUpdateResult compares their sum with
 * the server's content count, and when they match it reports one UpdateResult and clears the
 * isUpdating flag. While that flag is set, further calls to uploadAppInfo return at once.
 */
package com.lorrarix.appupdatecenter.component.update;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.wifi.WifiInfo;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.lorrarix.appupdatecenter.bean.Content;
import com.lorrarix.appupdatecenter.bean.UpdateResult;
import com.lorrarix.appupdatecenter.bean.UploadResult;
import com.lorrarix.appupdatecenter.component.download.DownloadListener;
import com.lorrarix.appupdatecenter.component.download.DownloadTask;
import com.lorrarix.appupdatecenter.manager.AppUpdateServiceManager;
import com.lorrarix.appupdatecenter.manager.DownloadManager;
import com.lorrarix.appupdatecenter.manager.PackageManager;
import com.lorrarix.appupdatecenter.utils.DeviceInfo;
import com.lorrarix.appupdatecenter.utils.JNIHelper;
import com.lorrarix.appupdatecenter.utils.MD5Utils;
import com.lorrarix.aipal.utils.PackageUtils;
import com.lorrarix.appupdatecenter.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateServiceImpl implements IUpdateService {

    private static final String TAG = "UpdateServiceImpl";

    /**
     * Volatile because callers set it and callbacks on network and pool threads clear it. It is
     * cleared on a transport failure, on an empty reply, and when every listed package has an
     * outcome.
     */
    private volatile boolean isUpdating = false;

    private void setUpdating(boolean updating) {
        isUpdating = updating;
    }

    private UpdateListener mUpdateListener;
    private Context mContext;

    /**
     * Server reply for the current pass. handleUpdateResult uses its content count as the number
     * of outcomes to wait for, and it is assigned before any download starts.
     */
    private UploadResult mUploadResult;

    private static final String UPGRADE_URL = "https://abroad.upgrade-server.example/app/module/application/Upgrade";
    private static final String UPGRADE_TEST_URL = "https://abroadtest.upgrade-server.example/app/module/application/Upgrade";

    private ExecutorService executorService;

    public UpdateServiceImpl(Context context) {
        mContext = context;
        // Core size is the CPU count and the maximum is unbounded; extra idle threads end after 60
        // seconds. A SynchronousQueue holds no tasks, so each execute hands the task to an idle
        // thread or starts a new one. Threads are named from "Upload" and are not daemon threads.
        executorService = new ThreadPoolExecutor(Runtime.getRuntime().availableProcessors(), Integer.MAX_VALUE,
                60L, TimeUnit.SECONDS,
                new SynchronousQueue<Runnable>(), Util.threadFactory("Upload", false));
    }

    public void uploadAppInfo(final Context context) {
        // A call made while a pass is running is dropped rather than queued.
        if (isUpdating) {
            Log.d(TAG, "updating ");
            return;
        }
        setUpdating(true);
        // Counters and the failed list are reset before the request is even queued, so no callback
        // of the new pass can see the previous pass's values.
        mSuccessCount.set(0);
        mFailedCount.set(0);
        synchronized (mLockObject) {
            mFailedContent.clear();
        }
        // Building the body hashes every installed APK, and it runs on a pool thread. The HTTP
        // call is then enqueued on the OkHttp client, and its callbacks arrive on OkHttp's
        // threads.
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                RequestBody requestBody = buildRequestBody(context);
                final Request request = new Request.Builder()
                        .url(UPGRADE_URL)
                        .post(requestBody)
                        .build();

                AppUpdateServiceManager.getInstance()
                        .getOkHttpClient()
                        .newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        handleUploadFailure(e);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        ResponseBody body = response.body();
                        // OkHttp sends a reply with any HTTP status here; only a transport error
                        // reaches onFailure.
                        String resultString = body.string();
                        Log.d(TAG, "onResponse: " + resultString);
                        Gson gson = new Gson();
                        // Reset before parsing, so a reply Gson cannot parse leaves it null
                        // instead of keeping the previous pass's result.
                        mUploadResult = null;
                        try {
                            mUploadResult = gson.fromJson(resultString, UploadResult.class);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // No parsed result, or an empty content list, means nothing to install.
                        // The pass ends here with both success flags set and no counters involved.
                        if (mUploadResult == null || mUploadResult.getContent().size() <= 0) {
                            Log.d(TAG, "onResponse:  update nothing");
                            if (null != mUpdateListener) {
                                UpdateResult updateResult = new UpdateResult();
                                updateResult.setUploadSuccess(true);
                                updateResult.setUpdateSuccess(true);
                                mUpdateListener.onComplete(updateResult);
                            }
                            setUpdating(false);

                            return;
                        }

                        // A patch URL takes precedence over a full URL. A Content with neither is
                        // counted as failed at once. Example: with two entries, one with a patch
                        // URL and one with no URL, the failure is counted now, and the pass
                        // completes when the patch entry resolves.
                        for (final Content content : mUploadResult.getContent()) {
                            if (!TextUtils.isEmpty(content.getPatch_url())) {
                                patchUpdate(content);
                            } else if (!TextUtils.isEmpty(content.getUrl())) {
                                fullUpdate(content);
                            } else {
                                Log.d(TAG, "onResponse:  invalid url: " + content.getPkg_name());
                                handleUpdateFailedResult(content);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * A transport failure reports a fresh UpdateResult on which this code sets no flags or counts.
     * The updating flag is cleared before the listener runs.
     */
    private void handleUploadFailure(IOException e) {
        Log.e(TAG, "handleUploadFailure: ", e);
        setUpdating(false);
        if (null != mUpdateListener) {
            mUpdateListener.onComplete(new UpdateResult());
        }
    }

    /**
     * Downloads the full APK, checks its MD5 against the Content's MD5 and installs it. Each
     * branch below either increments the success counter or calls handleUpdateFailedResult.
     */
    private void fullUpdate(final Content content) {
        final DownloadTask downloadTask = new DownloadTask(content.getUrl(), content.getMd5(), new DownloadListener() {

            @Override
            public void onSuccess(DownloadTask task) {
                Log.d(TAG, content.getPkg_name() + " onComplete: ");
                // An empty path after a reported success is treated as a failed package.
                if (TextUtils.isEmpty(task.getFilePath())) {
                    handleUpdateFailedResult(content);
                    Log.d(TAG, "onComplete: filePath is empty");
                    return;
                }
                File localFile = new File(task.getFilePath());
                // The local hash is upper-cased and compared case-sensitively, so a server MD5
                // written in lower-case hex never matches here and the downloaded file is deleted
                // as a failed check.
                if (content.getMd5().equals(Objects.requireNonNull(MD5Utils.generateMD5(localFile)).toUpperCase())) {
                    PackageManager.getInstance().install(localFile.getAbsolutePath(), new PackageManager.InstallResultCallback() {
                        @Override
                        public void onSuccess(PackageManager.InstallResult result) {
                            // The APK is deleted only if it still hashes to the expected value;
                            // the same cleanup runs whether installation succeeded or failed.
                            File file = new File(localFile.getAbsolutePath());
                            if (file.exists() && Objects.requireNonNull(MD5Utils.generateMD5(file)).equalsIgnoreCase(content.getMd5())) {
                                file.delete();
                            }
                            Log.d(TAG, "install success " + localFile.getAbsolutePath());
                            // Incremented before handleUpdateResult so this install is included in
                            // the completion check.
                            mSuccessCount.getAndIncrement();
                            handleUpdateResult();
                        }

                        @Override
                        public void onFailed(PackageManager.InstallResult result) {
                            File file = new File(localFile.getAbsolutePath());
                            if (file.exists() && Objects.requireNonNull(MD5Utils.generateMD5(file)).equalsIgnoreCase(content.getMd5())) {
                                file.delete();
                            }
                            Log.d(TAG, "install failed " + localFile.getAbsolutePath());
                            handleUpdateFailedResult(content);
                        }
                    });

                } else {
                    Log.d(TAG, "check failed onComplete: " + localFile.exists());
                    // A file that fails the check is removed before the package is counted as
                    // failed.
                    if (localFile.exists()) {
                        localFile.delete();
                    }
                    handleUpdateFailedResult(content);
                }
            }

            @Override
            public void onFailure(DownloadTask task, int errorCode) {
                // Download errors are only logged with their code, and the package counts as a
                // failure like any other.
                updateFailed(task, errorCode, content);
            }

            @Override
            public void onProgress(DownloadTask task, int progress) {

            }
        });
        DownloadManager.getInstance().download(downloadTask);
    }

    /**
     * Downloads a patch and verifies its MD5. It then passes the installed APK path, an output
     * path ending in ".apk" and the patch path to JNIHelper.patch. A return of 0, together with an
     * output whose MD5 matches the full-package MD5, leads to installation of the output file.
     */
    private void patchUpdate(final Content content) {
        final DownloadTask downloadTask = new DownloadTask(content.getPatch_url(), content.getPatch_md5(),
                new DownloadListener() {

                    @Override
                    public void onSuccess(DownloadTask task) {
                        Log.d(TAG, content.getPkg_name() + " onComplete: ");
                        if (TextUtils.isEmpty(task.getFilePath())) {
                            handleUpdateFailedResult(content);
                            Log.d(TAG, "onComplete: filePath is empty");
                            return;
                        }
                        final File patchFile = new File(task.getFilePath());
                        if (content.getPatch_md5().equalsIgnoreCase(MD5Utils.generateMD5(patchFile))) {
                            try {
                                // Throws NameNotFoundException when the package is not installed
                                // on the device. That case counts as a failure without trying a
                                // full download.
                                final String sourcePath = mContext.getPackageManager().
                                        getPackageInfo(content.getPkg_name(), 0).applicationInfo.sourceDir;
                                final String mergeApkPath = patchFile.getAbsolutePath() + ".apk";
                                int mergeResult = JNIHelper.getINSTANCE().patch(sourcePath,
                                        mergeApkPath, patchFile.getAbsolutePath());
                                final String afterPatchMd5 = MD5Utils.generateMD5(new File(mergeApkPath));
                                // A non-zero return, or an output hash that differs from the
                                // full-package MD5, discards both files and hands the Content to
                                // fullUpdate. No count is recorded here, so the package's single
                                // outcome comes from fullUpdate. Example: a return of 0 with a
                                // wrong hash still falls back.
                                if (mergeResult != 0 || !afterPatchMd5.equalsIgnoreCase(content.getMd5())) {
                                    File file = new File(mergeApkPath);
                                    if (file.exists()) {
                                        file.delete();
                                    }
                                    if (patchFile.exists()) {
                                        patchFile.delete();
                                    }
                                    Log.d(TAG, "onComplete: patchFailed " + mergeResult + " originalMd5: "
                                            + content.getMd5() + " afterPatchMd5: " + afterPatchMd5);
                                    UpdateServiceImpl.this.fullUpdate(content);
                                    return;
                                }
                                // The patch is deleted once the merged APK has been verified; only
                                // the merged file is kept for installation.
                                if (patchFile.exists()) {
                                    Log.d(TAG, "merge success " + "delete patch file:" + patchFile.getAbsolutePath());
                                    patchFile.delete();
                                }
                                PackageManager.getInstance().install(mergeApkPath, new PackageManager.InstallResultCallback() {
                                    @Override
                                    public void onSuccess(PackageManager.InstallResult result) {
                                        File file = new File(mergeApkPath);
                                        // Cleanup compares against the merged hash computed above.
                                        // That hash has already been shown equal, ignoring case,
                                        // to the Content's MD5.
                                        if (file.exists() && MD5Utils.generateMD5(file).equalsIgnoreCase(afterPatchMd5)) {
                                            file.delete();
                                        }
                                        Log.d(TAG, "install success " + mergeApkPath);
                                        mSuccessCount.getAndIncrement();
                                        handleUpdateResult();
                                    }

                                    @Override
                                    public void onFailed(PackageManager.InstallResult result) {
                                        File file = new File(mergeApkPath);
                                        if (file.exists() && MD5Utils.generateMD5(file).equalsIgnoreCase(afterPatchMd5)) {
                                            file.delete();
                                        }
                                        Log.d(TAG, "install failed " + mergeApkPath);
                                        handleUpdateFailedResult(content);
                                    }
                                });

                            } catch (android.content.pm.PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                                handleUpdateFailedResult(content);
                            }
                        } else {
                            // A patch that fails its own hash check does not fall back to
                            // fullUpdate; the package simply fails.
                            Log.d(TAG, "onComplete: check Failed");
                            if (patchFile.exists()) {
                                patchFile.delete();
                            }
                            handleUpdateFailedResult(content);
                        }
                    }

                    @Override
                    public void onFailure(DownloadTask task, int errorCode) {
                        updateFailed(task, errorCode, content);
                    }

                    @Override
                    public void onProgress(DownloadTask task, int progress) {

                    }
                });

        DownloadManager.getInstance().download(downloadTask);
    }

    private void updateFailed(DownloadTask task, int errorCode, Content content) {
        Log.d(TAG, content.getPkg_name() + " onFailure: " + errorCode);
        handleUpdateFailedResult(content);
    }

    /**
     * Guards mFailedContent, and makes the completion check in handleUpdateResult run for one
     * caller at a time.
     */
    private final Object mLockObject = new Object();

    /**
     * Reset at the start of each pass; the pass ends when their sum reaches the server's content
     * count.
     */
    final AtomicInteger mSuccessCount = new AtomicInteger(0);
    final AtomicInteger mFailedCount = new AtomicInteger(0);

    final List<Content> mFailedContent = new ArrayList<>();

    /**
     * The Content is added to the list before the counter is incremented. So when this is the last
     * outcome, the list handed to the listener already includes it.
     */
    private void handleUpdateFailedResult(Content failedTask) {
        synchronized (mLockObject) {
            mFailedContent.add(failedTask);
        }
        mFailedCount.getAndIncrement();
        handleUpdateResult();
    }

    private void handleUpdateResult() {
        synchronized (mLockObject) {
            // Example: with three contents, two installed and one failed, 2 + 1 == 3. The listener
            // then gets successCount 2 and failedCount 1, updateSuccess stays unset, and the flag
            // is cleared.
            if (mSuccessCount.get() + mFailedCount.get() == mUploadResult.getContent().size()) {
                if (null != mUpdateListener) {
                    UpdateResult result = new UpdateResult();
                    result.setSuccessCount(mSuccessCount.get());
                    result.setFailedCount(mFailedCount.get());
                    // A copy is passed, so clearing mFailedContent at the next pass does not
                    // change the list the listener holds.
                    result.setUpdateFailedContent(new ArrayList<>(mFailedContent));
                    if (mFailedCount.get() == 0) {
                        result.setUpdateSuccess(true);
                    }
                    // Upload success is set whenever the server replied with content, whatever the
                    // install outcomes were.
                    result.setUploadSuccess(true);
                    mUpdateListener.onComplete(result);
                    Log.d(TAG, "handleResult: complete");
                }
                // Cleared even when no listener is set, so the next pass is not blocked.
                setUpdating(false);
            }
        }
    }


    /**
     * Builds the upload JSON. It holds device identifiers (null values become empty strings),
     * Wi-Fi BSSID and SSID only when connection info is available, and an appInfo array with name,
     * version and APK MD5 for each installed package. A JSONException in the outer block skips the
     * remaining fields, but the partly filled object is still sent. A failure inside one package
     * entry skips only that entry.
     */
    private RequestBody buildRequestBody(Context context) {
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        JSONObject json = new JSONObject();
        try {
            json.put("uid", DeviceInfo.INSTANCE.getUid() == null ? "" : DeviceInfo.INSTANCE.getUid());
            json.put(DeviceInfo.HTTP_BODY_JSON_KEY_IMEI, getNotNullString(DeviceInfo.INSTANCE.getIMEI(context)));
            json.put(DeviceInfo.HTTP_BODY_JSON_KEY_CPU_SERIAL, getNotNullString(DeviceInfo.INSTANCE.getCPUSerialNumber()));
            json.put(DeviceInfo.HTTP_BODY_JSON_KEY_WIFI_MAC_ADDR, getNotNullString(DeviceInfo.INSTANCE.getWifiMacAddress()));
            json.put(DeviceInfo.HTTP_BODY_JSON_KEY_BLUETOOTH_MAC_ADDR, getNotNullString(DeviceInfo.INSTANCE.getBluetoothMacAddress()));
            json.put(DeviceInfo.HTTP_BODY_JSON_KEY_BUILD_SERIAL, getNotNullString(DeviceInfo.INSTANCE.getBuildSerialNumber()));
            json.put(DeviceInfo.HTTP_BODY_JSON_KEY_ANDROID_ID, getNotNullString(DeviceInfo.INSTANCE.getAndroidId(context)));
            json.put(DeviceInfo.HTTP_BODY_JSON_KEY_IMSI1, getNotNullString(DeviceInfo.INSTANCE.getIMSI(context)));

            WifiInfo currentWifiConnectionInfo = DeviceInfo.INSTANCE.getCurrentWifiConnectionInfo(context);
            if (currentWifiConnectionInfo != null) {
                json.put(DeviceInfo.HTTP_BODY_JSON_KEY_WIFI_ADDR, getNotNullString(currentWifiConnectionInfo.getBSSID()));
                json.put(DeviceInfo.HTTP_BODY_JSON_KEY_WIFI_SSID, getNotNullString(DeviceInfo.INSTANCE.getCurrentWifiSsid(context)));
            }

            JSONArray jsonArray = new JSONArray();
            List<PackageInfo> packageInfos = PackageUtils.getAllAppInfo(context);
            for (PackageInfo packageInfo : packageInfos) {
                JSONObject packageJson = new JSONObject();
                try {
                    String name = packageInfo.packageName;
                    // Only the package equal to the constant from UpdateServiceImplV2 gets the
                    // extra engineType field.
                    if (UpdateServiceImplV2.COM_LORRARIX_TXZ.equals(name)) {
                        packageJson.put("engineType", Utils.getEngineType(mContext));
                    }
                    packageJson.put("pkg_name", name);
                    packageJson.put("version", packageInfo.versionName);
                    // Each installed APK is read in full to hash it, so building the body takes
                    // longer as the total size of installed APKs grows.
                    packageJson.put("md5", MD5Utils.generateMD5(new File(packageInfo.applicationInfo.sourceDir)));
                    jsonArray.put(packageJson);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            json.put("appInfo", jsonArray);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d(TAG, json.toString());
        return RequestBody.create(JSON, json.toString());
    }

    @Override
    public void update(UpdateListener listener) {
        uploadAppInfo(mContext);
        mUpdateListener = listener;
    }

    /**
     * Maps null to an empty string, so each identifier key is always put into the JSON, possibly
     * with an empty value.
     */
    protected String getNotNullString(String value) {
        return value == null ? "" : value;
    }
}
