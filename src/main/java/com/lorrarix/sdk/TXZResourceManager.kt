/*
 * Pushes voice resource updates and wakeup command filters to the "com.lorrarix.txz" target
 * through TaskDispatcher, with each payload encoded as JSON text in UTF-8 bytes. Each non-null
 * resource update is queued, and the latest filter lists are cached. onReconnectTXZ resends all of
 * them: resources first, in the order they were added, then the word filter, then the id filter.
 */
package com.lorrarix.sdk

import app.assets.TaskDispatcher
import com.lorrarix.sdk.bean.UpdateResourceParam
import org.json.JSONArray
import org.json.JSONObject

/**
 * 资源管理类，主要包含资源的设置，替换
 */
object TXZResourceManager {
    /**
     * Entries are only appended and never removed, so every update, including repeated ones, is
     * replayed on reconnect.
     */
    private val pendingResourceParams = ArrayList<UpdateResourceParam>()
    private var jinShouZhiWordList: List<String>? = null
    private var jinShouZhiIdList: List<String>? = null

    /**
     * TXZ唤醒中需要连接时，重新设置语音资源
     */
    @Synchronized
    fun onReconnectTXZ() {
        if (pendingResourceParams.isNotEmpty()) {
            for (updateResourceParam in pendingResourceParams) {
                sendResourceUpdate(updateResourceParam)
            }
        }
        jinShouZhiWordList?.let { filterJinShouZhiWakeupCommand(it) }
        jinShouZhiIdList?.let { filterJinShouZhiWakeupCommandById(it) }
    }

    /**
     * 更新资源。
     *
     * 以 {"language": ..., "resource": ...} 格式的 json 发送。
     *
     * @param updateResourceParam {@link UpdateResourceParam}
     *
     */
    @Synchronized
    fun replaceStringResource(updateResourceParam: UpdateResourceParam?) {
        // A null parameter is not queued, but it is still sent below with a null payload.
        updateResourceParam?.let {
            pendingResourceParams.add(it)
        }
        sendResourceUpdate(updateResourceParam)
    }

    /**
     * Uses the same object monitor as its callers. The lock is reentrant, so calls from
     * replaceStringResource and onReconnectTXZ do not block.
     */
    @Synchronized
    private fun sendResourceUpdate(updateResourceParam: UpdateResourceParam?) {
        val bytes = updateResourceParam?.let {
            val resourceJsonObject = JSONObject()
            resourceJsonObject.put("language", it.language)
            resourceJsonObject.put("resource", it.jsonObject)
            resourceJsonObject.toString().toByteArray()
        }
        TaskDispatcher.getInstance().sendCommand(
            "com.lorrarix.txz",
            "txz.resource.updateResource", bytes
        )
    }

    /**
     * 按唤醒词过滤金手指唤醒指令
     *
     * @param wordList 唤醒词列表
     *
     */
    fun filterJinShouZhiWakeupCommand(wordList: List<String>?) {
        // The list is stored before the null check, so passing null clears the cached list and
        // stops it being resent on reconnect.
        this.jinShouZhiWordList = wordList
        wordList ?: return
        val jsonArray = JSONArray()
        // A list ["a", "b"] becomes the JSON text ["a","b"], which is sent as its UTF-8 bytes.
        for (word in wordList) {
            jsonArray.put(word)
        }
        TaskDispatcher.getInstance().sendCommand(
            "com.lorrarix.txz",
            "txz.resource.filterJinShouZhiWakeupCommand", jsonArray.toString().toByteArray()
        )
    }

    /**
     * 按 id 过滤金手指唤醒指令
     *
     * @param idList 指令 id 列表
     */
    fun filterJinShouZhiWakeupCommandById(idList: List<String>?) {
        this.jinShouZhiIdList = idList
        idList ?: return
        val jsonArray = JSONArray()
        for (word in idList) {
            jsonArray.put(word)
        }
        TaskDispatcher.getInstance().sendCommand(
            "com.lorrarix.txz",
            "txz.resource.filterJinShouZhiWakeupCommandById",
            jsonArray.toString().toByteArray()
        )
    }
}
