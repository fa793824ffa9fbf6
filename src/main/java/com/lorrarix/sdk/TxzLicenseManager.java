package com.lorrarix.sdk;

/**
 * Keeps no settings for the core yet, so a reconnect has nothing to send again.
 */
public class TxzLicenseManager {
    private static final TxzLicenseManager sInstance = new TxzLicenseManager();

    public static TxzLicenseManager getInstance() {
        return sInstance;
    }

    void onReconnectTXZ() {
    }
}
