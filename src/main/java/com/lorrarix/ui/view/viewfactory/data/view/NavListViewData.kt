/*
 * Holds navigation entries parsed from a JSON array: parseItemData turns each object into a
 * NavBean of name, address, distance and unit, replacing the earlier list.
 */
package com.lorrarix.ui.view.viewfactory.data.view

import com.lorrarix.sdk.bean.NavBean

import org.json.JSONArray
import org.json.JSONException

/**
 * 导航列表
 */
class NavListViewData : ListViewData(11) {

    val data = ArrayList<NavBean>()

    override fun parseItemData(ja: JSONArray?) {

        // A null array leaves the current list untouched.
        if (ja == null) return

        data.clear()
        val length = ja.length()
        for (i in 0 until length) {
            try {
                val jo = ja.getJSONObject(i)
                data.add(NavBean(
                        jo.optString("name"),
                        jo.optString("address"),
                        jo.optDouble("distance", 0.0),
                        jo.optString("unit")
                ))
            } catch (e: JSONException) {
                // An element that is not an object is skipped.
                e.printStackTrace()
            }
        }
    }
}
