/*
 * Holds a content, an experience plan and a confirm string that outside code can read but never
 * assign.
 */
package com.lorrarix.ui.view.viewfactory.data.dialog

import com.lorrarix.ui.view.viewfactory.data.ViewData

class ActivateAbroadDialogData : ViewData(1003) {
    var content = ""
        private set
    var experiencePlan = ""
        private set
    var confirm = ""
        private set
}
