/*
 * Loads key=value lines into one static map and answers typed lookups from it. Every lookup first
 * calls loadConfig, which tries a stream from TaskDispatcher (a plain file stream, then an asset
 * of the "com.lorrarix.smartadapter" package). If that stream yields nothing, it searches a
 * priority-ordered list of directories for the same file name. The isLoadRemote and isLoadFile
 * flags keep a successful source from being read again. addConfigPathList replaces the search list
 * and clears isLoadFile, so the next lookup searches again. Entries already in the map stay there,
 * and newly read lines override keys they share.
 */
package com.lorrarix.util;

import app.assets.AssetsUtil;
import app.assets.TaskDispatcher;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * 读取配置文件util
 */
public class TXZFileConfigUtil {
    public static final String KEY_LOCATION_MIN_DISTANCE = "location_min_distance"; // 同步位置，定位更新最小距离
    public static final String KEY_LOCATION_INTERVAL = "location_interval"; // 同步位置，定位更新间隔
    public static final String KEY_CALL_RINGING_TTS_DELAY = "key_call_ringing_tts_delay"; // 电话出现RINGING状态后，等待多长时间读电话号码
    private static final String TAG = TXZFileConfigUtil.class
            .getSimpleName();
    /**
     * Stays null until the first valid line is parsed. Each successful load adds to it and it is
     * never cleared, so a key read earlier survives a later load that lacks it.
     */
    private static HashMap<String, String> configMap = null;
    public static String KEY_HOBOT_AUTH_PATH = "keyHobotAuthPath";
    public static final String KEY_HOBOT_NEED_LOAD_HRSC = "keyNeedLoadHrsLib";
    public static final String KEY_MULTI_LANGUAGE_CONFIG = "key_multi_language_config"; // 多语言配置的配置文件名
    public static final String KEY_NUANCE_PARAM_TTS_SPEED = "key_oversea_tts_speed";
    public static final String KEY_NUANCE_TTS_VOLUME = "key_nuance_tts_volume";

    public static final String KEY_USE_EXT_AUDIO_RECORD = "key_use_ext_audio_record";
    public static final String KEY_SHOW_MSG_WHEN_RECORD_ERROR = "showMsgWhenRecordError";

    /**
     * Directories searched for the config file, in priority order. Callers can set it through
     * addConfigPathList, and loadConfig fills it with built-in paths.
     */
    private static final List<String> configPathList = new ArrayList<String>();
    public static final String KEY_HIDE_ACTIVATE_GUIDE = "key_hide_activate_guide";
    public static final String KEY_HIDE_ACTIVATE_URL = "key_hide_activate_url";
    /**
     * True once a file from configPathList has been read; addConfigPathList resets it to allow a
     * new search.
     */
    private static boolean isLoadFile = false;
    /**
     * True once the TaskDispatcher stream was read. From then on loadConfig returns at once and
     * the path list is never searched.
     */
    private static boolean isLoadRemote = false;

    private TXZFileConfigUtil() {
    }

    public static final String KEY_ASR_IMPORT_SLOT_TIMEOUT = "key_asr_import_slot_timeout";
    public static final String KEY_ASR_BEEP_SKIP_BYTE = "key_asr_beep_skip_byte";
    public static final String KEY_ASR_DEFAULT_TIMEOUT = "key_asr_default_timeout";
    public static final String KEY_ASR_SHOW_PARTIAL_RESULT = "key_ars_show_partial_result";
    public static final String KEY_ENGINE_RESOURCE_PATH = "key_engine_resource_path"; // 引擎资源路径

    public static final String KEY_NUANCE_PARAM_ACCURACY = "key_nuance_accuracy"; // 语音识别准确率模式
    public static final String KEY_NUANCE_PARAM_MAXNBEST_SECONDPASS = "key_nuance_max_result_second_pass"; // 二次按照命令词匹配的最大结果

