/*
 * Immutable room type whose price is required, unlike the nullable hotel-level price.
 */
package com.lorrarix.txz.ui.bean.hotel

data class HotelRoom(
    val description: String = "",            // 房型描述
    val price: HotelPrice,                   // 房型价格
    val amenities: Array<String> = emptyArray()    // 房型设施
)
