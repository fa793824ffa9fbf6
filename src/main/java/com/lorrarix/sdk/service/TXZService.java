/*
 * Runs an Android service that other apps bind to and send commands through. Each command is
 * routed to the processor registered under the longest matching prefix. On creation the service
 * stores itself in a static context, loads file-based configuration, and decides whether to run in
 * the foreground with a notification. It also listens for a broadcast that makes it repeat that
 * decision, and it removes the listener on destruction. Processors are added through
 * setCommandProcessor into the shared ProcessorRegistry, whose map sendInvoke scans on every call.
 */
package com.lorrarix.sdk.service;

import app.assets.ProcessorRegistry;
import app.assets.RemoteService;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.lorrarix.util.AppLogicUtil;
import com.lorrarix.util.FileConfigUtil;
import com.lorrarix.util.TXZFileConfigUtil;
import com.lorrarix.appupdatecenter.utils.FileUtil;

import java.util.Map;

/**
 * 提供基础服务和设计支撑
 */
public class TXZService extends Service {
    /**
     * Assigned in onCreate, so it is null until the service has been created.
     */
    public static Context sContext;
    /**
     * Replaced by a new binder on every onBind call.
     */
    public static RemoteService.RemoteServiceStub mBinder;

    @Override
    public void onCreate() {
        super.onCreate();
        TXZService.sContext = this;
        Log.d("Service", "onCreate...");
        // Configuration must be initialised before updateForegroundState, which reads the
        // foreground-service flag from it.
        FileConfigUtil.INSTANCE.initialize(this);
        updateForegroundState();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.lorrarix.txz.txzServiceCreate");
        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // the service.
        registerReceiver(configChangeReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(configChangeReceiver);
    }

    BroadcastReceiver configChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Repeats the check made in onCreate, so adding or removing the marker file or
            // changing the config takes effect on the next broadcast.
            updateForegroundState();
        }
    };

    private void updateForegroundState() {
        boolean microAppDevelopMode = false;
        Context context = AppLogicUtil.get();
        if (context == null) {
            context = sContext;
        }
        // Only the marker file's presence matters; its contents are never read.
        microAppDevelopMode = FileUtil.isExist(Environment.getExternalStorageDirectory().getAbsolutePath() + "/txz/forceBackground.txz");
        Log.d("sdk.TXZService", "forceBackground=" + microAppDevelopMode);
        // The API-level test also guards the NotificationChannel constructor, which exists only
        // from Android O. The config flag defaults to true when absent. Example: on API 26 with no
        // config entry and no marker file, the service goes to the foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && FileConfigUtil.INSTANCE.getBooleanSingleConfig(TXZFileConfigUtil.KEY_ENABLE_FOREGROUND_SERVICE, true) && !microAppDevelopMode) {
            startForegroundNotification();
        } else {
            // Passing true also removes any notification posted by an earlier startForeground
            // call.
            stopForeground(true);
        }
    }

    private void startForegroundNotification() {
        Log.d("sdk.TXZService", "setForegroundService: ");
        String channel = "txz";
        String title = "Assistant Service";
        NotificationChannel notificationChannel =
                new NotificationChannel(
                        channel, title,
                        NotificationManager.IMPORTANCE_LOW
                );
        notificationChannel.setDescription(title);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channel);
        builder.setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle("TXZ Service")
                .setContentText("TXZ Service")
                .setAutoCancel(true);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel must exist before startForeground shows a notification built with its id.
        notificationManager.createNotificationChannel(notificationChannel);

        // Reusing notification id 1 on each call updates the same notification instead of adding
        // another.
        startForeground(1, builder.build());
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d("tag", "TXZService onBind");
        mBinder = new TXZServiceBinder();
        return mBinder;
    }

    static class TXZServiceBinder extends RemoteService.RemoteServiceStub {

        @Override
        public byte[] sendInvoke(String packageName, String command, byte[] data) throws RemoteException {
            ProcessorRegistry.Processor findProcessor = null;
            Log.d("tag", "comm=" + command);
            String findProcessorPrefix = null;
            // 选取与指令匹配的最长前缀对应的处理器
            for (Map.Entry<String, ProcessorRegistry.Processor> entry : ProcessorRegistry.processors.entrySet()) {
                if (command.startsWith(entry.getKey())) {
                    if (TextUtils.isEmpty(findProcessorPrefix)) {
                        findProcessorPrefix = entry.getKey();
                        findProcessor = entry.getValue();
                    } else {
                        if (findProcessorPrefix.length() < entry.getKey().length()) {
                            findProcessorPrefix = entry.getKey();
                            findProcessor = entry.getValue();
                        }
                    }
                }
            }
            if (findProcessor != null && !TextUtils.isEmpty(findProcessorPrefix)) {
                // The matched prefix is stripped, so the processor receives only the rest of the
                // command, "start" in the example above.
                command = command.substring(findProcessorPrefix.length());
                byte[] result = findProcessor.process(packageName, command, data);
                return result;
            }
            // When no prefix matches, the caller receives null.
            return null;
        }
    }

    /**
     * @param key 指令前缀
     * @param processor 自定义指令处理器
     */
    public static void setCommandProcessor(String key, CommandProcessor processor) {
        // The registry is static and sendInvoke scans it, so a registration affects every binder
        // this service hands out.
        ProcessorRegistry.register(key, processor);
    }

    /**
     * Adds no methods, so callers can implement a processor without naming ProcessorRegistry
     * directly.
     */
    public interface CommandProcessor extends ProcessorRegistry.Processor {

    }
}
