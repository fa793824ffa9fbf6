/*
 * Reads and writes Android SharedPreferences in private mode, mostly in one fixed file named
 * txz_wakeup_config, plus two methods that take a file name. Each call fetches the
 * SharedPreferences from the Context. Each write goes through edit() and then commit(), which
 * writes to disk synchronously on the calling thread and returns whether it succeeded. The
 * constants at the end are key strings for these files, and each KEY_ value equals its constant's
 * name.
 */
package com.lorrarix.util

import android.content.Context

object SharedPreferenceUtil {

    @JvmStatic
    fun containsKey(context: Context, key: String?): Boolean {
        // Reports presence whatever the stored type is, so it can tell a missing key apart from a
        // stored value that happens to equal a getter's default.
        return context.getSharedPreferences("txz_wakeup_config", Context.MODE_PRIVATE).contains(key)
    }

    @JvmStatic
    fun putString(context: Context, key: String?, value: String?): Boolean {
        // Each put builds and commits its own editor, so writing several keys costs one disk write
        // per call. The returned Boolean is false when the commit failed.
        return context.getSharedPreferences("txz_wakeup_config", Context.MODE_PRIVATE).edit().putString(key, value).commit()
    }

    @JvmStatic
    fun getString(context: Context, key: String?, defValue: String?): String? {
        // defValue is returned only when the key is absent. A key stored with another type, say by
        // putInt, makes this getter throw ClassCastException, so each key must be written and read
        // with the same type.
        return context.getSharedPreferences("txz_wakeup_config", Context.MODE_PRIVATE).getString(key, defValue)
    }

    @JvmStatic
    fun putBoolean(context: Context, key: String?, value: Boolean): Boolean {
        return context.getSharedPreferences("txz_wakeup_config", Context.MODE_PRIVATE).edit().putBoolean(key, value).commit()
    }

    @JvmStatic
    fun getBoolean(context: Context, key: String?, defValue: Boolean): Boolean {
        return context.getSharedPreferences("txz_wakeup_config", Context.MODE_PRIVATE).getBoolean(key, defValue)
    }

    @JvmStatic
    fun putInt(context: Context, key: String?, value: Int): Boolean {
        return context.getSharedPreferences("txz_wakeup_config", Context.MODE_PRIVATE).edit().putInt(key, value).commit()
    }

    @JvmStatic
    fun getInt(context: Context, key: String?, defValue: Int): Int {
        return context.getSharedPreferences("txz_wakeup_config", Context.MODE_PRIVATE).getInt(key, defValue)
    }

    @JvmStatic
    fun putLong(context: Context, key: String?, value: Long): Boolean {
        return context.getSharedPreferences("txz_wakeup_config", Context.MODE_PRIVATE).edit().putLong(key, value).commit()
    }

    //区别业务，增加文件sp读写
    @JvmStatic
    fun putString(context: Context, spName:String?, key: String?, value: String?): Boolean {
        // Works like the three-argument putString but on the file named by spName. Unless spName
        // is txz_wakeup_config, values written here are not seen by the default-file getters.
        return context.getSharedPreferences(spName, Context.MODE_PRIVATE).edit().putString(key, value).commit()
    }

    @JvmStatic
    fun getLong(context: Context, key: String?, defValue: Long): Long {
        // A key written with putInt cannot be read here: the stored Integer is not widened to
        // Long, and the call throws ClassCastException.
        return context.getSharedPreferences("txz_wakeup_config", Context.MODE_PRIVATE).getLong(key, defValue)
    }

    @JvmStatic
    fun putFloat(context: Context, key: String?, value: Float): Boolean {
        return context.getSharedPreferences("txz_wakeup_config", Context.MODE_PRIVATE).edit().putFloat(key, value).commit()
    }

    @JvmStatic
    fun getFloat(context: Context, key: String?, defValue: Float): Float {
        return context.getSharedPreferences("txz_wakeup_config", Context.MODE_PRIVATE).getFloat(key, defValue)
    }

    @JvmStatic
    fun getAll(context: Context, spName: String?): MutableMap<String, *> {
        val sharedPreferences=context.getSharedPreferences(spName, Context.MODE_PRIVATE)
        // Returns every entry of the named file, with each value keeping the type it was written
        // with (String, Boolean, Int, Long or Float). It is the only method here that reads a file
        // other than the default one.
        return sharedPreferences.all
    }

    /**
     * The only constant without the KEY_ prefix; its value fits the spName parameter of putString
     * and getAll, which address a separate file.
     */
    const val FILE_NAME_PUSH = "file_name_push"

