/*
 * Keeps window UI settings for a remote service and pushes each change through TaskDispatcher to
 * "com.lorrarix.txz", under the event names in the companion. Paging counts and select delays are
 * dispatched with a JSON body, while the keyword-tips and guide flags are sent as text bytes. The
 * guide flag, counts and delays are cached in this singleton so onReconnect can resend them. Once
 * an animation listener is set, a command processor registered with TXZService serves it.
 */
package com.lorrarix.sdk

import app.assets.BooleanBytesEncoder
import app.assets.TaskDispatcher
import com.lorrarix.sdk.service.TXZService
import com.lorrarix.util.JSONBuilder

class TxzUiConfigManager private constructor() {

    companion object {
        private val instance = TxzUiConfigManager()
        @JvmStatic
        fun getInstance() = instance

        const val SET_PAGE_COUNT = "txz.win.ui.event.setDisplayCount2"
        const val SET_PAGE_DELAY = "txz.win.ui.event.setDisplayDelay"
        const val SET_WAKE_UP_KEYWORD_TIPS_VISIBILITY = "txz.win.setWakeupKeywordTipsVisibility"
        const val SET_GUIDE_ENABLE = "txz.win.enableGuideView"
    }

    abstract class ShowAni {
        open val interval: Long?
            get() = 0
    }

    /**
     * Read by the command processor when "playShowAni" arrives, and set through
     * setFloatViewAniListener.
     */
    var showAni: ShowAni? = null

    /**
     * Stays null until enableGuideView is first called, which tells onReconnect there is nothing
     * to resend.
     */
    private var guideViewEnabled: Boolean? = null
    /**
     * Per-page values kept for replay; a null key holds the value last sent with an empty page
     * name.
     */
    private val pagingBenchmarkCounts = HashMap<PageType?, Int>()
    private val selectDelays = HashMap<PageType?, Int>()

    private var commandProcessor: TXZService.CommandProcessor = object : TXZService.CommandProcessor {
        // Answers only "playShowAni", returning the listener's interval as text (0 unless
        // overridden) encoded by BooleanBytesEncoder; any other command gets null, and showAni
        // must already be set.
        override fun process(serviceData: String?, command: String, data: ByteArray?): ByteArray? {
            var ret: ByteArray? = null
            if (command == "playShowAni") {

                ret = BooleanBytesEncoder.encode(showAni!!.interval.toString())

            }
            return ret
        }
    }

    var showAniProcessor: TXZService.CommandProcessor
        get() = commandProcessor
        set(value) {
            commandProcessor = value
        }

    /**
     * Resends the guide flag, then the counts, then the delays; each setter re-stores its value as
     * it sends.
     */
    fun onReconnect() {
        if (guideViewEnabled != null) {
            enableGuideView(guideViewEnabled!!)
        }
        if (pagingBenchmarkCounts.isNotEmpty()) {
            // A copy is replayed: re-sending the null page clears the map.
            val iterator: MutableIterator<Map.Entry<PageType?, Int>> = HashMap(pagingBenchmarkCounts).entries.iterator()
            while (iterator.hasNext()) {
                val entry = iterator.next()
                setPagingBenchmarkCount(entry.key, entry.value)
            }
        }
        if (selectDelays.isNotEmpty()) {
            val iterator = HashMap(selectDelays).entries.iterator()
            while (iterator.hasNext()) {
                val entry = iterator.next()
                setSelectDelay(entry.key, entry.value)
            }
        }
    }

    enum class PageType {
        PAGE_TYPE_POI_LIST, PAGE_TYPE_CALL_LIST, PAGE_TYPE_MUSIC_LIST, PAGE_TYPE_DEFAULT_LIST, PAGE_TYPE_GUIDE_LIST
    }

    fun setPagingBenchmarkCount(page: PageType?, count: Int) {
        // A null page wipes every stored page value first, so setting POI to 5 and then null to 3
        // leaves only {null=3}.
        if (page == null) {
            pagingBenchmarkCounts.clear()
        }
        pagingBenchmarkCounts[page] = count
        TaskDispatcher.getInstance().dispatch("com.lorrarix.txz", SET_PAGE_COUNT, JSONBuilder().put("page", page?.name ?: "").put("count", count).toBytes(), null)
    }

    fun setSelectDelay(page: PageType?, delay: Int) {
        // Same clearing rule as the paging counts.
        if (page == null) {
            selectDelays.clear()
        }
        selectDelays[page] = delay
        TaskDispatcher.getInstance().dispatch("com.lorrarix.txz", SET_PAGE_DELAY, JSONBuilder().put("page", page?.name ?: "").put("delay", delay).toBytes(), null)
    }

    /**
     * 唤醒关键词显示状态配置方法，用于设置asr引入方是否显示唤醒关键词提示区域
     */
    fun setWakeupKeywordTipsVisibility(visibility: Int) {
        // Not cached, so onReconnect does not resend it.
        TaskDispatcher.getInstance().send("com.lorrarix.txz", SET_WAKE_UP_KEYWORD_TIPS_VISIBILITY, visibility.toString().toByteArray())
    }

    fun enableGuideView(enable: Boolean) {
        guideViewEnabled = enable
        TaskDispatcher.getInstance().send("com.lorrarix.txz", SET_GUIDE_ENABLE, ("" + enable.toString()).toByteArray())
    }

    fun setFloatViewAniListener(listener: ShowAni) {
        showAni = listener
        // Registers the current commandProcessor under "txz.ani."; a processor assigned later
        // needs another call here.
        TXZService.setCommandProcessor("txz.ani.", commandProcessor)
    }
}
