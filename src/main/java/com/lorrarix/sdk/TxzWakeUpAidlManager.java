package com.lorrarix.sdk;

/**
 * The SDK's wake-up manager: the one instance of {@link BaseWakeupManager}.
 */
public class TxzWakeUpAidlManager extends BaseWakeupManager {
    private static final TxzWakeUpAidlManager sInstance = new TxzWakeUpAidlManager();

    private TxzWakeUpAidlManager() {
    }

    public static TxzWakeUpAidlManager getInstance() {
        return sInstance;
    }
}
