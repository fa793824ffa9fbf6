/*
 * Contract for the activation-expired dialog; init sets its dialog type to 1001.
 */
package com.lorrarix.ui.view.viewfactory.dialog

import com.lorrarix.ui.view.viewfactory.MsgDialogBase

/**
 * 激活时长到期
 */
abstract class IOutOfDateDialog : MsgDialogBase() {
    override fun init() {
        mDialogType = 1001
    }
}
