/*
 * Shared string keys, action names and type tags, kept in a companion object so callers can write
 * ViewConstants.NAME without an instance. They fall into groups by action: messages, state
 * updates, volume, progress, config and chat item types.
 */
package com.lorrarix.ui

interface ViewConstants {
    companion object {
        const val KEY_ACTION = "action"

        const val ACTION_ADD_MSG = "addMsg"
        const val ACTION_SEND_INFO = "sendInformation"
        const val ACTION_KEY_EVENT = "onKeyEvent"
        const val KEY_SECTION = "selection"
        const val KEY_NEXT = "next"

        const val KEY_UPDATE = "update"
        const val ACTION_UPDATE_STATE = "updateState"
        const val KEY_TYPE = "type"

        const val ACTION_UPDATE_VOLUME = "updateVolume"
        const val KEY_VALUE = "value"

        const val ACTION_UPDATE_ITEM_SELECT = "updateItemSelect"

        const val STATE_TYPE_WHEEL_CONTROL = "wheelControl"

        const val KEY_KEYEVENT = "keyEvent"

        const val ACTION_UPDATE_PROGRESS = "updateProgress"

        const val ACTION_SET_CONFIG = "setConfig"
        /**
         * Holds the same string as KEY_TYPE, so both address one entry in any map that uses them.
         */
        const val KEY_CONFIG_TYPE = "type"
        const val TYPE_SETTING_DIRECTION = "direction"
        const val TYPE_SETTING_ABILITY = "ability"
        const val TYPE_FULL_LIST = "list"
        const val STATE_TYPE_RECORD = "record"
        /**
         * Same string as TYPE_ADD_DATA, so the two cannot be told apart by value.
         */
        const val KEY_CONFIG_VALUE = "data"

        const val ACTION_SNAP_PAGE = "snapPage"

        /**
         * This is the only integer constant here, so it must be compared with an int, not a
         * string.
         */
        const val MSG_DATA_TYPE_HELP = 0x06

        const val TYPE_CHAT_WEATHER = "weather"
        const val TYPE_CHAT_FROM_SYS = "fromSys"
        const val TYPE_CHAT_TO_SYS = "toSys"
        const val TYPE_CHAT_TO_SYS_PART = "toSysPart"
        const val TYPE_CHAT_TIP = "tip"
        const val TYPE_CHAT_STOCK = "stock"
        const val TYPE_ADD_DATA = "data"
    }
}
