package com.lorrarix.ui.view.viewfactory.data.view

import com.lorrarix.sdk.bean.PoiBean
import org.json.JSONArray

/**
 * The POI list shown on a map: its items are read as the plain POI list reads them.
 */
class MapPoiListViewData : ListViewData(6) {
    private val items = PoiListViewData()
    val data: ArrayList<PoiBean>
        get() = items.data

    override fun parseItemData(ja: JSONArray?) {
        items.parseItemData(ja)
    }
}
