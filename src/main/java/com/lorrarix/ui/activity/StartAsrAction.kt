/*
 * Parcelable holder for the Intent used on the ASR path. Unlike the other actions, its invoke
 * starts nothing and returns false, so the caller must launch the Intent itself, as
 * SdkEmptyActivity does.
 */
package com.lorrarix.ui.activity

import android.content.Intent
import android.os.Parcel
import android.os.Parcelable

class StartAsrAction() : IEmptyActivityAction {
    var intent: Intent? = null

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(this.intent, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun invoke(): Boolean {
        return false
    }

    /**
     * Mirrors writeToParcel by reading one nullable Intent with Intent's class loader.
     */
    constructor(parcel: Parcel) : this() {
        intent = parcel.readParcelable(Intent::class.java.classLoader)
    }

    constructor(intent: Intent) : this() {
        this.intent = intent
    }

    companion object CREATOR : Parcelable.Creator<StartAsrAction> {
        override fun createFromParcel(parcel: Parcel): StartAsrAction {
            return StartAsrAction(parcel)
        }

        override fun newArray(size: Int): Array<StartAsrAction?> {
            return arrayOfNulls(size)
        }

        private const val TAG = "StartAsrAction"
    }
}
