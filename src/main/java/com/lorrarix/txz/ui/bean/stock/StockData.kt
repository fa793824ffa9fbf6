/*
 * Immutable record of one stock quote; price and market cap stay strings, volume is a long, and
 * only marketCap may be null.
 */
package com.lorrarix.txz.ui.bean.stock

data class StockData(
    val name: String,
    val symbol: String,
    val currentPrice: String,
    val currency: String,
    val open: Double,
    val close: Double,
    val changeVal: Double,
    val changePercent: Double,
    val marketCap: String ? = null,
    val PeRatio: Double,
    val Volume: Long,
    val highest: Double,
    val lowest: Double
)
