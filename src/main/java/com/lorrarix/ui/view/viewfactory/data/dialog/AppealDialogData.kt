/*
 * Holds three mutable strings for an appeal dialog and declares three nested holders for appeal,
 * activate and purchase texts.
 */
package com.lorrarix.ui.view.viewfactory.data.dialog

import com.lorrarix.ui.view.viewfactory.data.ViewData

class AppealDialogData : ViewData(1005) {
    var toAppeal: String = ""
    var toPurchase: String = ""
    var toActivate: String = ""

    /**
     * These are plain nested classes, not inner ones, so their instances keep no reference to an
     * outer AppealDialogData.
     */
    class AppealData {
        var content: String = ""
        var edHint: String = ""
        var submit: String = ""
    }

    class ActivateData {
        var activate: String = ""
    }

    class PurchaseData {
        var title: String = ""
        var content: String = ""
        var urlTip: String = ""
        var qrCodeStr: String = ""
    }
}
