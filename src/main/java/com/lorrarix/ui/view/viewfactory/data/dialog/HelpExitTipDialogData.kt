package com.lorrarix.ui.view.viewfactory.data.dialog

import com.lorrarix.ui.view.viewfactory.data.ViewData

/**
 * Holds a content and a confirm string that callers can read but not assign.
 */
class HelpExitTipDialogData : ViewData(1000) {
    var content = ""
        private set
    var confirm = ""
        private set
}
