/*
 * Abstract activation dialog: subclasses set the button and error text, enable clicks, set the
 * input background state, run the loading animation, set the process flag and return the entered
 * code, while init sets dialog type 1008.
 */
package com.lorrarix.ui.view.viewfactory.dialog

import com.lorrarix.ui.view.viewfactory.MsgDialogBase

/**
 * 激活对话框
 */
abstract class IActivateDialog : MsgDialogBase() {
    //    激活按钮文本
    abstract fun setActivateButtonText(text: String?)

    //    激活提示
    abstract fun setActivateEditText(text: String?)

    //    激活错误提示
    abstract fun setActivateErrorTips(text: String?)

    //    状态是否可点击
    abstract fun setEnableClick(agree: Boolean)

    //    输入框背景状态
    abstract fun setEditTextBackground(state: Int)

    //    激活加载中动画
    abstract fun startAnimation()

    //    停止加载中动画
    abstract fun stopAnimation()

    //    激活状态
    abstract fun setProcess(process: Boolean)

    //    获取激活码
    abstract val inputText: String

    /**
     * Editor states are 0 for normal and 1 for error; the error value is a mutable JVM field.
     */
    companion object {
        const val EDITOR_STATE_NORMAL = 0
        @JvmField
        var EDITOR_STATE_ERROR = 1
    }

    override fun init() {
        mDialogType = 1008
    }
}
