/*
 * Pairs an ApkInfo with a Content and parcels them back to back, defaulting to empty strings and
 * nulls. Writing delegates to each part's writeToParcel, and reading looks up each class's static
 * CREATOR through reflection.
 */
package com.lorrarix.appupdatecenter.bean

import android.os.Parcel
import android.os.Parcelable

data class UpgradeRecord(var apkInfo: ApkInfo = ApkInfo("", "", ""),
                         var content: Content = Content("", "", "", "", "", "", null, null)) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        apkInfo.writeToParcel(parcel, 0)
        content.writeToParcel(parcel, 0)
    }

    companion object CREATOR : Parcelable.Creator<UpgradeRecord> {
        override fun createFromParcel(source: Parcel): UpgradeRecord {
            // ApkInfo must be read before Content because writeToParcel writes it first; swapping
            // would misread the bytes.
            return UpgradeRecord(creator(ApkInfo::class.java).createFromParcel(source), creator(Content::class.java).createFromParcel(source))
        }

        // the CREATOR that Parcelize generates is not visible to Kotlin code
        @Suppress("UNCHECKED_CAST")
        private fun <T> creator(c: Class<T>) = c.getField("CREATOR").get(null) as Parcelable.Creator<T>

        override fun newArray(size: Int): Array<UpgradeRecord?> {
            return arrayOfNulls(size)
        }
    }
}
