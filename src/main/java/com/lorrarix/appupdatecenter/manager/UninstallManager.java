/*
 * Runs package uninstalls one at a time through the platform PackageInstaller and reports each
 * outcome to a per-task callback. unInstall records a task in mTasks and posts it to a background
 * handler thread, which either starts it when no task is current or parks it in mWaitingTask.
 * handleUnInstallResult reads a status intent from PackageInstaller, picks the matching task and
 * fires its callback. completeTask then clears the current task and starts the next waiting one.
 * When the platform asks for user confirmation, the task is reported as failed, the prompt is
 * shown, and a package-removed receiver later reports success and completes the task. init must
 * run first.
 */
package com.lorrarix.appupdatecenter.manager;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;

import com.lorrarix.appupdatecenter.bean.Runnable1;
import com.lorrarix.appupdatecenter.receiver.UnInstallResultReceiver;
import com.lorrarix.appupdatecenter.utils.FileUtil;

import java.io.File;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicInteger;

public class UninstallManager {
    /**
     * Returned when init has not succeeded or the package name is empty; real ids start at 1.
     */
    public static final int INVALID_INSTALL_TASK_ID = -1;
    private static final String TAG = "UninstallManager";
    private Context mContext;
    private final AtomicInteger mNextTaskId = new AtomicInteger();
    /**
     * Task whose uninstall is in flight; null means idle. It is set under mLock and cleared by
     * completeTask.
     */
    private UnInstallTask mCurrentTask;
    private final Object mLock = new Object();
    private boolean isInitSuccess = false;
    private static UninstallManager sInstance = new UninstallManager();
    /**
     * Every accepted task, from unInstall until completeTask; handleUnInstallResult searches it by
     * package name.
     */
    private final Queue<UnInstallTask> mTasks = new LinkedList<>();
    /**
     * Tasks that arrived while another was running, in arrival order; the head stays queued while
     * it runs.
     */
    private final Queue<UnInstallTask> mWaitingTask = new LinkedList<>();
    private HandlerThread mHandlerThread = new HandlerThread("installApk");
    private Handler mHandler;

