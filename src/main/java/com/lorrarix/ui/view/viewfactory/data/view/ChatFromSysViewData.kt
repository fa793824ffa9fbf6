/*
 * Data of a chat text from the system (type 1); the text may be null.
 */
package com.lorrarix.ui.view.viewfactory.data.view

import com.lorrarix.ui.view.viewfactory.data.ViewData

class ChatFromSysViewData : ViewData(1) {
    var textContent: String? = null
}
