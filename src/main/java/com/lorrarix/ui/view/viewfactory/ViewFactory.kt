/*
 * Turns a JSON message string into a view. parseData reads the "type" field and builds the
 * matching ViewData subclass. generateView then dispatches on that ViewData's numeric type to a
 * WinLayoutManager getter and returns the ViewAdapter from that view's getView. createView chains
 * the two and yields null when either step yields null. isSameView lets a caller decide whether an
 * existing MsgViewBase can take new data, matching by viewType or, when that is 0, by the
 * interface the view implements.
 */
package com.lorrarix.ui.view.viewfactory

import android.view.View

import com.lorrarix.ui.ViewConstants
import com.lorrarix.ui.layout.WinLayoutManager
import com.lorrarix.ui.view.viewfactory.data.ViewData
import com.lorrarix.ui.view.viewfactory.data.view.CallListViewData
import com.lorrarix.ui.view.viewfactory.data.view.ChatFromSysViewData
import com.lorrarix.ui.view.viewfactory.data.view.ChatStockViewData
import com.lorrarix.ui.view.viewfactory.data.view.ChatToSysPartViewData
import com.lorrarix.ui.view.viewfactory.data.view.ChatToSysViewData
import com.lorrarix.ui.view.viewfactory.data.view.ChatWeatherViewData
import com.lorrarix.ui.view.viewfactory.data.view.HelpListViewData
import com.lorrarix.ui.view.viewfactory.data.view.ListViewData
import com.lorrarix.ui.view.viewfactory.data.view.MapPoiListViewData
import com.lorrarix.ui.view.viewfactory.data.view.MusicListViewData
import com.lorrarix.ui.view.viewfactory.data.view.NavListViewData
import com.lorrarix.ui.view.viewfactory.data.view.PoiListViewData
import com.lorrarix.ui.view.viewfactory.data.view.SimpleListViewData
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
import com.lorrarix.util.JSONBuilder
import com.lorrarix.util.LogUtil

import kotlin.jvm.JvmStatic

object ViewFactory {
        /**
         * Returns null when parseData recognises nothing or when generateView finds no view for
         * the resulting type; otherwise it returns the adapter from that view's getView.
         */
        @JvmStatic
        fun createView(data:String): ViewFactory.ViewAdapter?{
            val parseData = parseData(data)
            if(parseData!=null){
                return generateView(parseData)
            }
            return null
        }

        /**
         * 解析数据
         */
        @JvmStatic
        fun parseData(data:String):ViewData?{
            // Logs the raw payload before any parsing, so unrecognised messages are logged too.
            LogUtil.d("ViewFactory","parseData, data=$data")
            // Stays null unless a branch below builds data, so an unknown type, an unknown list
            // type or an unhandled dataType all return null.
            var viewData:ViewData? = null
            val jBuilder = JSONBuilder(data)
            // The three chat branches copy the "msg" string into textContent, while weather and
            // stock pass the raw "data" string to their own setters.
            when(jBuilder.getVal("type", String::class.java)){
                ViewConstants.TYPE_CHAT_FROM_SYS -> {
                    viewData = ChatFromSysViewData().apply { textContent = jBuilder.getVal("msg", String::class.java) }
                }
                ViewConstants.TYPE_CHAT_TO_SYS -> {
                    viewData = ChatToSysViewData().apply { textContent = jBuilder.getVal("msg", String::class.java) }
                }
                ViewConstants.TYPE_CHAT_TO_SYS_PART -> {
                    viewData = ChatToSysPartViewData().apply { textContent = jBuilder.getVal("msg", String::class.java) }
                }
                ViewConstants.TYPE_CHAT_WEATHER -> {
                    viewData = ChatWeatherViewData().apply { setWeather(jBuilder.getVal("data", String::class.java)) }
                }
                ViewConstants.TYPE_CHAT_STOCK -> {
                    viewData = ChatStockViewData().apply { setStockData(jBuilder.getVal("data", String::class.java)) }
                }
                "list" -> {
                    // For lists, "data" is itself a JSON string; it is parsed again, and its own
                    // integer "type" picks the list class.
                    val ls = jBuilder.getVal("data", String::class.java)
                    val b = JSONBuilder(ls)
                    var listViewData: ListViewData? = null
                    when(b.getVal("type", Int::class.java)){
                        8 ->{
                            // When getVal yields true for listmodel, a type 8 list becomes
                            // PoiListViewData; otherwise it becomes MapPoiListViewData.
                            listViewData = if(b.getVal("listmodel", Boolean::class.java, true))
                                PoiListViewData()
                            else MapPoiListViewData()
                        }
                        7 ->{
                            listViewData = NavListViewData()
                        }
                        6 ->{
                            listViewData = CallListViewData()
                        }
                        5 ->{
                            listViewData = MusicListViewData()
                        }
                        4 ->{
                            listViewData = SimpleListViewData()
                        }
                    }
                    // Inner types other than 4 to 8 leave listViewData null, so nothing is parsed
                    // and the method returns null.
                    if(listViewData!=null){
                        viewData = listViewData
                        // The list class parses the inner JSON string, whereas the help branch
                        // below parses from the outer builder.
                        listViewData.parseData(ls)
                    }
                }
                ViewConstants.TYPE_ADD_DATA ->{
                    val dataType = jBuilder.getVal("dataType", Int::class.java, 0)
                    if(null!=dataType){
                        // Only MSG_DATA_TYPE_HELP is handled; any other dataType leaves viewData
                        // null.
                        when(dataType){
                            ViewConstants.MSG_DATA_TYPE_HELP ->{
                                val helpListViewData = HelpListViewData()
                                viewData = helpListViewData
                                helpListViewData.parseData(jBuilder)
                            }
                        }
                    }
                }
            }
            return viewData
        }

