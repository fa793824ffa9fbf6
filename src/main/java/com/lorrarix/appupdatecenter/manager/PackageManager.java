/*
 * Installs APK files one at a time and reports each outcome through an InstallResultCallback.
 * install records a task in mTasks and posts to a private handler thread, which starts it as
 * mCurrentTask or queues it in mWaitingTask. On API 21 and above the APK is streamed into a
 * PackageInstaller session and committed; below that a hidden PackageManager method is called by
 * reflection. Results arrive through handleInstallResult(Intent), the install observer or the
 * timeout check, and each final path ends in completeTask, which clears the current task and
 * starts the head of the waiting queue. init must succeed before install accepts tasks.
 */
package com.lorrarix.appupdatecenter.manager;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.IPackageInstallObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.lorrarix.appupdatecenter.bean.Runnable1;
import com.lorrarix.appupdatecenter.receiver.InstallResultReceiver;
import com.lorrarix.appupdatecenter.utils.MD5Utils;
import com.lorrarix.aipal.utils.PackageUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicInteger;

public class PackageManager {
    private static final String TAG = "PackageManager";
    private static PackageManager sInstance = new PackageManager();
    private Context mContext;
    /**
     * Result error codes used in this class: 0 means success, -1 a general failure, -2 a timeout
     * and 2 a needed user confirmation.
     */
    public static final int ERROR_CODE_INSTALL_TIMEOUT = -2;
    public static final int INVALID_INSTALL_TASK_ID = -1;
    /**
     * In milliseconds, because it is compared with differences of SystemClock.elapsedRealtime: 30
     * * 1000 = 30000 ms, or 30 seconds.
     */
    public static final long DEFAULT_INSTALL_TIMEOUT = 30 * 1000;


    public static class InstallTask {
        int id;
        String packageName, apkPath;
        InstallResultCallback resultCallback;
        /**
         * Set by install21 from createSession. It stays 0 until then and is -1 when creating the
         * session fails, and handleInstallResult(Intent) uses it to match a broadcast to its task.
         */
        int sessionId;
        long startInstallTimeInMills;
        long timeout=DEFAULT_INSTALL_TIMEOUT;

        public int getId() {
            return id;
        }

        public String getPackageName() {
            return packageName;
        }

        public String getApkPath() {
            return apkPath;
        }

        public InstallResultCallback getResultCallback() {
            return resultCallback;
        }

        public int getSessionId() {
            return sessionId;
        }
    }

    /**
     * Receives the result of the reflective installPackage call made by install20 and passes the
     * code on, where 0 counts as success.
     */
    private class MyPackageInstallObserver extends IPackageInstallObserver.Stub {
        private InstallTask mTask;

        MyPackageInstallObserver(InstallTask task) {
            mTask = task;
        }

        @Override
        public void packageInstalled(String packageName, int returnCode) throws RemoteException {
            handleInstallResult(mTask, returnCode);
        }
    }

    public static class InstallResult {
        public static final int ERR_CODE_NEED_USER_ACTION = 2;
        InstallTask installTask;
        int errorCode;

        public InstallTask getInstallTask() {
            return installTask;
        }

        public int getErrorCode() {
            return errorCode;
        }

        public InstallResult(InstallTask installTask, int errorCode) {
            this.installTask = installTask;
            this.errorCode = errorCode;
        }

        @Override
        public String toString() {
            return "InstallResult{" +
                    "installTask=" + installTask +
                    ", errorCode=" + errorCode +
                    '}';
        }
    }


    public abstract static class InstallResultCallback {
        /**
         * install overwrites this with the new task id; until then it holds -1.
         */
        protected int mTaskId = INVALID_INSTALL_TASK_ID;

        public abstract void onFailed(InstallResult result);

        public abstract void onSuccess(InstallResult result);
    }

    /**
     * incrementAndGet makes the first id 1, so a real id never equals the -1 failure value
     * returned by install.
     */
    private AtomicInteger mNextTaskId = new AtomicInteger();

