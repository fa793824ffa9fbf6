/*
 * Reads key=value settings for one named file and answers lookups, with typed parsing and default
 * values. Each getter first calls ensureLoaded. It reads an injected stream or a packaged asset,
 * and if that fails it searches a list of directories for the file. Every source that loads merges
 * into one map. Loading runs under a lock on the class, and the default directory and storage
 * paths sit in the companion, so all instances share them. setStream, setContext and
 * addConfigPathList only have an effect while the stream or asset source has not yet loaded.
 */
package com.lorrarix.util

import app.assets.AssetsUtil

import android.content.Context
import android.os.Environment
import android.text.TextUtils

import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.util.Arrays

class FileConfig(fileName: String) {

    /**
     * This name is joined to each search directory and is also used as the asset path; for
     * example, fileName "a.cfg" under "/etc/" gives /etc/model/a.cfg.
     */
    var mFileName: String = "model/" + fileName

    //    已加载的配置
    private var configMap: HashMap<String, String>? = null

    //    是否从文件加载完成
    private var isFileLoaded = false

    //    是否从输入流或应用资源加载完成
    private var isRemoteLoaded = false

    //    读取资源时查找的包名
    private val packageNames = listOf("com.lorrarix.txz", "com.lorrarix.smartadapter",
            "com.lorrarix.aipal", "com.lorrarix.overseasdkdemo")

    //    配置文件路径
    private val pathList: MutableList<String> = ArrayList()

    private var mContext: Context? = null

    /**
     * The stream set by setStream; ensureLoaded uses it in place of a packaged asset.
     */
    private var stream: InputStream? = null

    fun setStream(stream: InputStream) {
        this.stream = stream
    }

    /**
     * Also sets the shared BASE_PATH_USER10, and gives ensureLoaded a context for the asset lookup
     * and for the default cfg directory.
     */
    fun setContext(context: Context) {
        BASE_PATH_USER10 = context.applicationInfo.dataDir + "/model/"
        this.mContext = context
    }

    fun getConfig(vararg configKeys: String): HashMap<String, String?>? {
        return getConfig(Arrays.asList(*configKeys))
    }

    /**
     * The stream or asset load is retried on each call until it succeeds; after that, no directory
     * search happens.
     */
    private fun ensureLoaded() {
        if (!isRemoteLoaded) {
            // The shared default directory, dataDir plus /cfg/, is filled only once, by the first
            // instance that has a context.
            if (TextUtils.isEmpty(CONFIG_PATH_DEFAULT) && mContext != null) {
                CONFIG_PATH_DEFAULT = mContext!!.applicationInfo.dataDir + "/cfg/"
            }
            // The flag is checked again inside the lock, so a thread that waited does not reload a
            // source that another thread already loaded.
            synchronized(FileConfig::class.java) {
                if (!isRemoteLoaded) {
                    // The injected stream is used first, else the asset from the listed packages;
                    // with neither, the search falls through to files.
                    val stream: InputStream? = stream ?: if (mContext != null) {
                        AssetsUtil.openFromPackages(mContext!!, mFileName, packageNames)
                    } else null
                    // Any non-null stream counts as loaded, even if reading failed or no line was
                    // valid.
                    isRemoteLoaded = loadConfigFromStream(stream)
                }
                if (!isFileLoaded && !isRemoteLoaded) {
                    // The built-in directories are appended after any paths from
                    // addConfigPathList, so those paths are searched first.
                    pathList.add(CONFIG_PATH_PRIOR)
                    pathList.add(CONFIG_PATH_USER9)
                    pathList.add("/oem/txz/")
                    pathList.add("/oem/app/")
                    pathList.add("/etc/")
                    pathList.add("/vendor/txz/")
                    pathList.add("/custom/etc/")
                    pathList.add("/system/app/")
                    pathList.add("/system/txz/")
                    pathList.add("/etc/txz/")
                    pathList.add(CONFIG_PATH_DEFAULT)
                    // The first directory that holds a regular file which loads wins; empty
                    // entries, such as an unset default directory, are skipped.
                    for (s in pathList) {
                        if (TextUtils.isEmpty(s)) continue
                        val file = File(s, mFileName)
                        if (file.exists() && !file.isDirectory) {
                            if (loadConfigFromFile(file)) {
                                isFileLoaded = true
                                break
                            }
                        }
                    }
                }
                LogUtil.d(TAG, "sIsLoadFile = $isFileLoaded, sIsLoadRemote = $isRemoteLoaded")
            }
        }
    }

    /**
     * Replaces the search list and forces a new directory search on the next lookup, unless the
     * stream or asset source has already loaded; values already in the map are kept.
     */
    fun addConfigPathList(pathList: List<String>) {
        LogUtil.d(TAG, "add config path:" + pathList.toTypedArray().contentToString())
        this.pathList.clear()
        this.pathList.addAll(pathList)

        isFileLoaded = false
    }

    fun getSingleConfig(config: String?): String? {
        ensureLoaded()
        // Returns null when nothing was loaded; otherwise returns the value, or null for a missing
        // key.
        return if (configMap == null || configMap!!.size == 0) {
            null
        } else configMap!![config]
    }

