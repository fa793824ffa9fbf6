/*
 * Handles a "silentInstallPackage" broadcast by passing its "apkPath" extra to the app's own
 * PackageManager singleton for installation. Success and failure both end in handleInstallResult,
 * which answers with a "silentInstallPackageResult" broadcast carrying the APK path and the error
 * code. A null intent or any other action does nothing. AppUpdateService registers an instance for
 * this action at runtime.
 */
package com.lorrarix.appupdatecenter.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.lorrarix.appupdatecenter.manager.PackageManager;

public class InstallReceiver extends BroadcastReceiver {
    /**
     * Matched in onReceive and also added to the runtime IntentFilter in AppUpdateService.
     */
    public static final String ACTION_SILENT_INSTALL_PACKAGE = "silentInstallPackage";
    private static final String TAG = "InstallReceiver";

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (TextUtils.equals(ACTION_SILENT_INSTALL_PACKAGE, action)) {
            Log.d(TAG, "onReceive: silentInstall");
            final String apkPath = intent.getStringExtra("apkPath");
            PackageManager.getInstance().install(apkPath, new PackageManager.InstallResultCallback() {
                @Override
                public void onSuccess(final PackageManager.InstallResult result) {
                    handleInstallResult(result, intent, context);
                }

                @Override
                public void onFailed(final PackageManager.InstallResult result) {
                    handleInstallResult(result, intent, context);
                }
            });

        }
    }

    /**
     * The reply is limited to the package set on the request intent; when the request named none,
     * setPackage(null) leaves the reply open to any receiver. The path is read back from the
     * result's install task, not from the request extra.
     */
    private void handleInstallResult(final PackageManager.InstallResult result, Intent request, Context context) {
        Log.d(TAG, "handleInstallResult: " + result.getErrorCode());
        final Intent intent = new Intent("silentInstallPackageResult");
        intent.setPackage(request.getPackage());
        intent.putExtra("apkPath", result.getInstallTask().getApkPath());
        intent.putExtra("result", result.getErrorCode());
        context.sendBroadcast(intent);
    }
}