    /**
     * Guards mCurrentTask, so starting a task, checking for a timeout and completing a task do not
     * overlap.
     */
    private final Object mLock = new Object();
    /**
     * Holds the task that last asked for user confirmation, until that task or a later aborted
     * session completes it.
     */
    InstallTask currentInstallTask;

    private boolean isInitSuccess = false;

    private final Runnable mCheckInstallTimeoutRunnable = new Runnable() {

        @Override
        public void run() {
            // Under mLock, so an installer result can't complete the task mid-check. On any early
            // return the task stays current, and only a later installer result completes it.
            synchronized (mLock) {
                // The check fires once, task.timeout after silentInstall. For example, with a
                // start at 100000 ms and a check at 130000 ms, the difference of 30000 is not
                // below 30000, so the check goes on.
                if (mCurrentTask == null
                        || SystemClock.elapsedRealtime() - mCurrentTask.startInstallTimeInMills < mCurrentTask.timeout) {
                    return;
                }

                // The package name can be empty because the two-argument install passes "".
                // Without it the installed app can't be looked up, so nothing is decided here.
                if (TextUtils.isEmpty(mCurrentTask.packageName) ||
                        TextUtils.isEmpty(mCurrentTask.apkPath)){
                    return;
                }

                // The check looks at whether the package is installed and whether its APK matches
                // the downloaded one, because the installer may have finished without reporting
                // back.
                PackageInfo packageInfo = PackageUtils.getAppInfo(mContext, mCurrentTask.packageName);
                if (packageInfo == null) {
                    return;
                }
                String downloadApkMD5 = MD5Utils.generateMD5(new File(mCurrentTask.apkPath));
                String installedApkMD5 = MD5Utils.generateMD5(new File(packageInfo.applicationInfo.sourceDir));

                if(TextUtils.isEmpty(downloadApkMD5)||TextUtils.isEmpty(installedApkMD5)){
                    return;
                }

                // Equal MD5 digests show the downloaded APK is now installed, so the task counts
                // as a success with code 0. A different digest fails it with
                // ERROR_CODE_INSTALL_TIMEOUT.
                if (downloadApkMD5.equalsIgnoreCase(installedApkMD5)) {
                    mCurrentTask.resultCallback.onSuccess(new InstallResult(mCurrentTask, 0));

                    completeTask(mCurrentTask);
                    Log.d(TAG, " install success");
                    return;
                }

                mCurrentTask.resultCallback.onFailed(new InstallResult(mCurrentTask, ERROR_CODE_INSTALL_TIMEOUT));
                completeTask(mCurrentTask);
                Log.d(TAG, " install timeout");
            }
        }
    };

    private InstallTask mCurrentTask;

    /**
     * Holds every accepted task until completeTask removes it; handleInstallResult(Intent)
     * searches it when a result does not belong to the current task.
     */
    private final Queue<InstallTask> mTasks = new LinkedList<>();
    /**
     * Holds tasks that arrived while another was installing. The head is the next task to start
     * and stays in the queue until it completes.
     */
    private final Queue<InstallTask> mWaitingTask = new LinkedList<>();
    private HandlerThread mHandlerThread;
    private Handler mHandler;