    /**
     * The value is converted by primitive class: "12" with Int::class.javaPrimitiveType gives 12,
     * while "abc" logs an error and returns defaultValue. An empty or missing value, or any other
     * class, also returns defaultValue.
     */
    fun <T> getSingleConfig(configKey: String?, configClass: Class<T>, defaultValue: T): T {
        val strValue = getSingleConfig(configKey)
        if (TextUtils.isEmpty(strValue)) return defaultValue

        try {
            when (configClass) {
                Double::class.javaPrimitiveType -> return strValue!!.toDouble() as T

                Int::class.javaPrimitiveType -> return strValue!!.toInt() as T

                Float::class.javaPrimitiveType -> return strValue!!.toFloat() as T

                // "true" in any case gives true; every other text gives false, not the default.
                Boolean::class.javaPrimitiveType -> {
                    return strValue!!.toBoolean() as T
                }

                String::class.java -> return strValue as T
            }

        } catch (e: Exception) {
            LogUtil.loge("read config error:" + strValue)
        }
        return defaultValue
    }

    /**
     * Blank or non-numeric text returns defaultValue; for example, "4x" with a default of 3 gives
     * 3.
     */
    fun getIntSingleConfig(config: String?, defaultValue: Int): Int {
        val str = getSingleConfig(config)
        if (!TextUtils.isEmpty(str)) {
            try {
                return str!!.toInt()
            } catch (e: NumberFormatException) {
                e.printStackTrace()
            }
        }
        return defaultValue
    }

    /**
     * Non-numeric text such as "1.5.2" prints the error and returns defaultValue.
     */
    fun getDoubleSingleConfig(config: String?, defaultValue: Double): Double {
        val str = getSingleConfig(config)
        if (!TextUtils.isEmpty(str)) {
            try {
                return str!!.toDouble()
            } catch (e: NumberFormatException) {
                e.printStackTrace()
            }
        }
        return defaultValue
    }

    /**
     * Any non-empty value other than "true" (case ignored) yields false rather than defaultValue.
     */
    fun getBooleanSingleConfig(config: String?, defaultValue: Boolean): Boolean {
        val str = getSingleConfig(config)
        if (!TextUtils.isEmpty(str)) {
            try {
                return java.lang.Boolean.parseBoolean(str)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return defaultValue
    }

    /**
     * Returns null for a null or empty key list and an empty map when nothing was loaded;
     * otherwise the map holds only keys that are non-blank and have non-empty values.
     */
    fun getConfig(configKeys: List<String>?): HashMap<String, String?>? {
        if (configKeys.isNullOrEmpty()) return null

        val config = HashMap<String, String?>()
        ensureLoaded()
        if (configMap == null || configMap!!.size == 0) return config

        for (key in configKeys) {
            if (TextUtils.isEmpty(key)) continue
            val value = configMap!![key]
            if (TextUtils.isEmpty(value)) continue
            config[key] = value
        }
        return config
    }

    /**
     * 从文件中读取配置，以"="为分割
     */
    private fun loadConfigFromFile(file: File): Boolean {
        LogUtil.d(TAG, "loadConfigFromFile:" + file.path)
        var ret = false
        try {
            // A missing or unopenable file returns false, so the search moves on to the next
            // directory.
            ret = loadConfigFromStream(FileInputStream(file))
        } catch (e: FileNotFoundException) {
            LogUtil.w(TAG, file.absolutePath + " not found")
        }
        return ret
    }

    /**
     * Merges lines into configMap, so a later source overwrites equal keys from an earlier one.
     */
    private fun loadConfigFromStream(input: InputStream?): Boolean {
        if (input == null) {
            return false
        }
        var stream: InputStreamReader? = null
        var br: BufferedReader? = null
        try {
            stream = InputStreamReader(input)
            br = BufferedReader(stream)
            var line: String? = null
            while (br.readLine().also { line = it } != null) {
                LogUtil.d(TAG, "readLine:$line")
                if (TextUtils.isEmpty(line)) continue
                // Exactly one '=' is required: "a=b=c" splits into three parts and "a=" leaves an
                // empty value, so both lines are rejected.
                val kv = line!!.split("=").toTypedArray()
                if (kv.size != 2 || TextUtils.isEmpty(kv[0]) || TextUtils.isEmpty(kv[1])) {
                    LogUtil.loge(TAG + "config format error:" + line)
                    continue
                }
                if (configMap == null) {
                    configMap = HashMap()
                }
                // Keys and values are trimmed, so " speed = 5 " stores key speed with value 5.
                configMap!![kv[0].trim { it <= ' ' }] = kv[1].trim { it <= ' ' }
            }
        } catch (e: IOException) {
            LogUtil.loge(TAG, e)
        } finally {
            try {
                stream?.close()
                br?.close()
            } catch (e: IOException) {
                LogUtil.loge(TAG, e)
            }
        }
        return true
    }

    /**
     * 配置路径
     */
    companion object {
        private val TAG = FileConfig::class.simpleName

        //    私有配置目录
        private val CONFIG_PATH_PRIOR = Environment.getExternalStorageDirectory().toString() + "/txz/"

        //    海外配置
        private val CONFIG_PATH_USER9 = CONFIG_PATH_PRIOR + "oversea/"

        //    默认配置目录
        private var CONFIG_PATH_DEFAULT = ""

        private var BASE_PATH_USER10 = ""
    }
}
