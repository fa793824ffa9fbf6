/*
 * Data of partial text sent to the system (type 3); the text may be null.
 */
package com.lorrarix.ui.view.viewfactory.data.view

import com.lorrarix.ui.view.viewfactory.data.ViewData

class ChatToSysPartViewData : ViewData(3) {
    var textContent: String? = null
}
