/*
 * Receives an uninstall outcome and logs each extra key, then the package name and status read
 * under the platform PackageInstaller extra keys. It then hands the intent unchanged to
 * UninstallManager.handleUnInstallResult.
 */
package com.lorrarix.appupdatecenter.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lorrarix.appupdatecenter.manager.UninstallManager;

import java.util.Iterator;
import java.util.Set;

public class UnInstallResultReceiver extends BroadcastReceiver {
    private static final String TAG = "UnInstallResultReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive: " + intent + intent.getExtras());
        Set<String> strings = intent.getExtras().keySet();
        Iterator iterator = strings.iterator();
        while (iterator.hasNext()) {
            Log.d(TAG, "onReceive: " + iterator.next());
        }
        Log.d(TAG, "onReceive: " + intent.getExtras().getString("android.content.pm.extra.PACKAGE_NAME"));
        // getInt gives 0 when the status extra is absent, so a logged 0 may also mean the key was
        // missing.
        Log.d(TAG, "onReceive: " + intent.getExtras().getInt("android.content.pm.extra.STATUS"));
        Log.d(TAG, "onReceive: " + intent.getExtras().getString("android.content.pm.extra.PACKAGE_NAME"));
        Log.d(TAG, "onReceive: " + intent.getExtras().getString("android.content.pm.extra.PACKAGE_NAME"));
        UninstallManager.getInstance().handleUnInstallResult(intent);
    }
}