    {
        // The thread is started once when the singleton is built and is never stopped.
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());
    }

    private UninstallManager() {
    }

    public void init(Context context) {
        // A null context leaves isInitSuccess false, so every unInstall call is refused.
        if (context == null) {
            return;
        }
        mContext = context;
        isInitSuccess = true;
    }

    public static UninstallManager getInstance() {
        return sInstance;
    }

    /**
     * Returns the new task id at once; the uninstall and its callback happen later. resultCallback
     * must not be null, since its mTaskId is set without a check.
     */
    public int unInstall(final String packageName, final UninstallResultCallback resultCallback) {
        if (!isInitSuccess) {
            Log.d(TAG, "Please invoke init() method to init component first");
            return INVALID_INSTALL_TASK_ID;
        }
        if (TextUtils.isEmpty(packageName)) {
            Log.d(TAG, "param is empty");
            return INVALID_INSTALL_TASK_ID;
        }
        Log.d(TAG, "unInstall packageName:" + packageName);
        synchronized (mTasks) {
            UnInstallTask unInstallTask = new UnInstallTask();
            unInstallTask.packageName = packageName;
            unInstallTask.id = mNextTaskId.incrementAndGet();
            unInstallTask.resultCallback = resultCallback;
            resultCallback.mTaskId = unInstallTask.id;
            mTasks.add(unInstallTask);
            mHandler.post(new Runnable1<UnInstallTask>(unInstallTask) {
                @Override
                public void run() {
                    UnInstallTask mP1 = this.mP1;
                    Log.d(TAG, "real unInstall apkPath:" + mP1.packageName + " id:" + mP1.id);
                    synchronized (mLock) {
                        // Decided on the handler thread under mLock, so a task posted while
                        // another runs waits in mWaitingTask.
                        if (!canUnInstallNow()) {
                            Log.d(TAG, "add task id:" + mP1.id);
                            synchronized (mWaitingTask) {
                                mWaitingTask.add(mP1);
                            }
                        } else {
                            mCurrentTask = mP1;
                            silentUnInstall(mContext, mP1);
                        }
                    }
                }
            });
            return unInstallTask.id;
        }
    }

    private boolean canUnInstallNow() {
        return mCurrentTask == null;
    }

    private void unInstallNext() {
        synchronized (mWaitingTask) {
            if (mWaitingTask.isEmpty()) {
                Log.d(TAG, "All task finish");
                return;
            }
            synchronized (mLock) {
                // peek, not poll: the task stays at the head until completeTask removes it.
                mCurrentTask = mWaitingTask.peek();
                silentUnInstall(mContext, mCurrentTask);
            }
        }
    }

    private void silentUnInstall(Context context, UnInstallTask unInstallTask) {
        // The same request code and FLAG_UPDATE_CURRENT make every call share one PendingIntent.
        // The status always goes to UnInstallResultReceiver.
        PendingIntent localIntent = PendingIntent.getBroadcast(context, 1, new Intent(context, UnInstallResultReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
        PackageInstaller packageInstaller = context.getPackageManager().getPackageInstaller();
        packageInstaller.uninstall(unInstallTask.packageName, localIntent.getIntentSender());
    }


    public void handleUnInstallResult(final Intent intent) {
        if (intent == null) {
            Log.d(TAG, "intent is null");
            return;
        }

        //获取卸载结果的状态
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);

        //获取卸载成功的包名
        String packageName = intent.getExtras().getString(PackageInstaller.EXTRA_PACKAGE_NAME, "");
        Log.d(TAG, "status:" + status + " packageName: " + packageName);
        UnInstallTask unInstallTask = null;
        // mCurrentTask must be set here. When the reported package matches it, the first queued
        // task with that name is chosen; otherwise the current task receives the result.
        if (mCurrentTask.packageName.equals(packageName)) {
            for (UnInstallTask task : mTasks) {
                if (task.packageName.equals(packageName)) {
                    unInstallTask = task;
                    break;
                }
            }
        } else {
            unInstallTask = mCurrentTask;
        }

        if (unInstallTask == null) {
            Log.d(TAG, "unInstallTask is null");
            return;
        }

        if (status == PackageInstaller.STATUS_SUCCESS) {
            handleUnInstallSuccessResult(unInstallTask);
        } else if (status == PackageInstaller.STATUS_PENDING_USER_ACTION
                && intent.getParcelableExtra(Intent.EXTRA_INTENT) != null) {//需要用户介入，拿到用户提示界面
            // The platform's confirmation intent is shown through a chooser. NEW_TASK is required
            // because mContext need not be an activity.
            Intent intentNeedUserAction = (Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT);
            //弹出提示用户是否卸载apk
            Intent chooserIntent = Intent.createChooser(intentNeedUserAction, "");
            mContext.startActivity(chooserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            handleUnInstallNeedUserAction(unInstallTask);
        } else {
            if (status == PackageInstaller.STATUS_FAILURE_ABORTED) {
                // An abort clears any receiver left from an earlier user-action task, which also
                // completes that task, before this task is failed.
                removeUninstallReceiver();
            }
            String errorMsg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
            Log.e(TAG, TextUtils.isEmpty(errorMsg) ? "empty error message" : errorMsg);
            handleUnInstallFailResult(unInstallTask);
        }
    }

    private void handleUnInstallFailResult(final UnInstallTask unInstallTask) {
        if (unInstallTask.resultCallback != null) {
            // General failures use error code -1, unlike ERR_CODE_NEED_USER_ACTION.
            unInstallTask.resultCallback.onFailed(new UnInstallResult(unInstallTask, -1));
        }
        completeTask(unInstallTask);
    }

    /**
     * Reported as a failure with code 2, but the task is not completed. The queue stays blocked
     * until the removal broadcast arrives or removeUninstallReceiver runs. The rollback flag is
     * deleted, so init will not reinstall.
     */
    private void handleUnInstallNeedUserAction(final UnInstallTask unInstallTask) {
        if (unInstallTask.resultCallback != null) {
            unInstallTask.resultCallback.onFailed(new UnInstallResult(unInstallTask, UnInstallResult.ERR_CODE_NEED_USER_ACTION));
        }
        FileUtil.delete(new File(RollbackManager.SDCARD_TXZ_ROLLBACK_FLAG));

        //注册卸载结果监听器，用来接收用户处理卸载失败 走到了系统自带的卸载
        registerUninstallReceiver(unInstallTask);
    }

    private void registerUninstallReceiver(UnInstallTask unInstallTask) {
        // Only one pending user-action task is tracked; a later call replaces it.
        currentUnInstallTask = unInstallTask;
        if (uninstallReceiver == null) {
            uninstallReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // A data URI of "package:com.x" yields "com.x".
                    String packageName = intent.getData().getSchemeSpecificPart();
                    if (packageName.equals(currentUnInstallTask.getPackageName())) {
                        // Other removals are ignored. On a match the callback gets success and the
                        // receiver unregisters itself before the task is completed.
                        currentUnInstallTask.getResultCallback().onSuccess(new UnInstallResult(currentUnInstallTask, PackageInstaller.STATUS_SUCCESS));
                        mContext.unregisterReceiver(this);
                        uninstallReceiver = null;
                        completeTask(currentUnInstallTask);
                    }
                }
            };
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        intentFilter.addDataScheme("package");
        mContext.registerReceiver(uninstallReceiver, intentFilter);
    }

    public void removeUninstallReceiver() {
        // Always deletes the flag, even when no receiver is registered.
        FileUtil.delete(new File(RollbackManager.SDCARD_TXZ_ROLLBACK_FLAG));
        if (uninstallReceiver != null) {
            try {
                mContext.unregisterReceiver(uninstallReceiver);
                uninstallReceiver = null;
                // Completes the task held for user action, freeing the queue for the next one.
                completeTask(currentUnInstallTask);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void handleUnInstallSuccessResult(final UnInstallTask unInstallTask) {
        if (unInstallTask.resultCallback != null) {
            unInstallTask.resultCallback.onSuccess(new UnInstallResult(unInstallTask, PackageInstaller.STATUS_SUCCESS));
        }
        completeTask(unInstallTask);
    }


    private void completeTask(UnInstallTask unInstallTask) {
        synchronized (mWaitingTask) {
            // remove returns false when the task was started directly and never waited; the result
            // is only logged.
            Log.d(TAG, "mWaitingTask remove " + mWaitingTask.remove(unInstallTask));
        }

        synchronized (mTasks) {
            Log.d(TAG, "mTasks remove " + mTasks.remove(unInstallTask));
        }
        synchronized (mLock) {
            // Clearing the current task first lets unInstallNext start the next waiting task.
            mCurrentTask = null;
            unInstallNext();
        }
    }

    /**
     * Non-null only while a user-action uninstall is awaited.
     */
    BroadcastReceiver uninstallReceiver;

    UnInstallTask currentUnInstallTask;

    public static class UnInstallTask {
        int id;
        String packageName;
        UninstallResultCallback resultCallback;

        public int getId() {
            return id;
        }

        public String getPackageName() {
            return packageName;
        }

        public UninstallResultCallback getResultCallback() {
            return resultCallback;
        }
    }

    public static class UnInstallResult {

        public UnInstallTask getUnInstallTask() {
            return mUnInstallTask;
        }

        public int getErrorCode() {
            return errorCode;
        }

        /**
         * Code for a platform confirmation prompt; success results use
         * PackageInstaller.STATUS_SUCCESS.
         */
        public static final int ERR_CODE_NEED_USER_ACTION = 2;

        UnInstallTask mUnInstallTask;
        int errorCode;

        public UnInstallResult(UnInstallTask unInstallTask, int errorCode) {
            this.mUnInstallTask = unInstallTask;
            this.errorCode = errorCode;
        }

        @Override
        public String toString() {
            return "UnInstallResult{" +
                    "mUnInstallTask=" + mUnInstallTask +
                    ", errorCode=" + errorCode +
                    '}';
        }
    }

    public static abstract class UninstallResultCallback {
        /**
         * Set by unInstall to the id of the task this callback serves.
         */
        protected int mTaskId = INVALID_INSTALL_TASK_ID;

        public abstract void onSuccess(UnInstallResult unInstallResult);

        public abstract void onFailed(UnInstallResult unInstallResult);

    }
}
