package com.lorrarix.sdk;

/**
 * Keeps no settings for the core yet, so a reconnect has nothing to send again.
 */
public class TxzMusicManager {
    private static final TxzMusicManager sInstance = new TxzMusicManager();

    public static TxzMusicManager getInstance() {
        return sInstance;
    }

    void onReconnectTXZ() {
    }
}
