/*
 * Reads configuration values from one shared FileConfig built from the app asset
 * model/<packageName>.cfg. initialize builds that instance once under the object's lock. Every
 * other entry point first checks whether it exists and, if not, builds it with the Context from
 * AppLogicUtil.get(); when that Context is null it returns null, or just returns. The typed
 * getters all go through getSingleConfig(String) and fall back to the caller's default on an empty
 * value or a parse error.
 */
package com.lorrarix.util

import android.content.Context
import android.text.TextUtils

import java.io.IOException

/**
 * 文件配置工具类
 */
object FileConfigUtil {
    /**
     * Stays null until initialize runs and is never cleared afterwards, so later initialize calls
     * return at once.
     */
    private var fileConfig: FileConfig? = null

    /**
     * 初始化文件读取配置
     */
    fun initialize(context: Context) {
        if (fileConfig != null) {
            return
        }
        // The second null check inside the lock means two threads that both passed the first check
        // still build only one FileConfig.
        synchronized(this) {
            if (fileConfig == null) {
                // For package com.example.app this gives com.example.app.cfg, opened below as
                // model/com.example.app.cfg.
                val fileName = context.packageName + ".cfg"
                fileConfig = FileConfig(fileName)
                fileConfig!!.setContext(context)
                try {
                    val res = context.resources
                    val stream = res.assets.open("model/$fileName")
                    fileConfig!!.setStream(stream)
                } catch (e: IOException) {
                    // If the asset cannot be opened, the FileConfig created above is kept without
                    // a stream, so later calls find fileConfig set and do not try to load it
                    // again.
                    e.printStackTrace()
                }
            }
        }
    }

    fun getConfig(vararg configKeys: String): HashMap<String, String?>? {
        if (fileConfig == null) {
            synchronized(this) {
                if (fileConfig == null) {
                    if (AppLogicUtil.get() == null) {
                        return null
                    }
                    // initialize takes the same monitor again, which does not deadlock because
                    // Kotlin's synchronized is reentrant.
                    initialize(AppLogicUtil.get()) }
            }
        }
        return fileConfig!!.getConfig(*configKeys)
    }

    fun getConfig(configKeys: List<String>?): HashMap<String, String?>? {
        if (fileConfig == null) {
            synchronized(this) {
                if (fileConfig == null) {
                    if (AppLogicUtil.get() == null) {
                        return null
                    }
                    initialize(AppLogicUtil.get()) }
            }
        }
        return fileConfig!!.getConfig(configKeys)
    }

    fun addConfigPathList(pathList: List<String>?) {
        if (fileConfig == null) {
            synchronized(this) {
                if (fileConfig == null) {
                    if (AppLogicUtil.get() == null) {
                        return
                    }
                    initialize(AppLogicUtil.get()) }
            }
        }
        // The null check comes after initialization, so a null list still causes the config to be
        // built before the list is logged and ignored.
        if (pathList == null) {
            LogUtil.logw("try add null config path list.")
            return
        }
        fileConfig!!.addConfigPathList(pathList)
    }

    fun getSingleConfig(config: String): String? {
        if (fileConfig == null) {
            synchronized(this) {
                if (fileConfig == null) {
                    if (AppLogicUtil.get() == null) {
                        return null
                    }
                    initialize(AppLogicUtil.get()) }
            }
        }
        return fileConfig!!.getSingleConfig(config)
    }

    fun <T> getSingleConfig(configKey: String, configClass: Class<T>, defaultValue: T): T{
        val value = getSingleConfig(configKey)
        if (TextUtils.isEmpty(value)){
            return defaultValue
        }
        try {
            when {
                // Only primitive class objects such as Int::class.javaPrimitiveType match, so a
                // boxed class like java.lang.Integer matches no branch and defaultValue is
                // returned. For example, "42" with Int gives 42, while "4.2" with Int throws, is
                // logged and yields defaultValue.
                configClass == Double::class.javaPrimitiveType -> return value!!.toDouble() as T
                configClass == Int::class.javaPrimitiveType -> return value!!.toInt() as T
                configClass == Float::class.javaPrimitiveType -> return value!!.toFloat() as T
                // toBoolean never throws: "TRUE" gives true, and any other text, such as "1",
                // gives false rather than defaultValue.
                configClass == Boolean::class.javaPrimitiveType -> return value!!.toBoolean() as T
                configClass == String::class.java -> return value as T
            }
        }catch (e: Exception){
            LogUtil.loge("read config error:$value")
        }
        return defaultValue
    }

    fun getIntSingleConfig(config: String, defaultValue: Int): Int {
        val result = getSingleConfig(config)
        if (!TextUtils.isEmpty(result)) {
            try {
                return Integer.parseInt(result!!)
            } catch (e: NumberFormatException) {
                e.printStackTrace()
            }

        }
        return defaultValue
    }

    fun getDoubleSingleConfig(config: String, defaultValue: Double): Double {
        val result = getSingleConfig(config)
        if (!TextUtils.isEmpty(result)) {
            try {
                return java.lang.Double.parseDouble(result!!)
            } catch (e: NumberFormatException) {
                e.printStackTrace()
            }

        }
        return defaultValue
    }

    fun getBooleanSingleConfig(config: String, defaultValue: Boolean): Boolean {
        val result = getSingleConfig(config)
        if (!TextUtils.isEmpty(result)) {
            try {
                // parseBoolean does not throw, so a non-empty value other than a case-insensitive
                // "true" returns false, not defaultValue.
                return java.lang.Boolean.parseBoolean(result)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
        return defaultValue
    }
}
