/*
 * Immutable hotel record that nests an optional hotel-level HotelPrice and an array of HotelRoom
 * entries, each with its own price.
 */
package com.lorrarix.txz.ui.bean.hotel

import com.lorrarix.txz.ui.bean.PoiLocation

/**
 * Generated equals and hashCode compare the two array fields by reference, not by content.
 */
data class Hotel(
    val name: String,                    // 酒店名称
    val distance: Double,                // 距离
    val distanceUnit: String,            // 距离单位
    val location: PoiLocation,
    val description: String? = null,     // 描述
    val price: HotelPrice? = null,       // 当前价格信息（可能为null）
    val imageUrl: String? = null,        // 图片URL，可能为null
    val star: Double,                    // 星级
    val rating: Double,                  // 评分
    val amenities: Array<String> = emptyArray(),// 设施列表
    val rooms: Array<HotelRoom> = emptyArray()  // 房型列表
)
