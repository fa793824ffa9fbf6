package com.lorrarix.sdk;

/**
 * Keeps no settings for the core yet, so a reconnect has nothing to send again.
 */
public class TxzAppManager {
    private static final TxzAppManager sInstance = new TxzAppManager();

    public static TxzAppManager getInstance() {
        return sInstance;
    }

    void onReconnectTXZ() {
    }
}
