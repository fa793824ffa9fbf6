package com.lorrarix.sdk

/**
 * Keeps no settings for the core yet, so a reconnect has nothing to send again.
 */
object TxzSceneManager {
    fun onReconnectTXZ() {
    }
}