    public static final String KEY_ENABLE_NAVIGATION_GUIDE = "key_enable_navigation_guide"; // 是否开启导航引导
    public static final String KEY_ASR_NAME_PREFIX = "key_asr_name_prefix"; // 设置要忽略的前缀词
    public static final String KEY_HELP_FLOAT_VIEW_INIT = "key_help_float_view_init"; // 提示浮窗是否设为不加载
    public static final String KEY_HELP_FLOAT_WIN_TYPE = "key_help_float_win_type"; // 帮助浮窗的窗口类型
    public static final String KEY_HELP_FLOAT_CMD_LIST_WIN_TYPE = "key_help_float_cmd_list_win_type";// 帮助浮窗命令列表的窗口类型
    public static final String KEY_INVOKE_SECURITY_WHITE_LIST = "invokeWhiteList"; // 调用白名单列表
    public static final String KEY_TXZ_APP_NAME = "key_txz_app_name"; // 应用名
    public static final String KEY_AIPAL_APP_NAME = "key_aipal_app_name"; // 应用名
    public static final String KEY_GUIDE_SHOW = "key_guide_show"; // 命令词是否支持引导功能

    public static final String KEY_FLOAT_VIEW_ENABLE_SHOW = "floatViewEnableShow"; // 浮窗是否显示
    public static final String KEY_FLOAT_VIEW_WIN_TYPE = "floatViewWinType"; // 浮窗的窗口类型
    public static final String KEY_FLOAT_VIEW_X = "floatViewX"; // 浮窗的X坐标
    public static final String KEY_FLOAT_VIEW_Y = "floatViewY"; // 浮窗的y坐标
    public static final String KEY_WIN_RECORD_THEME = "winRecordTheme"; // 录音窗口主题
    public static final String KEY_ENABLE_SCAN_MEDIA_LIBRARY = "enableScanMediaLibrary"; // 是否注册媒体库扫描
    public static final String KEY_ENABLE_MUSIC_GUIDE = "key_enable_music_guide";
    public static final String KEY_SKIP_GUIDE_LANG_DIA = "key_skip_guide_lang_dia";
    public static final String KEY_SDK_FLOAT_VIEW_INIT = "key_sdk_float_view_init"; // SDK浮窗是否初始化
    public static final String KEY_ENABLE_FLOAT_VIEW_FREE = "key_enable_float_view_free"; // SDK浮窗是否为自由模式
    public static final String KEY_USE_SXD_UI = "key_use_sxd_ui";
    public static final String KEY_USE_ADAM_UI = "key_use_adam_ui";  // 启用Adam浮窗样式
    public static final String KEY_USE_TES_UI = "key_use_tes_ui";   // 启用Tes浮窗样式
    public static final String KEY_ENABLE_START_SERVICE_FROM_ACTIVITY = "key_enable_start_service_from_activity";    // 通过Activity来启动SDK Service
    public static final String KEY_AEC_HOBOT_ENABLE = "key_aec_hobot_enable";
    public static final String KEY_AEC_HOBOT_2MIC_ENABLE = "key_aec_hobot_2mic_enable";
    public static final String KEY_USE_GOOGLE_POI_LIST = "use_google_poi_list";
    public static final String KEY_WIN_DEFAULT_USE_UI_2 = "winRecordUseUi2"; // winBase是否使用UI2
    public static final String KEY_WIN_RECORD_VIEW_WIN_TYPE = "winRecordViewWinType"; // winBase的窗口类型

    public static final String KEY_ENABLE_FOREGROUND_SERVICE = "enableForegroundService"; // TXZService是否开启为前台服务


    public static final String KEY_SCREEN_WIDTH = "";
    public static final String KEY_SCREEN_HEIGHT = "";

    /**
     * With no arguments the list is empty and getConfig returns null.
     */
    public static HashMap<String, String> getConfig(String... key) {
        return getConfig(Arrays.asList(key));
    }

