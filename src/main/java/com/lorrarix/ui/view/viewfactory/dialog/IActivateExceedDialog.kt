/*
 * Contract for the activation-exceeded dialog; init sets its dialog type to 1002.
 */
package com.lorrarix.ui.view.viewfactory.dialog

import com.lorrarix.ui.view.viewfactory.MsgDialogBase

/**
 * 激活超额对话框
 */
abstract class IActivateExceedDialog : MsgDialogBase() {
    override fun init() {
        mDialogType = 1002
    }
}
