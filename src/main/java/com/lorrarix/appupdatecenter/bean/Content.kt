/*
 * Parcelable, @Keep-annotated description of one package update, holding full and patch URLs with
 * their MD5 values, a version, optional description items, and an optional nested Content for a
 * dependent update.
 */
package com.lorrarix.appupdatecenter.bean

import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.android.parcel.Parcelize

@Keep
@Parcelize
data class Content(
    // 下载包的文件校验
    val md5: String,
    val patch_md5: String,
    // 地址
    val patch_url: String,
    val pkg_name: String,
    val url: String,
    val version: String,
    val upgrade_desc: List<UpgradeDescriptionItem>?,
    // 如果有依赖的子升级 放这里
    val adapter_info: Content?
) : Parcelable {

    /**
     * Prints every field, and the nested adapter_info through its own toString.
     */
    override fun toString(): String {
        return "Content(md5='$md5', patch_md5='$patch_md5', patch_url='$patch_url', pkg_name='$pkg_name', " +
                "url='$url', version='$version', upgrade_desc=$upgrade_desc, adapter_info=$adapter_info)"
    }

}