    private static void loadConfig() {
        // This check runs without the lock as a fast path; the same check is repeated inside the
        // synchronized block.
        if (isLoadRemote) {
            return;
        }
        // The file name and default directory are derived from the application, for example
        // "<package>.cfg" under "<dataDir>/cfg/". They are set only when one of them is still
        // null, so values assigned elsewhere are kept.
        if (FilePathConstants.mConfigFileName == null || FilePathConstants.CONFIG_PATH_DEFAULT == null) {
            FilePathConstants.mConfigFileName = AppLogicUtil.getApplication().getPackageName() + ".cfg";

            FilePathConstants.CONFIG_PATH_DEFAULT = AppLogicUtil.getApplication().getApplicationInfo().dataDir + "/cfg/";// 配置文件路径
        }
        synchronized (TXZFileConfigUtil.class) {
            if (!isLoadRemote) {
                // While isLoadRemote stays false, every lookup retries these two sources before
                // the file search is considered.
                InputStream in = TaskDispatcher.getInstance().getFileStream(FilePathConstants.mConfigFileName);
                if (in == null) {
                    AssetsUtil.AssetFile assetFile = TaskDispatcher.getInstance().getAssetFile("com.lorrarix.smartadapter", "model", FilePathConstants.mConfigFileName);
                    if (assetFile != null) {
                        in = assetFile.getData();
                    }
                }
                // loadConfigStream returns false only for a null stream, so any non-null stream
                // marks the remote source as loaded.
                isLoadRemote = loadConfigStream(in);
            }
            if (!isLoadFile && !isLoadRemote) {
                // Paths are appended after whatever addConfigPathList put in the list, so those
                // are tried first. Order is priority: the first file that opens ends the search.
                // They are appended once, not again on each lookup.
                if (!configPathList.contains(FilePathConstants.CONFIG_PATH_DEFAULT)) {
                    // Reached only when the list lacks the default directory. If the caller's list
                    // already holds it, none of these built-in paths are appended.
                    configPathList.add(FilePathConstants.CONFIG_PATH_PRIOR); // 优先路径
                    configPathList.add(FilePathConstants.BASE_PATH_USER8);
                    configPathList.add(FilePathConstants.BASE_PATH_USER7);
                    configPathList.add(FilePathConstants.BASE_PATH_USER6);
                    configPathList.add(FilePathConstants.BASE_PATH_USER5);
                    configPathList.add(FilePathConstants.BASE_PATH_USER4);
                    configPathList.add(FilePathConstants.BASE_PATH_USER1);
                    configPathList.add(FilePathConstants.BASE_PATH_USER3);
                    configPathList.add(FilePathConstants.BASE_PATH_USER2);
                    configPathList.add(FilePathConstants.CONFIG_PATH_DEFAULT); // 默认路径,最后加载
                }
                for (String mConfigPath : configPathList) {
                    File file = new File(mConfigPath, FilePathConstants.mConfigFileName);
                    // Missing entries and directories are skipped, so the loop moves on to the
                    // next, lower-priority path.
                    if (file.exists() && !file.isDirectory()) {

                        // loadConfigFile fails only if the file cannot be opened. A file whose
                        // lines are all malformed still counts as loaded and stops the search.
                        if (loadConfigFile(file)) {
                            isLoadFile = true;
                            break;
                        }
                    }
                }
            }
            LogUtil.logd("sIsLoadFile = " + isLoadFile + ", sIsLoadRemote = " + isLoadRemote);
        }
    }


    /**
     * Replaces rather than extends the list, and the built-in paths are appended after it on the
     * next load. Once the remote stream has loaded, the new list is never searched.
     */
    public static void addConfigPathList(List<String> list) {
        if (list == null) {
            LogUtil.logw("try add null config path list.");
            return;
        }
        LogUtil.logd("add config path:" + Arrays.toString(list.toArray()));
        configPathList.clear();
        configPathList.addAll(list);
        isLoadFile = false;
    }


    public static String getSingleConfig(String key) {
        loadConfig();
        // Returns null both for an empty or unloaded map and for a key that is absent.
        if (null != configMap && configMap.size() != 0) {
            return configMap.get(key);
        }
        return null;
    }

    /**
     * The type is matched by exact class, so a primitive class such as int.class or any type not
     * listed falls through to defaultValue. The cast is unchecked and relies on type matching T.
     */
    public static <T> T getSingleConfig(String key, Class<T> type, T defaultValue) {
        String strValue = getSingleConfig(key);
        // An absent key or an empty value both yield defaultValue.
        if (TextUtils.isEmpty(strValue))
            return defaultValue;
        try {
            if (type == Double.class)
                return (T) Double.valueOf(strValue);
            // A value such as "5.0" makes Integer.valueOf throw; the error is logged and
            // defaultValue is returned.
            if (type == Integer.class)
                return (T) Integer.valueOf(strValue);
            if (type == Float.class)
                return (T) Float.valueOf(strValue);
            // Any value other than "true", in any letter case, gives false rather than
            // defaultValue, for example "yes" gives false.
            if (type == Boolean.class)
                return (T) Boolean.valueOf(strValue);
            if (type == String.class)
                return (T) strValue;
        } catch (Exception e) {
            LogUtil.loge("read config error:" + strValue);
        }
        return defaultValue;
    }

