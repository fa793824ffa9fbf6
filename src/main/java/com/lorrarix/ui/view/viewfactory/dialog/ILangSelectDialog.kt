/*
 * Contract for the language selection dialog; init sets its dialog type to 1006.
 */
package com.lorrarix.ui.view.viewfactory.dialog

import com.lorrarix.ui.view.viewfactory.MsgDialogBase

/**
 * 语言选择对话框
 */
abstract class ILangSelectDialog : MsgDialogBase() {
    override fun init() {
        mDialogType = 1006
    }
}
