package com.lorrarix.ui.view.viewfactory.data.view

import com.lorrarix.txz.ui.bean.stock.StockData
import com.lorrarix.ui.view.viewfactory.data.ViewData
import com.lorrarix.util.GsonUtil

class ChatStockViewData : ViewData(17) {
    var stockData: StockData? = null

    /** Parses the stock JSON; null when it is absent or not a stock. */
    fun setStockData(json: String?) {
        stockData = GsonUtil.fromJson(json, StockData::class.java)
    }
}
