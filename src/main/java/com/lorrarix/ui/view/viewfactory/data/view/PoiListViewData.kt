/*
 * Holds points of interest parsed from a JSON array: parseItemData clears the list and builds a
 * PoiBean per object, with missing strings set to empty and missing distance and rating set to
 * 0.0.
 */
package com.lorrarix.ui.view.viewfactory.data.view

import com.lorrarix.sdk.bean.PoiBean

import org.json.JSONArray
import org.json.JSONException

/**
 * 列表界面
 */
class PoiListViewData : ListViewData(5) {

    val data = ArrayList<PoiBean>()

    override fun parseItemData(ja: JSONArray?) {
        // A null array keeps the previous list.
        if (ja == null) return

        data.clear()
        val length = ja.length()
        for (i in 0 until length) {
            try {
                val jo = ja.getJSONObject(i)
                data.add(PoiBean(
                        jo.optString("name", ""),
                        jo.optDouble("distance", 0.0),
                        jo.optString("unit", ""),
                        jo.optString("address", ""),
                        jo.optDouble("rating", 0.0),
                        jo.optString("description", "")))
            } catch (e: JSONException) {
                // An element that is not an object is skipped, and the rest still load.
                e.printStackTrace()
            }
        }
    }
}
