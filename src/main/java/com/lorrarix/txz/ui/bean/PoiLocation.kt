package com.lorrarix.txz.ui.bean

/**
 *POI信息
 */
data class PoiLocation(
    /**
     * 地址，可以是城市名，省份，地址等任意字符
     * */
    val strAddress: String,
    /**
     * 城市名
     * */
    val strCity: String? = null,
    /**
     * 省份名
     * */
    val strProvince: String? = null,
    /**
     * 国家名
     * */
    val strCountry: String? = null,
    /**
     * 纬度
     * */
    val lat: Double,
    /**
     * 经度
     * */
    val lng: Double
)
