/*
 * Parcelable action that wraps an Intent and, on invoke, launches it as an activity through
 * AppLogicUtil. Because it is Parcelable, it can be carried inside a Bundle or Intent extra and
 * rebuilt through CREATOR.
 */
package com.lorrarix.ui.activity

import android.content.Intent
import android.os.Parcel
import android.os.Parcelable
import com.lorrarix.util.AppLogicUtil
import com.lorrarix.util.LogUtil

class StartActivityAction() : IEmptyActivityAction {
    /**
     * Reads back the single Intent field that writeToParcel writes, so the two must stay in the
     * same order.
     */
    constructor(parcel: Parcel) : this() {
        intent = parcel.readParcelable(Intent::class.java.classLoader)
    }

    constructor(intent: Intent) : this() {
        this.intent = intent
    }

    var intent: Intent? = null

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(this.intent, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun invoke(): Boolean {
        if (intent != null) {
            // The flag is added to the wrapped Intent object itself, so an Intent passed to the
            // constructor is changed for its caller too.
            intent?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            LogUtil.d(TAG, "start activity " + intent?.`package`)
            AppLogicUtil.get().startActivity(intent)
        }
        // Returns true even when intent is null and nothing is started.
        return true
    }

    companion object CREATOR : Parcelable.Creator<StartActivityAction> {
        override fun createFromParcel(parcel: Parcel): StartActivityAction {
            return StartActivityAction(parcel)
        }

        override fun newArray(size: Int): Array<StartActivityAction?> {
            return arrayOfNulls(size)
        }

        private const val TAG = "StartActivityAction"
    }
}
