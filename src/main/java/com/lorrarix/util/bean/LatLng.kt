package com.lorrarix.util.bean

/**
 * 位置bean
 */
data class LatLng(var latitude: Double, var longitude: Double)
