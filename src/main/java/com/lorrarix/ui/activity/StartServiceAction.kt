/*
 * Parcelable action wrapping an Intent that invoke starts as a service through AppLogicUtil. It
 * uses startForegroundService on Android O and later and startService before that. Like the other
 * actions, it writes and reads the Intent as its only parcel field.
 */
package com.lorrarix.ui.activity

import android.content.Intent
import android.os.Build
import android.os.Parcel
import android.os.Parcelable
import com.lorrarix.util.AppLogicUtil
import com.lorrarix.util.LogUtil

class StartServiceAction() : IEmptyActivityAction {
    var intent: Intent? = null

    constructor(intent: Intent) : this() {
        this.intent = intent
    }

    override fun invoke(): Boolean {
        if (intent != null) {
            LogUtil.d(TAG, "real start Service " + intent!!.action)
            // From API 26 on, a service started this way must call startForeground soon after it
            // starts, or the system stops it with an error.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AppLogicUtil.get().startForegroundService(intent)
            } else {
                AppLogicUtil.get().startService(intent)
            }
        }
        // Returns true whether or not an Intent was set.
        return true
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(this.intent, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Reads the single Intent that writeToParcel writes, so the field order must stay in step with
     * it.
     */
    constructor(parcel: Parcel) : this() {
        intent = parcel.readParcelable(Intent::class.java.classLoader)
    }

    companion object CREATOR : Parcelable.Creator<StartServiceAction> {
        override fun createFromParcel(parcel: Parcel): StartServiceAction {
            return StartServiceAction(parcel)
        }

        override fun newArray(size: Int): Array<StartServiceAction?> {
            return arrayOfNulls(size)
        }

        private const val TAG = "StartServiceAction"
    }
}
