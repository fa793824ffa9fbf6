package com.lorrarix.appupdatecenter.bean

import androidx.annotation.Keep

/**
 * 升级记录
 * @param count 当前客户端累计升级次数
 */
@Keep
data class UpdateRecord(
    var count: Int,
    var upgrade_desc: List<UpgradeDescriptionItem>?
)
