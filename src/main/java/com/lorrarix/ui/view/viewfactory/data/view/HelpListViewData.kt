/*
 * Rebuilds the help list from a JSON builder, with one bean per entry of its array.
 */
package com.lorrarix.ui.view.viewfactory.data.view

import com.lorrarix.ui.view.bean.HelpTipBean
import com.lorrarix.ui.view.viewfactory.data.ViewData
import com.lorrarix.util.JSONBuilder
import org.json.JSONArray
import org.json.JSONException

/**
 * The help list: the "data" array of help tips, each read by HelpTipBean.
 */
class HelpListViewData : ViewData(9) {
    val data = ArrayList<HelpTipBean>()

    fun parseData(json: JSONBuilder) {
        // Clearing comes first, so when getVal gives no array the list ends up empty rather than
        // stale.
        data.clear()
        val ja = json.getVal("data", JSONArray::class.java) ?: return
        for (i in 0 until ja.length()) {
            try {
                val bean = HelpTipBean()
                bean.parseData(ja.getJSONObject(i))
                data.add(bean)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }
}
