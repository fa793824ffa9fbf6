/*
 * Parcelable pair of a package name and an MD5 string, with no path.
 */
package com.lorrarix.appupdatecenter.bean

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class BlackItem(
    var packageName: String,
    var md5: String
): Parcelable
