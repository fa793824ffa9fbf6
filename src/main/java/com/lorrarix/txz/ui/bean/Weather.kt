/*
 * Holds one weather record, mostly as strings; only qualityVal and qualityLv have defaults (0 and
 * null), so every other field must be passed.
 */
package com.lorrarix.txz.ui.bean

data class Weather(
    val city: String,
    val date: String,
    val phrase: String?,
    val dateOfWeek: String,
    val icon: String?,
    val temperature: String?,
    val maxTemperature: String?,
    val minTemperature: String?,
    val windSpeed: String?,
    val humidity: String?,
    val day: String,
    val updateTimeFormat: String,
    val qualityVal: Int = 0,
    val qualityLv: String? = null
)
