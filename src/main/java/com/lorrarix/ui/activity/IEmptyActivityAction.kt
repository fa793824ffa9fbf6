package com.lorrarix.ui.activity

import android.os.Parcelable

/**
 * What SdkEmptyActivity does for another component: start a service, an activity, speech input.
 */
interface IEmptyActivityAction : Parcelable {
    fun invoke(): Boolean
}
