/*
 * Immutable POI record; as a data class it compares by all six fields.
 */
package com.lorrarix.sdk.bean

data class PoiBean( val name: String, val distance: Double, val unit: String, val address: String, val rating: Double, val description: String)
