package com.lorrarix.ui.view.viewfactory.data.dialog

import com.lorrarix.ui.view.viewfactory.data.ViewData

/**
 * Holds content and experience plan strings that callers can read but only the class itself can
 * assign.
 */
class RenewDialogData : ViewData(1004) {
    var content = ""
        private set
    var experiencePlan = ""
        private set
}
