/*
 * Runs update checks on a background HandlerThread. onCreate initialises the package, uninstall,
 * rollback and update-service managers, then posts mUpdateRunnable at once. The runnable waits in
 * two-minute steps until both language preferences are stored, then asks AppUpdateServiceManager
 * to update. The listener's onComplete reposts the runnable: 24 hours after full success, or after
 * a doubling retry delay on failure. mRetryTime and mRetryCount carry that backoff between runs.
 * While alive, the service also keeps an InstallReceiver registered for silent install broadcasts,
 * and binding returns null.
 */
package com.lorrarix.appupdatecenter.service;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Log;

import com.lorrarix.appupdatecenter.bean.UpdateResult;
import com.lorrarix.appupdatecenter.component.update.UpdateListener;
import com.lorrarix.appupdatecenter.manager.AppUpdateServiceManager;
import com.lorrarix.appupdatecenter.manager.PackageManager;
import com.lorrarix.appupdatecenter.manager.RollbackManager;
import com.lorrarix.appupdatecenter.manager.UninstallManager;
import com.lorrarix.appupdatecenter.receiver.InstallReceiver;
import com.lorrarix.util.SharedPreferenceUtil;
import com.lorrarix.util.LogUtil;

@Deprecated
public class AppUpdateService extends Service {
    private static final String TAG = "AppUpdateService";
    /**
     * onComplete retries while mRetryCount is at most this, so four short retries happen before
     * failures fall back to the daily delay.
     */
    static final int DEFAULT_RETRY_COUNT = 3;
    /**
     * Milliseconds; also the starting value of mRetryTime and the unit of the two-minute wait for
     * language settings.
     */
    static final int ONE_MINUTE = 1 * 60 * 1000;
    /**
     * 24 hours is 86,400,000 ms, which still fits in an int; used as both the normal interval and
     * the retry cap.
     */
    private static final int DEFAULT_UPDATE_TIME = 24 * 60 * 60 * 1000;
    private Handler mHandler;
    private HandlerThread mWorkThread;
    private int mRetryTime = ONE_MINUTE;
    private int mRetryCount = 0;
    private InstallReceiver mInstallReceiver;

    private UpdateListener mUpdateListener = new UpdateListener() {
        @Override
        public void onComplete(UpdateResult updateResult) {
            // Drops any pending run so that only the one posted at the end stays queued.
            mHandler.removeCallbacks(mUpdateRunnable);
            Log.d(TAG, "onComplete() called with: updateResult = [" + updateResult + "]");

            long delay = 0;
            // The backoff is reset only when both the update and the upload succeeded.
            if (updateResult.isUpdateSuccess() && updateResult.isUploadSuccess()) {
                mRetryTime = ONE_MINUTE;
                mRetryCount = 0;

                delay = DEFAULT_UPDATE_TIME;
            } else {
                // Trace from a reset state: failures wait 2, 4, 8 and 16 minutes as mRetryCount
                // goes from 1 to 4. The fifth failure finds the count at 4 and waits 24 hours, as
                // does every later one until a success resets both fields.
                if (mRetryCount <= DEFAULT_RETRY_COUNT) {
                    mRetryTime = (mRetryTime < DEFAULT_UPDATE_TIME) ? mRetryTime * 2 : DEFAULT_UPDATE_TIME;
                    mRetryCount += 1;
                    delay = mRetryTime;
                } else {
                    delay = DEFAULT_UPDATE_TIME;
                }
            }

            mHandler.postDelayed(mUpdateRunnable, delay);
        }
    };
    private Runnable mUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            // -1 is the default for a missing key, so the update waits until both preferences have
            // been written.
            if (SharedPreferenceUtil.getLong(AppUpdateService.this, "currentLanguage", -1) == -1
                    || SharedPreferenceUtil.getInt(AppUpdateService.this, "currentLanguageAbility", -1) == -1) {
                //语言配置还未设置好时 延迟2分钟再试
                Log.d(TAG, "run: postDelay");
                // Removing first keeps a single pending run even if another was queued in the
                // meantime.
                mHandler.removeCallbacks(mUpdateRunnable);
                mHandler.postDelayed(mUpdateRunnable, 2 * ONE_MINUTE);
            } else {
                LogUtil.d(TAG, "mUpdateRunnable: set updateResult listener");
                AppUpdateServiceManager.getInstance().update(mUpdateListener);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The handler uses this thread's looper, so the update runnable runs here and not on the
        // main thread.
        mWorkThread = new HandlerThread("workThread");
        mWorkThread.start();

        mHandler = new Handler(mWorkThread.getLooper());

        // The managers get the application context before the first run is posted, since that run
        // calls AppUpdateServiceManager.
        PackageManager.getInstance().init(getApplicationContext());
        UninstallManager.getInstance().init(getApplicationContext());
        RollbackManager.getInstance().init(getApplicationContext());
        AppUpdateServiceManager.getInstance().init(getApplicationContext());

        mHandler.postDelayed(mUpdateRunnable, 0);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(InstallReceiver.ACTION_SILENT_INSTALL_PACKAGE);
        mInstallReceiver = new InstallReceiver();
        registerReceiver(mInstallReceiver, intentFilter);
        Log.d(TAG, "onCreate: ");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacks(mUpdateRunnable);
        // quitSafely still delivers messages that are already due but drops delayed ones; the
        // update runnable was removed just before.
        mWorkThread.quitSafely();
        if (mInstallReceiver != null) {
            unregisterReceiver(mInstallReceiver);
            mInstallReceiver = null;
        }
    }
}
