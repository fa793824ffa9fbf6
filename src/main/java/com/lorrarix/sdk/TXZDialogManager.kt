/*
 * Sends dialog and floating-view commands to the "com.lorrarix.txz" target through TaskDispatcher,
 * each named COMMAND_PREFIX plus an operation. The last logo path and activate-view flag are
 * cached in the object, so onReconnectTXZ can resend them after a reconnect.
 */
package com.lorrarix.sdk

import android.text.TextUtils
import app.assets.BooleanBytesEncoder
import app.assets.TaskDispatcher

object TXZDialogManager {
    private var logoIconPath: String? = null
    /**
     * Stays null until enableActivateView is called, and while null nothing is replayed on
     * reconnect.
     */
    private var activateViewEnabled: Boolean? = null // 用户手动设置的激活浮层开关状态

    /**
     * 指令前缀，后接具体操作指令
     */
    const val COMMAND_PREFIX = "txz.dialog."
    const val CMD_SET_LOGO_ICON = "setLogoIcon"

    /**
     * 版本不匹配对话框指令
     */
    const val CMD_SHOW_NO_MATCH_DIALOG = "show.version.notMatch"

    /**
     * TXZ 激活浮层显示开关配置，用户手动设置
     */
    const val CMD_DISABLE_ACTIVATE_FLOAT_VIEW = "disable.version.ActivateFloatView"

    fun onReconnectTXZ() {
        // A null or empty cached path is skipped, so a reconnect never resends a blank logo.
        if (!TextUtils.isEmpty(logoIconPath)) {
            setLogoIcon(logoIconPath)
        }
        activateViewEnabled?.let { enableActivateView(it) }
    }

    /**
     * 设置唤醒浮层、语音图标
     * @param filePath logo图标路径
     */
    fun setLogoIcon(filePath: String?) {
        this.logoIconPath = filePath

        TxzWakeUpAidlManager.getInstance().initParam.logoPath = this.logoIconPath
        TaskDispatcher.getInstance().sendCommand(
            "com.lorrarix.txz",
            COMMAND_PREFIX + CMD_SET_LOGO_ICON,
            filePath?.toByteArray()
        )
    }

    /**
     * 弹出版本不匹配对话框
     */
    fun showVersionNotMatchDialog() {
        // No payload is attached, so the command name alone selects the dialog.
        TaskDispatcher.getInstance().sendCommand(
            "com.lorrarix.txz",
            COMMAND_PREFIX + CMD_SHOW_NO_MATCH_DIALOG,
            null
        )
    }

    /**
     * 设置是否显示激活浮层View
     * @param enable 是否显示激活浮层View  true: 显示，false: 不显示
     */
    fun enableActivateView(enable: Boolean) {
        this.activateViewEnabled = enable
        // The payload is the enable value encoded by BooleanBytesEncoder, where true shows the
        // view.
        TaskDispatcher.getInstance().sendCommand(
            "com.lorrarix.txz",
            COMMAND_PREFIX + CMD_DISABLE_ACTIVATE_FLOAT_VIEW,
            BooleanBytesEncoder.toByteArray(enable)
        )
    }
}
