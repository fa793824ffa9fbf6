/*
 * Parcelable record tying a package name to an MD5 string and a file path.
 */
package com.lorrarix.appupdatecenter.bean

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class ApkInfo(
    var packageName: String,
    var md5: String,
    var path: String
) :Parcelable
