package com.lorrarix.sdk;

/**
 * Keeps no settings for the core yet, so a reconnect has nothing to send again.
 */
public class TxzCallManager {
    private static final TxzCallManager sInstance = new TxzCallManager();

    public static TxzCallManager getInstance() {
        return sInstance;
    }

    void onReconnectTXZ() {
    }

    void onSdkInitSuccess() {
    }
}
