package com.lorrarix.appupdatecenter.bean

import android.os.Parcel
import android.os.Parcelable

data class UpgradeRecord(var apkInfo: ApkInfo = ApkInfo("", "", ""),
                         var content: Content = Content("", "", "", "", "", "", null, null)) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    /**
     * apkInfo and content are written back to back with no length or marker, so createFromParcel
     * must read them in this exact order. Incoming flags are not forwarded.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        apkInfo.writeToParcel(parcel, 0)
        content.writeToParcel(parcel, 0)
    }

    companion object CREATOR : Parcelable.Creator<UpgradeRecord> {
        override fun createFromParcel(source: Parcel): UpgradeRecord {
            return UpgradeRecord(ApkInfo.CREATOR.createFromParcel(source), Content.CREATOR.createFromParcel(source))
        }

        override fun newArray(size: Int): Array<UpgradeRecord?> {
            return arrayOfNulls(size)
        }
    }
}
