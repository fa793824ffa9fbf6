/*
 * Base for views shown inside a Dialog the caller supplies: show builds the content from ViewData
 * via getView and keeps the dialog so dismiss can close it later.
 */
package com.lorrarix.ui.view.viewfactory

import android.app.Dialog

import com.lorrarix.ui.view.viewfactory.data.ViewData

abstract class MsgDialogBase: ViewBase(){

    private var mDialog: Dialog? = null

    protected var mDialogType = 0

    open val dialogType: Int
        get() = mDialogType

    fun show(data: ViewData, dialog: Dialog) {
        // Closes any dialog still held, so at most one is open per instance.
        if (mDialog != null) {
            dismiss()
        }
        // Throws if the adapter's view is null.
        val view = getView(data).view!!
        dialog.setContentView(view)
        mDialog = dialog
        dialog.show()
    }

    fun dismiss() {
        mDialog?.dismiss()
        mDialog = null
    }
}
