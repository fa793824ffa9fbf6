package com.lorrarix.ui.view.viewfactory.data.view

import com.lorrarix.txz.ui.bean.Weather
import com.lorrarix.ui.view.viewfactory.data.ViewData
import com.lorrarix.util.GsonUtil

class ChatWeatherViewData : ViewData(4) {
    var weather: Weather? = null

    /** Parses the weather JSON; null when it is absent or not a weather. */
    fun setWeather(json: String?) {
        weather = GsonUtil.fromJson(json, Weather::class.java)
    }
}
