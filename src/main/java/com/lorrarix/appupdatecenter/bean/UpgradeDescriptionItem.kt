/*
 * Holds one upgrade description entry (id, label, description, ability) as a Parcelable. It is
 * written and read field by field in a fixed order: int, string, string, int.
 */
package com.lorrarix.appupdatecenter.bean

import android.os.Parcel
import android.os.Parcelable

data class UpgradeDescriptionItem(var id: Int, var label: String?, var upgrade_desc: String?, var ability: Int) :
        Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(label)
        parcel.writeString(upgrade_desc)
        parcel.writeInt(ability)
    }

    companion object CREATOR : Parcelable.Creator<UpgradeDescriptionItem> {
        override fun createFromParcel(parcel: Parcel): UpgradeDescriptionItem {
            // Reads happen in write order, so reordering either side would swap the two strings or
            // the two ints.
            return UpgradeDescriptionItem(parcel.readInt(), parcel.readString(), parcel.readString(), parcel.readInt())
        }

        override fun newArray(size: Int): Array<UpgradeDescriptionItem?> {
            return arrayOfNulls(size)
        }
    }
}
