/*
 * Asks the "com.lorrarix.txz" target whether its version matches by sending checkVersion with the
 * text "1" and waiting for a reply. A missing reply, or a value other than 1, yields false.
 */
package com.lorrarix.sdk

import app.assets.TaskDispatcher
import com.lorrarix.util.LogUtil

object TxzConfigManager {
    const val COMMAND_CHECK_VERSION = "txz.config.checkVersion"
    const val COMMAND_PREFIX = "txz.config."

    /**
     * 校验版本是否匹配
     *
     * @return [Boolean] 返回值为 1 时为 true
     */
    fun checkVersion(): Boolean {
        val reply = TaskDispatcher.getInstance()
            .sendCommandForReply(
                "com.lorrarix.txz",
                COMMAND_CHECK_VERSION,
                1.toString().toByteArray()
            )

        if (reply == null) {
            LogUtil.d("TxzConfigManager", "checkVersion: data is null")
            return false
        }

        return reply.value == 1
    }
}
