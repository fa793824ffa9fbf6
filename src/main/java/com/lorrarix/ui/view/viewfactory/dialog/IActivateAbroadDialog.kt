/*
 * Contract for the overseas activation dialog; init sets its dialog type to 1003.
 */
package com.lorrarix.ui.view.viewfactory.dialog

import com.lorrarix.ui.view.viewfactory.MsgDialogBase

/**
 * 激活对话框（海外版）
 */
abstract class IActivateAbroadDialog : MsgDialogBase() {
    override fun init() {
        mDialogType = 1003
    }
}
