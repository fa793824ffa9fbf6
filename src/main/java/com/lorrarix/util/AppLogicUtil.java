/*
 * Holds process-wide app state and task runners: init stores the Application once, starts two
 * background HandlerThreads ("AppBack" and "AppSlow"), sets up crash reporting and caches the
 * status bar height. The run and remove helpers post Runnables to the main-thread handler or to
 * one of the two background handlers; each queue runs its tasks in order, so slow work on one does
 * not hold up the other. init must run before the background helpers, the resource helpers or
 * getClassLoader are used, because the handlers and application are only assigned there.
 */
package com.lorrarix.util;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.widget.Toast;

import com.lorrarix.sdk.Constants;
import com.lorrarix.txz.TXZHandler;

import java.lang.reflect.Field;
import java.util.List;

public class AppLogicUtil {
    /**
     * Created when the class loads, so UI posting works even before init.
     */
    protected static Handler uiHandler = new Handler(Looper.getMainLooper());
    protected static HandlerThread mBackThread;
    protected static Handler backHandler;
    protected static HandlerThread slowThread;
    protected static Handler slowHandler;

    protected static Application application;

    private static boolean txzApp;

    /**
     * 通过反射获取的状态栏高度
     */
    static Integer statusBarHeight;

    public static Application getApplication() {
        return application;
    }
    public static Application get(){
        return application;
    }
    public static void init(Application app) {
        // Only the first Application passed in is kept, and the package check runs once with it.
        if (AppLogicUtil.application == null) {
            AppLogicUtil.application = app;
            txzApp = "com.lorrarix.txz".equals(application.getApplicationInfo().packageName);
        }
        // Each handler is created only if missing, so calling init again does not start extra
        // threads.
        if (backHandler == null) {
            mBackThread = new HandlerThread("AppBack");
            mBackThread.start();
            backHandler = new Handler(mBackThread.getLooper());
        }

        if (slowHandler == null) {
            slowThread = new HandlerThread("AppSlow");
            slowThread.start();
            slowHandler = new Handler(slowThread.getLooper());
        }

        // Failures setting up the crash handler, such as external storage not being available, are
        // swallowed so init carries on.
        try {
            String sdcardPath = Environment.getExternalStorageDirectory().getPath();
            CrashCommonHandler.CrashListener crashListener = new CrashCommonHandler.CrashListener(sdcardPath + "/txz/report/");
            CrashCommonHandler.init(AppLogicUtil.application, crashListener);
        } catch (Exception e) {
        }
        // The watchdog is skipped in the process whose name ends with ":asrWebView"; every other
        // process initialises and checks it.
        if (!ProcessUtil.getCurrentProcessName(app).endsWith(":asrWebView")) {
            RollbackWatchDog.getInstance().init(get());
            RollbackWatchDog.getInstance().check();
        }
        LogUtil.init();
        TXZHandler.initLockWatch();
        // Called here to fill the cache early; the returned value is not used.
        getStatusBarHeight();
    }

