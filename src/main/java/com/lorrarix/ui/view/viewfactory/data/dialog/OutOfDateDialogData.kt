package com.lorrarix.ui.view.viewfactory.data.dialog

import com.lorrarix.ui.view.viewfactory.data.ViewData

/**
 * Holds content, doubt and activate texts that callers can read but only the class itself can
 * assign.
 */
class OutOfDateDialogData : ViewData(1001) {
    var content = ""
        private set
    var doubtText = ""
        private set
    var activateText = ""
        private set
}
