/*
 * Receives the boot-completed broadcast and only writes a debug log entry; it starts no work and
 * keeps no state.
 */
package com.lorrarix.aipal.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * 接收开机启动广播
 */
public class BootCompletedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("BootCompletedReceiver", "Receive:RECEIVE_BOOT_COMPLETED");
    }
}