    /**
     * 获取状态栏高度
     */
    public static int getStatusBarHeight() {
        // Only a successful lookup is cached; after a failure the method returns 0 and tries
        // reflection again on the next call.
        if (statusBarHeight != null) {
            return statusBarHeight;
        }
        try {
            // Reads the framework's internal status_bar_height resource id by reflection, then
            // resolves it to pixels through this app's Resources, which needs application to be
            // set.
            Class<?> c = Class.forName("com.android.internal.R$dimen");
            Object obj = c.newInstance();
            Field field = c.getField("status_bar_height");
            int x = Integer.parseInt(field.get(obj).toString());
            statusBarHeight = getResources().getDimensionPixelSize(x);
            return statusBarHeight;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * 更新资源文件的设置
     *
     * @return 是否更新了
     */
    public static boolean updateResourceConfig() {
        if (application == null) {
            LogUtil.d("AppLogicUtil", "updateResourceConfig: mContext not initialized yet");
            return false;
        }

        final Configuration cfg = application.getResources().getConfiguration();

        final int screenWidthDp = ScreenUtils.getScreenWidthDp();
        final int screenHeightDp = ScreenUtils.getScreenHeightDp();

        // A zero width or height is treated as not yet known and leaves the configuration
        // untouched.
        if (screenWidthDp == 0 || screenHeightDp == 0) {
            LogUtil.d("AppLogicUtil", String.format("updateResourceConfig: configuration not valid: %s x %s", screenWidthDp, screenHeightDp));
            return false;
        }

        // Returns true only when the screen size differs from the current configuration and the
        // update was applied; equal sizes return false.
        if (screenWidthDp != cfg.screenWidthDp || screenHeightDp != cfg.screenHeightDp) {
            LogUtil.d("AppLogicUtil", String.format("updateResourceConfig: do update to: %s x %s", screenWidthDp, screenHeightDp));
            // a copy: the live configuration left as it is lets updateConfiguration see the change
            final Configuration newCfg = new Configuration(application.getResources().getConfiguration());
            newCfg.screenWidthDp = screenWidthDp;
            newCfg.screenHeightDp = screenHeightDp;
            application.getResources().updateConfiguration(newCfg, application.getResources().getDisplayMetrics());
            return true;
        } else {
            LogUtil.d("AppLogicUtil", "updateResourceConfig: configuration not changed");
        }

        return false;
    }

    /**
     * 当前应用是否为 com.lorrarix.txz
     */
    public static boolean isTXZ() {
        return txzApp;
    }

    public static ClassLoader getClassLoader() {
        return application.getClassLoader();
    }

    public static AssetManager getAssets() {
        return application.getAssets();
    }

    public static Resources getResources() {
        return application.getResources();
    }

    public static void runOnBackGround(Runnable r) {
        runOnBackGround(r, 0);
    }

    public static void removeBackGroundCallback(Runnable r) {
        backHandler.removeCallbacks(r);
    }
    public static void runOnSlowGround(Runnable r) {
        runOnSlowGround(r, 0);
    }

    /**
     * Removing first drops any pending post of this same Runnable instance, so at most one copy is
     * queued, with the new delay.
     */
    public static void runOnBackGroundAndRemoveBefore(Runnable r, long delay) {
        removeBackGroundCallback(r);
        runOnBackGround(r,delay);
    }

    public static void runOnSlowGroundAndRemoveBefore(Runnable r, long delay) {
        removeSlowGroundCallback(r);
        runOnSlowGround(r,delay);
    }

    public static void runOnSlowGround(Runnable r, long delay) {
        // A delay of zero or less posts for immediate execution, in queue order.
        if (delay > 0) {
            slowHandler.postDelayed(r, delay);
        } else {
            slowHandler.post(r);
        }
    }

    public static void removeSlowGroundCallback(Runnable r) {
        slowHandler.removeCallbacks(r);
    }

    public static boolean isUIThread() {
        // Compares loopers, so this is true only on the main thread.
        return Looper.getMainLooper().equals(Looper.myLooper());
    }

    /**
     * On the main thread the task runs inline and true is returned; elsewhere it is posted and the
     * result of Handler.post is returned, which is false if the queue rejected it.
     */
    public static boolean runOnUiThread(Runnable r) {
        if (isUIThread()) {
            r.run();
            return true;
        }
        return runOnUiGround(r, 0);
    }

    public static boolean runOnUiGround(Runnable r) {
        return runOnUiGround(r, 0);
    }

    public static boolean runOnUiGroundAndRemoveBefore(Runnable r) {
        removeUiGroundCallback(r);
        return runOnUiGround(r);
    }

    public static boolean runOnUiGroundAndRemoveBefore(Runnable r,long delay) {
        removeUiGroundCallback(r);
        return runOnUiGround(r,delay);
    }
    public static void runOnBackGround(Runnable r, long delay) {
        if (delay > 0) {
            backHandler.postDelayed(r, delay);
        } else {
            backHandler.post(r);
        }
    }

    public static void runOnBackGroundAndRemoveBefore(Runnable r) {
        removeBackGroundCallback(r);
        runOnBackGround(r);
    }
    
    public static boolean runOnUiGround(Runnable r, long delay) {
        if (delay > 0) {
            return uiHandler.postDelayed(r, delay);
        } else {
            return uiHandler.post(r);
        }
    }

    public static Handler getUiHandler() {
        return uiHandler;
    }

    public static void removeUiGroundCallback(Runnable r) {
        uiHandler.removeCallbacks(r);
    }
    
    /**
     * Finds the running-process entry whose pid equals this process's pid; returns "" when
     * application is unset or no entry matches.
     */
    public static String getProcessName(){
        int pid = android.os.Process.myPid();
        String processName = "";
        if(AppLogicUtil.getApplication() != null){
            ActivityManager manager = (ActivityManager) AppLogicUtil.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> procInfos = manager.getRunningAppProcesses();
            if (procInfos != null) {
                for (ActivityManager.RunningAppProcessInfo processInfo : procInfos) {
                    if (processInfo.pid == pid) {
                        processName = processInfo.processName;
                        break;
                    }
                 }
            }
        }
        return processName;
    }
    
    /**
     * True when the process name equals the package name, which is the name Android gives the
     * default process.
     */
    public static boolean isMainProcess(){
        String name = getProcessName();
        if(name.equals(getApplication().getApplicationInfo().packageName)){
            return true;
        }else{
            return false;
        }
    }


    public static void showToast(String tips) {
        showToast(tips, 0);
    }
    /**
     * 
     * @param tips
     * @param duration  为0时Toast.LENGTH_SHORT,其他值时为Toast.LENGTH_LONG
     */
    public static void showToast(final String tips, final int duration) {
        // Always posted, even from the main thread, so the toast shows after the current task
        // finishes; any positive duration gives LENGTH_LONG, zero or negative gives LENGTH_SHORT.
        runOnUiGround(new Runnable() {

            @Override
            public void run() {
                int time = Toast.LENGTH_SHORT;
                if (duration > 0) {
                    time = Toast.LENGTH_LONG;
                }
                Toast.makeText(getApplication(), tips, time).show();
            }
        }, 0);
    }

    public static void exit() {
        LogUtil.d("AppLogicUtil", "app exit");
        // Ends the JVM with status 0 right after logging.
        System.exit(0);
    }

    public static void exit(String from) {
        LogUtil.d("AppLogicUtil", "app exit from:" + from);
        System.exit(0);
    }

    /**
     * 获取版本号详细信息
     */
    public static String getVersionString() {
        return "20210918120259_builder0323_" + "8fd7a87";
    }

    /**
     * Sends the init result only to the com.lorrarix.smartadapter package; the SDK version travels
     * under Constants.KEY_TYPE and the error code under Constants.KEY_ERROR_CODE.
     */
    public static void broadcastInitResponse(int errorCode, int smartAdapterSdkVersion) {
        String pkgName = "com.lorrarix.smartadapter";
        Intent intent = new Intent(Constants.ACTION_INIT_RESPONSE);
        intent.setPackage(pkgName);
        intent.putExtra(Constants.KEY_TYPE, smartAdapterSdkVersion);
        intent.putExtra(Constants.KEY_ERROR_CODE, errorCode);
        get().sendBroadcast(intent);
    }
}
