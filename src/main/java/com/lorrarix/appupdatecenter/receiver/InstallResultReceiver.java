/*
 * Forwards every intent it receives, without checking the action, to
 * PackageManager.handleInstallResult, which decides what the install outcome means.
 */
package com.lorrarix.appupdatecenter.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorrarix.appupdatecenter.manager.PackageManager;

public class InstallResultReceiver extends BroadcastReceiver {
    private static final String TAG = "InstallResultReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        PackageManager.getInstance().handleInstallResult(intent);
    }
}
