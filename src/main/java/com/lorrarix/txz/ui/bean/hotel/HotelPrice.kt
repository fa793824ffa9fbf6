/*
 * Immutable price breakdown in one currency, used by both Hotel and HotelRoom.
 */
package com.lorrarix.txz.ui.bean.hotel

/**
 * Nothing here validates the amounts, so callers keep totals and min/max ranges consistent.
 */
data class HotelPrice(
    val strCurrency: String,           // 货币代码
    val currencySymbol: String,        // 货币符号
    val basePrice: Double,             // 基础价格
    val minPrice: Double,              // 最小价格
    val maxPrice: Double,              // 最大价格
    val taxAndFee: Double,             // 税费
    val totalPrice: Double             // 总价格
)
