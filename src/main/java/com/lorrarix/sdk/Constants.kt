/*
 * Collects shared SDK constants in the companion object of an interface, so they are read as
 * Constants.NAME without an instance. It groups negative error codes from -1024 to -1026, string
 * keys, event callback ids, type values, a version number and an action string.
 */
package com.lorrarix.sdk

interface Constants {
    companion object {
        /**
         * 错误码
         */
        /*
     * 识别引擎初始化失败
     */
        const val CODE_LANGUAGE_MODEL_NO_MATCH = -1024

        /**
         * 本地识别引擎已失效
         */
        const val CODE_LANGUAGE_DISABLE = -1025

        /**
         * txzConfig 校验失败
         */
        const val CODE_CHECK_CONFIG_FAILED = -1026

        /**
         * key
         */
        const val KEY_ERROR_CODE = "errorCode"
        const val KEY_TYPE = "type"

        /**
         * event
         */
        const val EVENT_CALLBACK_ON_LANGUAGE_CHANGE = 201
        /**
         * Event callback ids run consecutively from 201 through 218 with no gaps, so a new event
         * would take the next free number, 219.
         */
        const val EVENT_CALLBACK_BUILD_INFO = 202
        const val EVENT_CALLBACK_AVAILABLE_WAKEUP_ENGINE = 203
        const val EVENT_CALLBACK_CURRENT_WAKEUP_ENGINE = 204
        const val EVENT_CALLBACK_DEFAULT_WAKEUP_WORD_MAP = 205
        const val EVENT_CALLBACK_ENGINE_TYPE = 206
        const val EVENT_CALLBACK_GUIDE_TIPS = 207
        const val EVENT_CALLBACK_ALL_WAKEUP_TIPS = 208
        const val EVENT_CALLBACK_OFFLINE_TIPS = 209
        const val EVENT_CALLBACK_ONLINE_TIPS = 210
        const val EVENT_CALLBACK_SDKFLOATVIEW_CONFIG = 211
        const val EVENT_CALLBACK_VOICE_EDITION = 212
        const val EVENT_CALLBACK_MODEL_LIST = 213

        /**
         * TXZ 激活浮层显示开关配置
         */
        const val EVENT_CALLBACK_HELP_FLOAT_VIEW_ENABLE = 214
        const val EVENT_CALLBACK_ACTIVATE_SUCCESS = 215
        const val EVENT_CALLBACK_MAIN_WAKEUP_WORDS = 216

        /**
         * 获取 txz 唤醒后的指令
         */
        const val EVENT_CALLBACK_WAKEUP_INCOMING_CMD = 217
        const val EVENT_CALLBACK_SDK_FLOAT_VIEW_SHOW = 218

        /**
         * 类型
         */
        const val TYPE_ACTIVATION = 0
        /**
         * Type values are not contiguous: TYPE_ACTIVATION is 0 and TYPE_LOGIN is 1, but TYPE_OTHER
         * jumps to 100.
         */
        const val TYPE_LOGIN = 1
        const val TYPE_OTHER = 100
        const val VERSION = 1
        const val ACTION_INIT_RESPONSE = "init_response"
    }
}
