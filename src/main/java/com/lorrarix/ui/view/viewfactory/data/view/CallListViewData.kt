/*
 * Holds the call list's contacts, refilled from a JSON array by parseItemData.
 */
package com.lorrarix.ui.view.viewfactory.data.view

import org.json.JSONArray

/**
 * The contacts to call: each item's "name" and "number".
 */
class CallListViewData : ListViewData(7) {
    class Contact(val name: String, val number: String)

    val data = ArrayList<Contact>()

    override fun parseItemData(ja: JSONArray?) {
        /**
         * A null array keeps the earlier contacts; any other array clears them first.
         */
        if (ja == null) return
        data.clear()
        for (i in 0 until ja.length()) {
            // An entry that is not an object is skipped; a missing name or number reads as empty
            // text.
            val jo = ja.optJSONObject(i) ?: continue
            data.add(Contact(jo.optString("name"), jo.optString("number")))
        }
    }
}
