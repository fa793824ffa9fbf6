/*
 * Handles a "silentUnInstallPackage" broadcast by passing its "packageName" extra to the
 * UninstallManager singleton. Whether removal succeeds or fails, handleUnInstallResult replies
 * with a "silentUnInstallPackageResult" broadcast holding the package name and error code. A null
 * intent or another action is ignored, and nothing is returned to the sender directly.
 */
package com.lorrarix.appupdatecenter.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.lorrarix.appupdatecenter.manager.UninstallManager;

public class UnInstallReceiver extends BroadcastReceiver {
    public static final String ACTION_SILENT_UNINSTALL_PACKAGE = "silentUnInstallPackage";
    private static final String TAG = "UnInstallReceiver";

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (TextUtils.equals(ACTION_SILENT_UNINSTALL_PACKAGE, action)) {
            Log.d(TAG, "onReceive: silentUnInstall");
            final String packageName = intent.getStringExtra("packageName");
            UninstallManager.getInstance().unInstall(packageName, new UninstallManager.UninstallResultCallback() {
                @Override
                public void onSuccess(final UninstallManager.UnInstallResult result) {
                    handleUnInstallResult(result, intent, context);
                }

                @Override
                public void onFailed(final UninstallManager.UnInstallResult result) {
                    handleUnInstallResult(result, intent, context);
                }
            });

        }
    }

    /**
     * The reply goes only to the package named on the request through setPackage, or to any
     * receiver when that is null; the package name comes from the result's uninstall task, and the
     * error code travels under "result".
     */
    private void handleUnInstallResult(final UninstallManager.UnInstallResult result, Intent request, Context context) {
        Log.d(TAG, "handleUnInstallResult: " + result.getErrorCode());
        final Intent intent = new Intent("silentUnInstallPackageResult");
        intent.setPackage(request.getPackage());
        intent.putExtra("packageName", result.getUnInstallTask().getPackageName());
        intent.putExtra("result", result.getErrorCode());
        context.sendBroadcast(intent);
    }
}
