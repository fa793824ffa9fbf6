/*
 * Carries freely settable title, agreement, experience plan, button and purchase tip texts for an
 * activation dialog, along with two key strings and two flags.
 */
package com.lorrarix.ui.view.viewfactory.data.dialog

import com.lorrarix.ui.view.viewfactory.data.ViewData

class ActivateDialogData : ViewData(1008) {
    var hideActivatePurchaseTips = false

    var activateTitle: String = ""

    var agreementText: String = ""

    var experiencePlanText: String = ""

    var agreementKey = ""

    var experiencePlanKey = ""

    var activeButtonText: String = ""

    /**
     * Typed as CharSequence rather than String, so it can hold styled text.
     */
    var purchaseTips: CharSequence = ""

    var isSplitBySpace: Boolean = true
}