    /**
     * 帮助界面是否显示取消弹框
     */
    const val KEY_HELP_IS_SHOW_CANCEL_DIALOG = "KEY_HELP_IS_SHOW_CANCEL_DIALOG"
    /**
     * 语言上一次使用的语言
     */
    const val KEY_LANG_LAST_USE_LANG = "KEY_LANG_LAST_USE_LANG"
    /**
     * 配置界面语言
     */
    const val KEY_CONFIG_LANG = "KEY_CONFIG_LANG"//操作系统设置的语言
    const val KEY_CONFIG_LANG_MODEL = "KEY_CONFIG_LANG_MODEL"//操作系统设置的语言的设备型号
    /**
     * 是否后台运行服务
     */
    const val KEY_SERVICE_FORCE_BACKGROUND = "KEY_SERVICE_FORCE_BACKGROUND"
    const val KEY_ASR_DEFAULT_LANGUAGE = "KEY_ASR_DEFAULT_LANGUAGE"
    /*是否显示模型选择弹框*/
    const val KEY_MODEL_SHOW_DIALOG = "KEY_MODEL_SHOW_DIALOG"
    /**
     * 激活距离
     */
    const val KEY_ACTIVATE_DISTANCE = "KEY_ACTIVATE_DISTANCE"
    /**
     * 激活码激活成功
     */
    const val KEY_ACTIVATE_ACTIVATE_CODE_SUCCESS = "KEY_ACTIVATE_ACTIVATE_CODE_SUCCESS"
    /**
     * 是否显示过激活码激活成功弹窗
     */
    const val KEY_NEED_SHOW_ACTIVATE_SUCCESS_RESULT = "KEY_NEED_SHOW_ACTIVATE_SUCCESS_RESULT"
    /**
     * 激活时长
     */
    const val KEY_ACTIVATE_EXCEED = "KEY_ACTIVATE_EXCEED"
    /**
     * 行车记录仪时，点击屏幕进入爱拍主界面
     */
    const val KEY_RECORD_WIN_GO_TO_AIPAL="KEY_RECORD_WIN_GO_TO_AIPAL"
    /**
     *  引导界面上次定位标识
     */
    const val KEY_GUIDE_GPS_CHECK = "KEY_GUIDE_GPS_CHECK"
    /**
     *  引导界面关键词命中列表
     */
    const val KEY_GUIDE_WAKEUP_HIT_LIST = "KEY_GUIDE_WAKEUP_HIT_LIST"

    //上报
    /**
     * 点火报告apk版本
     */
    const val KEY_REPORT_APK_REPORT_VERSION = "KEY_REPORT_APK_REPORT_VERSION"
    /**
     * 上报asr文本开关值
     */
    const val KEY_REPORT_REPORT_ASR_TEXT_ENABLE = "KEY_REPORT_REPORT_ASR_TEXT_ENABLE"

    //激活续期使用
    /**
     * 续期按钮是否展示
     */
    const val KEY_ACTIVATE_IS_SHOW_RENEW = "KEY_ACTIVATE_IS_SHOW_RENEW"
    /**
     * 续期按钮提示框展示的时间
     */
    const val KEY_ACTIVATE_RENEW_SHOW_TIME = "KEY_ACTIVATE_RENEW_SHOW_TIME"
    const val KEY_ACTIVATE_IS_SHOW_ACTIVATE = "KEY_ACTIVATE_IS_SHOW_ACTIVATE"
    const val KEY_ACTIVATE_IS_SHOW_OUT_OF_DATE = "KEY_ACTIVATE_IS_SHOW_OUT_OF_DATE"
    const val KEY_ACTIVATE_GUIDE_SELECTED_LANG = "KEY_ACTIVATE_GUIDE_SELECTED_LANG"

    /**
     * Nothing here ties a key to a value type, so whichever put first writes a key decides which
     * getter can read it back without ClassCastException.
     */
    const val KEY_ACTIVATE_ERROR_COUNT = "KEY_ACTIVATE_ERROR_COUNT"
    const val KEY_ACTIVATE_ERROR_TIME = "KEY_ACTIVATE_ERROR_TIME"

    //-------悬浮窗免费次数-------
    const val KEY_FLOAT_VIEW_CLOSE_TIMES = "KEY_FLOAT_VIEW_CLOSE_TIMES"
    const val KEY_FLOAT_VIEW_CLOSE_TIMES_FREE = "KEY_FLOAT_VIEW_CLOSE_TIMES_FREE"
    const val KEY_FLOAT_VIEW_SHOW_ID = "KEY_FLOAT_VIEW_SHOW_ID"
    const val KEY_FLOAT_VIEW_DISTANCE = "KEY_FLOAT_VIEW_DISTANCE"
    const val KEY_FLOAT_VIEW_SHOW_TIME = "KEY_FLOAT_VIEW_SHOW_TIME"
    /*已经免费开启过悬浮窗*/
    const val KEY_HAS_SHOW_FLOAT_VIEW_FREE = "KEY_HAS_SHOW_FLOAT_VIEW_FREE"

    //-------皮肤-------
    const val KEY_CURRENT_SKIN_ID = "KEY_CURRENT_SKIN_ID"
    const val KEY_CURRENT_SKIN_APPID = "KEY_CURRENT_SKIN_APPID"
    const val KEY_CURRENT_SKIN_PATH = "KEY_CURRENT_SKIN_PATH"
    const val KEY_CURRENT_SKIN_LOGO_PATH = "KEY_CURRENT_SKIN_LOGO_PATH"

    // 音频方案透传垂类相关
    const val KEY_HAD_SET_DEFAULT_MUSIC_TOOL = "KEY_HAD_SET_DEFAULT_MUSIC_TOOL"
    const val KEY_SET_DEFAULT_MUSIC_TOOL = "KEY_SET_DEFAULT_MUSIC_TOOL"
    const val KEY_HAD_SET_DEFAULT_NAVIGATION_TOOL = "KEY_HAD_SET_DEFAULT_NAVIGATION_TOOL"
    const val KEY_SET_DEFAULT_NAVIGATION_TOOL = "KEY_SET_DEFAULT_NAVIGATION_TOOL"
    const val KEY_SET_DEFAULT_VIDEO_TOOL = "KEY_SET_DEFAULT_VIDEO_TOOL"
}
