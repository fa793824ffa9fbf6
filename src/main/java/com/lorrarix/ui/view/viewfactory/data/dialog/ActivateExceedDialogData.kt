/*
 * Holds a content and a confirm string that callers can read but not assign.
 */
package com.lorrarix.ui.view.viewfactory.data.dialog

import com.lorrarix.ui.view.viewfactory.data.ViewData

class ActivateExceedDialogData : ViewData(1002) {
    var content = ""
        private set
    var confirm = ""
        private set
}
