/*
 * Holds the music list's tracks, parsed from a JSON array with one MusicBean per object.
 */
package com.lorrarix.ui.view.viewfactory.data.view

import com.lorrarix.ui.view.bean.MusicBean
import org.json.JSONArray
import org.json.JSONException

class MusicListViewData : ListViewData(8) {
    val data = ArrayList<MusicBean>()

    /** Items without a name, artist or album are skipped. */
    override fun parseItemData(ja: JSONArray?) {
        // A null array keeps the earlier tracks; any other array clears them first.
        if (ja == null) return
        data.clear()
        for (i in 0 until ja.length()) {
            try {
                // A JSONException from one entry drops only that entry.
                data.add(MusicBean(ja.getJSONObject(i)))
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }
}
