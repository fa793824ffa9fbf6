/*
 * Holds a title, a title key and a list of GuideLangBean entries for a language selection dialog.
 */
package com.lorrarix.ui.view.viewfactory.data.dialog

import com.lorrarix.ui.view.bean.GuideLangBean
import com.lorrarix.ui.view.viewfactory.data.ViewData

class LangSelectDialogData : ViewData(1006) {
    /**
     * The setter copies the given elements into the existing list, so the property keeps one list
     * instance and later changes to the caller's list do not reach it.
     */
    var langList: ArrayList<GuideLangBean> = ArrayList()
        set(list) {
            field.clear()
            field.addAll(list)
        }
    var title = ""
    var titleKey = ""
}
