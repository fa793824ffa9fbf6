/*
 * Starts AppUpdateService with an explicit intent on every broadcast it receives; onReceive never
 * checks the action, so any broadcast routed here starts it.
 */
package com.lorrarix.appupdatecenter.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lorrarix.appupdatecenter.service.AppUpdateService;

public class BootCompletedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("BootCompletedReceiver", "Receive:RECEIVE_BOOT_COMPLETED");

        context.startService(new Intent(context, AppUpdateService.class));
    }
}
