/*
 * Data of a chat text sent to the system (type 2); the text may be null.
 */
package com.lorrarix.ui.view.viewfactory.data.view

import com.lorrarix.ui.view.viewfactory.data.ViewData

class ChatToSysViewData : ViewData(2) {
    var textContent: String? = null
}