    /**
     * The singleton is built when the class loads, so the "installApk" thread starts then. Task
     * start-up decisions and timeout checks run on that thread.
     */
    private PackageManager() {
        mHandlerThread = new HandlerThread("installApk");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());
    }

    public void init(Context context) {
        // A null context leaves isInitSuccess false, so install keeps returning -1.
        if (context == null) {
            return;
        }
        mContext = context;
        isInitSuccess = true;
    }

    public static PackageManager getInstance() {
        return sInstance;
    }


    /**
     * 安装apk，已有任务在安装时新任务排队等待
     *
     * @return 任务id，失败返回-1
     */
    public int install(String apkPath, String packageName, final InstallResultCallback callback) {
        if (!isInitSuccess) {
            Log.d(TAG, "Please invoke init() method to init component first");
            return -1;
        }
        if (TextUtils.isEmpty(apkPath)) {
            Log.d(TAG, "param is empty");
            return -1;
        }
        Log.d(TAG, "install apkPath:" + apkPath);
        // The method returns the id at once; the install itself starts later on the handler
        // thread, and only one task installs at a time because of canInstallNow.
        synchronized (mTasks) {
            final InstallTask task = new InstallTask();
            task.apkPath = apkPath;
            task.packageName = packageName;
            task.id = mNextTaskId.incrementAndGet();
            task.resultCallback = callback;
            callback.mTaskId = task.id;
            mTasks.add(task);

            mHandler.post(new Runnable1<InstallTask>(task) {
                @Override
                public void run() {
                    InstallTask task = mP1;
                    // Decided and queued under mLock, which completeTask holds while it starts
                    // the next waiting task.
                    synchronized (mLock) {
                        if (canInstallNow()) {
                            mCurrentTask = task;
                            Log.d(TAG, "real install apkPath:" + mP1.apkPath + " id:" + task.id);
                            silentInstall(mContext, mP1);
                        } else {
                            Log.d(TAG, "add task id:" + task.id + " apkPath=" + task.apkPath);
                            synchronized (mWaitingTask) {
                                mWaitingTask.add(task);
                            }
                        }
                    }
                }
            });
            return task.id;
        }
    }

    public int install(String apkPath, final InstallResultCallback callback) {
        return install(apkPath, "", callback);
    }


    /**
     * 1. 暂不提供手动取消任务
     * 2. 安装前需手动调用init
     */
    public void cancelInstallTask() {

    }

    /**
     * 当前没有正在安装的任务时才能立即安装
     */
    private boolean canInstallNow() {
        if (mCurrentTask == null) {
            return true;
        }

        return false;
    }

    /**
     * Called from completeTask while mLock is held, and mLock is re-entered here on the same
     * thread.
     */
    private void installNext() {
        synchronized (mWaitingTask) {
            if (mWaitingTask.isEmpty()) {
                Log.d(TAG, "All task finish");
                return;
            }

            synchronized (mLock) {
                //任务完成时才从等待队列移除，故此处使用peek
                mCurrentTask = mWaitingTask.peek();
                silentInstall(mContext, mCurrentTask);
            }
        }

    }

    public void handleInstallResult(Intent intent) {
        if (intent == null) {
            Log.d(TAG, "intent is null");
            return;
        }

        // A missing status counts as STATUS_FAILURE, and a missing session id becomes -1, which
        // matches no started task.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        int sessionId = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1);
        InstallTask installTask = null;
        Log.d(TAG, "status:" + status + " sessionId: " + sessionId);

        // A task waiting for user confirmation stays current, so the usual match is mCurrentTask.
        // Otherwise every unfinished task in mTasks is searched by session id.
        if(mCurrentTask!=null&&mCurrentTask.sessionId==sessionId){
            installTask = mCurrentTask;
        }else {
            for(InstallTask task:mTasks){
                if(task.sessionId==sessionId){
                    installTask = task;
                    break;
                }
            }
        }

        if(installTask==null){
            Log.d(TAG, "mUnInstallTask is null");
            return;
        }

        if (status == PackageInstaller.STATUS_SUCCESS) {
            handleInstallSuccessResult(installTask);
        } else if (status == PackageInstaller.STATUS_PENDING_USER_ACTION
                && intent.getParcelableExtra(Intent.EXTRA_INTENT) != null) {
            // This app isn't privileged, so the user has to confirm the install.
            Intent confirmIntent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            // FLAG_ACTIVITY_NEW_TASK is required because mContext need not be an Activity. The
            // installer's confirm intent is shown through a chooser with an empty title.
            mContext.startActivity(Intent.createChooser(confirmIntent, "")
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            // The task is reported and remembered but not completed, so the installer's later
            // result for this session still ends it.
            handleInstallNeedUserAction(installTask);
        } else {
            // An aborted session also fails and clears another task remembered from a pending
            // confirmation, then the matched task is failed below.
            if(status == PackageInstaller.STATUS_FAILURE_ABORTED){
                UninstallManager.getInstance().removeUninstallReceiver();
                if(currentInstallTask!=null&&currentInstallTask!=installTask){
                    handleInstallFailResult(currentInstallTask);
                    currentInstallTask = null;
                }

            }


            // The installer's status message is only logged; the callback always gets code -1 on
            // this path.
            String packageInstallerMessage = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
            Log.e(TAG, TextUtils.isEmpty(packageInstallerMessage) ? "empty error message" : packageInstallerMessage);
            handleInstallFailResult(installTask);
        }

    }

    /**
     * The timeout check is posted before the install starts. A failure reported at once by
     * install21 or install20 then goes through completeTask, which removes the check again.
     */
    private void silentInstall(Context context, InstallTask task) {
        task.startInstallTimeInMills = SystemClock.elapsedRealtime();
        mHandler.postDelayed(mCheckInstallTimeoutRunnable, task.timeout);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            install21(context, task);
        } else {
            install20(context.getPackageManager(), task);
        }
    }


    private void install21(Context context, final InstallTask task) {
        File apkFile = new File(task.apkPath);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            PackageInstaller packageInstaller = context.getPackageManager().getPackageInstaller();
            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            // The session is given the file length in advance; copyInstallFile then writes a
            // stream of that same length.
            params.setSize(apkFile.length());
            int sessionId = createSession(packageInstaller, params);
            task.sessionId = sessionId;
            Log.d(TAG, "sessionId: " + task.sessionId);
            // -1 is the failure value from createSession, and the task is failed at once without
            // waiting for a broadcast.
            if (sessionId != -1) {
                boolean copySuccess = copyInstallFile(packageInstaller, sessionId, task.apkPath);
                if (copySuccess) {
                    execInstallCommand(context, packageInstaller, sessionId, task);
                } else {
                    handleInstallFailResult(task);
                }
            } else {
                handleInstallFailResult(task);
            }
        }
    }


    private static int createSession(PackageInstaller packageInstaller,
                                     PackageInstaller.SessionParams params) {
        try {
            // Returns -1 both on API levels below 21 and when createSession throws IOException.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                    ? packageInstaller.createSession(params) : -1;

        } catch (IOException e) {
            e.printStackTrace();
        }

        return -1;
    }

    private static boolean copyInstallFile(PackageInstaller packageInstaller, int sessionId, String apkPath) {
        OutputStream out = null;
        InputStream in = null;
        PackageInstaller.Session session = null;
        boolean success = false;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                final File originalFile = new File(apkPath);
                session = packageInstaller.openSession(sessionId);
                // The whole APK goes into a single session entry named "base.apk", with its length
                // declared up front.
                out = session.openWrite("base.apk", 0, originalFile.length());
                in = new FileInputStream(originalFile);
                // The file is copied in 64 KiB chunks; total only feeds the log message.
                byte[] buffer = new byte[65536];
                int c;
                int total = 0;
                while ((c = in.read(buffer)) != -1) {
                    total += c;
                    out.write(buffer, 0, c);
                }
                // fsync flushes the written bytes to disk before the stream is closed. success
                // becomes true only if the copy and the flush finish without an IOException.
                session.fsync(out);
                Log.i(TAG, "streamed " + total + " bytes");
                success = true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            PackageUtils.closeQuietly(out);
            PackageUtils.closeQuietly(in);
            PackageUtils.closeQuietly(session);
        }
        return success;
    }

    private void execInstallCommand(Context context, PackageInstaller packageInstaller, int sessionId, InstallTask task) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        PackageInstaller.Session session = null;
        try {
            session = packageInstaller.openSession(sessionId);
            Intent intent = new Intent(context, InstallResultReceiver.class);
            // Each commit uses the same broadcast PendingIntent (request code 1,
            // FLAG_UPDATE_CURRENT). Results are told apart by the session id the installer adds to
            // the broadcast.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                    1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            // commit returns at once; the outcome comes later as a status broadcast. Only an
            // exception here fails the task right away.
            session.commit(pendingIntent.getIntentSender());
        } catch (Exception e) {
            e.printStackTrace();
            handleInstallFailResult(task);
        } finally {
            PackageUtils.closeQuietly(session);
        }
    }

    private void install20(android.content.pm.PackageManager pm, InstallTask task) {
        Class<?> clazz = pm.getClass();
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                // Looks up the hidden installPackage(Uri, IPackageInstallObserver, int, String) on
                // the runtime class of pm, and makes it accessible with setAccessible.
                Method method = clazz.getDeclaredMethod("installPackage",
                        Uri.class, Class.forName("android.content.pm.IPackageInstallObserver"),
                        int.class, String.class);
                method.setAccessible(true);
                int INSTALL_REPLACE_EXISTING = 2;
                method.invoke(pm, Uri.fromFile(new File(task.apkPath)),
                        new MyPackageInstallObserver(task),
                        INSTALL_REPLACE_EXISTING, null);
            }
        } catch (Exception e) {
            // 安装异常
            e.printStackTrace();
            handleInstallFailResult(task);
        }
    }

    /**
     * 处理install20安装回调的结果
     */
    private void handleInstallResult(InstallTask installTask, int errorCode) {
        if (errorCode == 0) {
            handleInstallSuccessResult(installTask);
        } else {
            handleInstallFailResult(installTask);
        }
    }

    /**
     * The callback can be called twice for such a task: once here with code 2, then again with the
     * final result.
     */
    private void handleInstallNeedUserAction(InstallTask installTask) {
        if (installTask.resultCallback != null) {
            installTask.resultCallback.onFailed(new InstallResult(installTask, InstallResult.ERR_CODE_NEED_USER_ACTION));
        }
        recordInstallTask(installTask);

    }

    private void recordInstallTask(InstallTask installTask) {
        currentInstallTask = installTask;
    }

    private void handleInstallFailResult(InstallTask installTask) {
        if (installTask.resultCallback != null) {
            installTask.resultCallback.onFailed(new InstallResult(installTask, -1));
        }
        completeTask(installTask);
    }

    private void handleInstallSuccessResult(InstallTask installTask) {
        Log.i(TAG, "handleInstallSuccessResult");
        if (installTask.resultCallback != null) {
            Log.i(TAG, "installTask.resultCallback:" + installTask.resultCallback.mTaskId);
            installTask.resultCallback.onSuccess(new InstallResult(installTask, 0));
        }
        completeTask(installTask);
    }

    /**
     * Removes the task from both queues, clears the current and the remembered task, cancels the
     * pending timeout check and starts the next waiting task.
     */
    private void completeTask(InstallTask installTask) {
        // The task is removed from both queues, whether it was waiting, current or only recorded
        // in mTasks.
        synchronized (mWaitingTask) {
            Log.d(TAG, "mWaitingTask remove " + mWaitingTask.remove(installTask));
        }
        synchronized (mTasks) {
            Log.d(TAG, "mTasks remove " + mTasks.remove(installTask));
        }

        synchronized (mLock) {
            if (currentInstallTask == installTask) {
                currentInstallTask = null;
            }
            mCurrentTask = null;
            // There is one shared timeout Runnable, so this removes any pending check before the
            // next task posts its own.
            mHandler.removeCallbacks(mCheckInstallTimeoutRunnable);
            // Starts the next waiting task while mLock is still held, so no newly posted task can
            // become current in between.
            installNext();
        }
    }
}
