package com.lorrarix.ui.view.viewfactory.data.view

import com.lorrarix.sdk.bean.PoiBean
import org.json.JSONArray

/**
 * The POI list shown on a map.
 */
class MapPoiListViewData : ListViewData(6) {
    val data = ArrayList<PoiBean>()

    override fun parseItemData(ja: JSONArray?) {
        if (ja == null) return
        data.clear()
        for (i in 0 until ja.length()) {
            val jo = ja.optJSONObject(i) ?: continue
            data.add(PoiBean(jo.optString("name", ""), jo.optDouble("distance", 0.0), jo.optString("unit", ""),
                    jo.optString("address", ""), jo.optDouble("rating", 0.0), jo.optString("description", "")))
        }
    }
}