    /**
     * A value that does not parse, for example "abc", prints the stack trace and returns
     * defaultValue.
     */
    public static int getIntSingleConfig(String key, int defaultValue) {
        String strValue = getSingleConfig(key);
        if (!TextUtils.isEmpty(strValue)) {
            try {
                return Integer.parseInt(strValue);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return defaultValue;
    }

    public static double getDoubleSingleConfig(String key, double defaultValue) {
        String strValue = getSingleConfig(key);
        if (!TextUtils.isEmpty(strValue)) {
            try {
                return Double.parseDouble(strValue);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return defaultValue;
    }

    /**
     * Boolean.parseBoolean does not throw, so a non-empty value never reaches the catch block; "1"
     * gives false.
     */
    public static boolean getBooleanSingleConfig(String key, boolean defaultValue) {
        String strValue = getSingleConfig(key);
        if (!TextUtils.isEmpty(strValue)) {
            try {
                return Boolean.parseBoolean(strValue);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return defaultValue;
    }

    /**
     * Returns null for a null or empty key list. Otherwise it returns a new map holding only the
     * requested keys whose stored value is non-empty, which may be an empty map.
     */
    public static HashMap<String, String> getConfig(List<String> keyList) {
        if (null != keyList && keyList.size() != 0) {
            HashMap<String, String> mReturnMap = new HashMap<String, String>();
            loadConfig();
            if (null != configMap && configMap.size() != 0) {
                for (String key : keyList) {
                    if (TextUtils.isEmpty(key)) {
                        continue;
                    }
                    String result = configMap.get(key);

                    if (TextUtils.isEmpty(result)) {
                        continue;
                    }
                    mReturnMap.put(key, result);
                }
            }
            return mReturnMap;
        }
        return null;
    }


    /**
     * 读取.cfg配置文件,加载到内存configMap中
     */
    private static boolean loadConfigFile(File configFile) {
        // The FileInputStream is handed to loadConfigStream, which closes it through its readers.
        LogUtil.logd("loadConfigFromFile:" + configFile.getPath());
        try {
            return loadConfigStream(new FileInputStream(configFile));
        } catch (FileNotFoundException e) {
            LogUtil.w(TAG, configFile.getAbsolutePath() + " not found");
            return false;
        }
    }

    /**
     * Returns false only for a null stream. Once reading starts it returns true even when an
     * IOException ends the read early, and lines parsed before the error stay in configMap.
     */
    private static boolean loadConfigStream(InputStream inputStream) {
        if (inputStream == null) {
            return false;
        }
        InputStreamReader isReader = null;
        BufferedReader bufReader = null;
        try {
            isReader = new InputStreamReader(inputStream);
            bufReader = new BufferedReader(isReader);
            String line;
            while ((line = bufReader.readLine()) != null) {
                LogUtil.logd("readLine:" + line);
                if (TextUtils.isEmpty(line))
                    continue;
                // A line must split into exactly two non-empty parts. "a=b=c" gives three parts,
                // "a=" gives one because trailing empty strings are dropped, and "=b" has an empty
                // key, so all three are logged as errors.
                String[] kv = line.split("=");
                if (kv.length == 2 && !TextUtils.isEmpty(kv[0]) && !TextUtils.isEmpty(kv[1])) {
                    if (configMap == null) {
                        configMap = new HashMap<String, String>();
                    }
                    // Keys and values are trimmed, so "location_interval = 5000" stores
                    // "location_interval" to "5000". A later line with the same key overrides an
                    // earlier one.
                    configMap.put(kv[0].trim(), kv[1].trim());
                } else {
                    LogUtil.loge(TAG + "config format error:" + line);
                }
            }
            return true;
        } catch (FileNotFoundException e) {
            LogUtil.loge(TAG, e);
        } catch (IOException e) {
            LogUtil.loge(TAG, e);
        } finally {
            // Closing either reader also closes the wrapped input stream.
            try {
                if (isReader != null) {
                    isReader.close();
                }
                if (bufReader != null) {
                    bufReader.close();
                }
            } catch (IOException e) {
                LogUtil.loge(TAG, e);
            }
        }
        return true;
    }

}
