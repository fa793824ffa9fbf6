package com.lorrarix.ui.layout

import com.lorrarix.ui.view.viewfactory.MsgViewBase
import com.lorrarix.ui.view.viewfactory.view.ICallListView
import com.lorrarix.ui.view.viewfactory.view.IChatFromSysView
import com.lorrarix.ui.view.viewfactory.view.IChatStockView
import com.lorrarix.ui.view.viewfactory.view.IChatToSysPartView
import com.lorrarix.ui.view.viewfactory.view.IChatToSysView
import com.lorrarix.ui.view.viewfactory.view.IChatWeatherView
import com.lorrarix.ui.view.viewfactory.view.IHelpListView
import com.lorrarix.ui.view.viewfactory.view.IMapPoiListView
import com.lorrarix.ui.view.viewfactory.view.IMusicListView
import com.lorrarix.ui.view.viewfactory.view.INavListView
import com.lorrarix.ui.view.viewfactory.view.IPoiListView
import com.lorrarix.ui.view.viewfactory.view.ISimpleListView

/**
 * The views of the voice window, handed in by the code that uses this library: setView(type, view)
 * with the data type code the view shows (1 chat from the system, 2 to the system, 3 partial text,
 * 4 weather, 5 POI list, 6 map POI list, 7 call list, 8 music list, 9 help list, 10 simple list,
 * 11 navigation list, 17 stock); null takes it away.
 */
object WinLayoutManager {
    private val views = HashMap<Int, MsgViewBase>()

    @JvmStatic
    fun setView(type: Int, view: MsgViewBase?) {
        if (view == null) views.remove(type) else views[type] = view
    }

    fun getChatFromSysView() = views[1] as IChatFromSysView?
    fun getChatToSysView() = views[2] as IChatToSysView?
    fun getChatToSysPartView() = views[3] as IChatToSysPartView?
    fun getChatWeatherView() = views[4] as IChatWeatherView?
    fun getPoiListView() = views[5] as IPoiListView?
    fun getMapPoiListView() = views[6] as IMapPoiListView?
    fun getCallListView() = views[7] as ICallListView?
    fun getMusicListView() = views[8] as IMusicListView?
    fun getHelpListView() = views[9] as IHelpListView?
    fun getSimpleListView() = views[10] as ISimpleListView?
    fun getNavListView() = views[11] as INavListView?
    fun getChatStockView() = views[17] as IChatStockView?
}
