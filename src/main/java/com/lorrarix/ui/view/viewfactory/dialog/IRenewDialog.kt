/*
 * Contract for the activation renewal dialog; init sets its dialog type to 1004.
 */
package com.lorrarix.ui.view.viewfactory.dialog

import com.lorrarix.ui.view.viewfactory.MsgDialogBase

/**
 * 激活延期对话框
 */
abstract class IRenewDialog : MsgDialogBase() {
    override fun init() {
        mDialogType = 1004
    }
}
