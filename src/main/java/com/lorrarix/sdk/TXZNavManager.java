package com.lorrarix.sdk;

/**
 * Keeps no settings for the core yet, so a reconnect has nothing to send again.
 */
public class TXZNavManager {
    private static final TXZNavManager sInstance = new TXZNavManager();

    public static TXZNavManager getInstance() {
        return sInstance;
    }

    void onReconnectTXZ() {
    }
}
