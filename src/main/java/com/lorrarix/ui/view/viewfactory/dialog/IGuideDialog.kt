/*
 * Contract for the guide dialog; init sets its dialog type to 1007.
 */
package com.lorrarix.ui.view.viewfactory.dialog

import com.lorrarix.ui.view.viewfactory.MsgDialogBase

/**
 * 引导对话框
 */
abstract class IGuideDialog : MsgDialogBase() {
    override fun init() {
        mDialogType = 1007
    }
}