        /**
         * 判断之前创建的view和传入需要显示的数据是否是同个type的view
         * @param data 需要显示的界面数据
         * @param viewBase 之前已经存在的界面元素
         * @return true表示两个界面元素类型相同
         */
        @JvmStatic
        fun isSameView(data: ViewData, viewBase: MsgViewBase):Boolean{
            // Example: data.type 2 with viewType 2 gives true. With viewType 0 it is true only if
            // viewBase implements IChatToSysView. With viewType 3 it is false, and no interface is
            // checked.
            var isSameView = false
            if(data.type == viewBase.viewType){
                isSameView = true
            }else{
                // A viewType of 0 means the view carries no code. In that case the view's
                // interface is checked against data.type.
                if(viewBase.viewType == 0){
                    // These codes are compared with data.type, which is a separate number from the
                    // inner list type read in parseData. For example, inner list type 5 builds
                    // MusicListViewData, while code 5 here checks IPoiListView.
                    isSameView = when(data.type){
                        1->{
                            viewBase is IChatFromSysView
                        }
                        2->{
                            viewBase is IChatToSysView
                        }
                        3->{
                            viewBase is IChatToSysPartView
                        }
                        4->{
                            viewBase is IChatWeatherView
                        }
                        5->{
                            viewBase is IPoiListView
                        }
                        6->{
                            viewBase is IMapPoiListView
                        }
                        7->{
                            viewBase is ICallListView
                        }
                        8->{
                            viewBase is IMusicListView
                        }
                        9->{
                            viewBase is IHelpListView
                        }
                        10->{
                            viewBase is ISimpleListView
                        }
                        11->{
                            viewBase is INavListView
                        }
                        17->{
                            viewBase is IChatStockView
                        }
                        else->{
                            // Codes outside the listed ones never match a view whose viewType is
                            // 0.
                            false
                        }
                    }
                }
            }
            // A non-zero viewType that differs from data.type always ends here as false.
            return isSameView
        }

        /**
         * Each numeric type selects one WinLayoutManager getter, and these codes line up with the
         * interface checks in isSameView: for example, 8 goes to getMusicListView and pairs with
         * IMusicListView. The safe call returns null when the getter returns null, and any code
         * outside 1 to 11 and 17 also returns null.
         */
        @JvmStatic
        fun generateView(viewData:ViewData):ViewAdapter?{
            when(viewData.type){
                1->{
                    return WinLayoutManager.getChatFromSysView()?.getView(viewData)
                }
                2->{
                    return WinLayoutManager.getChatToSysView()?.getView(viewData)
                }
                3->{
                    return WinLayoutManager.getChatToSysPartView()?.getView(viewData)
                }
                4->{
                    return WinLayoutManager.getChatWeatherView()?.getView(viewData)
                }
                5->{
                    return WinLayoutManager.getPoiListView()?.getView(viewData)
                }
                6->{
                    return WinLayoutManager.getMapPoiListView()?.getView(viewData)
                }
                7->{
                    return WinLayoutManager.getCallListView()?.getView(viewData)
                }
                8->{
                    return WinLayoutManager.getMusicListView()?.getView(viewData)
                }
                9->{
                    return WinLayoutManager.getHelpListView()?.getView(viewData)
                }
                10->{
                    return WinLayoutManager.getSimpleListView()?.getView(viewData)
                }
                11->{
                    return WinLayoutManager.getNavListView()?.getView(viewData)
                }
                17->{
                    return WinLayoutManager.getChatStockView()?.getView(viewData)
                }
                else->{
                    return null
                }
            }
        }

    /**
     * Result of a view's getView, handed back by createView and generateView. MsgDialogBase.show
     * reads only its view field and needs it to be non-null.
     */
    class ViewAdapter{
        var view: View? = null
        var flags: Int? = null
        var type:Int = 0
        var obj:Any? = null
        var isListView:Boolean = false
        var isFullContent:Boolean?=null
    }

}
