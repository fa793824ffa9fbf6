/*
 * Contract for the activation appeal dialog; init sets its dialog type to 1005.
 */
package com.lorrarix.ui.view.viewfactory.dialog

import com.lorrarix.ui.view.viewfactory.MsgDialogBase

/**
 * 激活申诉对话框
 */
abstract class IAppealDialog : MsgDialogBase() {
    override fun init() {
        mDialogType = 1005
    }
}
