/*
 * Keeps the simple list's titles, refilled from a JSON array.
 */
package com.lorrarix.ui.view.viewfactory.data.view

import org.json.JSONArray

/**
 * A list of plain texts: each item's "title".
 */
class SimpleListViewData : ListViewData(10) {
    val data = ArrayList<String>()

    override fun parseItemData(ja: JSONArray?) {
        // A null array keeps the earlier titles. A non-object entry is skipped, and a missing
        // title is added as empty text.
        if (ja == null) return
        data.clear()
        for (i in 0 until ja.length()) {
            val jo = ja.optJSONObject(i) ?: continue
            data.add(jo.optString("title"))
        }
    }
}
