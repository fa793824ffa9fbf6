/*
 * Contract for the exit-tip help dialog; init sets its dialog type to 1000.
 */
package com.lorrarix.ui.view.viewfactory.dialog

import com.lorrarix.ui.view.viewfactory.MsgDialogBase

/**
 * 帮助可退出提示
 */
abstract class IHelpExitTipDialog : MsgDialogBase() {
    override fun init() {
        mDialogType = 1000
    }
}
