/*
 * Works out where the app should read its skin package, skin archive, theme and config files by
 * checking a fixed list of directories in priority order. Base directory strings are joined with
 * relative file names to build absolute candidate paths. The lookup methods test these candidates
 * one by one and return the first that is readable or exists. The skin lookups also check mutable
 * static override paths set elsewhere, and finally fall back to a path under the app's private
 * data directory that may not exist yet. Loading the class calls AppLogicUtil.get() and reads the
 * external storage root, so the first use of any field runs those calls.
 */
package com.lorrarix.util;

import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FilePathConstants {

    /**
     * Private so the class is never instantiated, since every member is static.
     */
    private FilePathConstants() {
    }

    public static final String BASE_PATH_USER1 = "/etc/txz/";
    public static final String BASE_PATH_USER2 = "/system/txz/";
    public static final String BASE_PATH_USER3 = "/system/app/";
    public static final String BASE_PATH_USER4 = "/custom/etc/";
    public static final String BASE_PATH_USER5 = "/vendor/txz/";
    public static final String BASE_PATH_USER6 = "/etc/";
    public static final String BASE_PATH_USER7 = "/oem/app/";
    public static final String BASE_PATH_USER8 = "/oem/txz/";
    /**
     * Computed once when the class loads, so later changes to the external storage root are not
     * picked up. Concatenating the File yields its path with no trailing separator, which is why
     * "/txz/" starts with a slash. Every PRIOR path below is built from this value.
     */
    public static final String BASE_PATH_PRIOR = Environment.getExternalStorageDirectory() + "/txz/";
    public static final String BASE_PATH_USER9 = BASE_PATH_PRIOR + "oversea/";
    /**
     * Also evaluated at class load, through AppLogicUtil.get(), while the skin defaults below use
     * AppLogicUtil.getApplication() when they are resolved.
     */
    public static final String BASE_PATH_USER10 = AppLogicUtil.get().getApplicationInfo().dataDir
            + "/model/";
    public static final String BASE_PATH_USER11 = BASE_PATH_PRIOR + "file/";

    // //-- 皮肤文件
    /**
     * 皮肤配置文件
     */
    public static String SKIN_FILE_RESOURCE_DEFAULT;
    /**
     * Relative name that is appended to each base directory, so every skin APK candidate ends in
     * the same two path segments.
     */
    public static final String SKIN_FILE_RESOURCE_PATH = "resource/ResHolder.apk";
    public static final String SKIN_FILE_RESOURCE_USER = BASE_PATH_USER1 + SKIN_FILE_RESOURCE_PATH;
    public static final String SKIN_FILE_RESOURCE_USER_2 = BASE_PATH_USER2 + SKIN_FILE_RESOURCE_PATH;
    public static final String SKIN_FILE_RESOURCE_USER_3 = BASE_PATH_USER3 + SKIN_FILE_RESOURCE_PATH;
    public static final String SKIN_FILE_RESOURCE_USER_4 = BASE_PATH_USER4 + SKIN_FILE_RESOURCE_PATH;
    public static final String SKIN_FILE_RESOURCE_USER_5 = BASE_PATH_USER5 + SKIN_FILE_RESOURCE_PATH;
    public static final String SKIN_FILE_PRIOR_RESOURCE = BASE_PATH_PRIOR + SKIN_FILE_RESOURCE_PATH;
    // 皮肤设置文件路径
    public static String mSkinUserConfigPath = null;
    // 从压缩包得到的皮肤文件路径
    public static String mSkinFromZipPath = null;

    /**
     * 皮肤压缩包配置文件
     */
    public static String SKIN_ZIP_FILE_RESOURCE_DEFAULT;
    public static final String SKIN_ZIP_FILE_RESOURCE_PATH = "resource/ResHolder.txz";
    public static final String SKIN_ZIP_FILE_RESOURCE_USER = BASE_PATH_USER1 + SKIN_ZIP_FILE_RESOURCE_PATH;
    public static final String SKIN_ZIP_FILE_RESOURCE_USER_2 = BASE_PATH_USER2 + SKIN_ZIP_FILE_RESOURCE_PATH;
    public static final String SKIN_ZIP_FILE_RESOURCE_USER_3 = BASE_PATH_USER3 + SKIN_ZIP_FILE_RESOURCE_PATH;
    public static final String SKIN_ZIP_FILE_RESOURCE_USER_4 = BASE_PATH_USER4 + SKIN_ZIP_FILE_RESOURCE_PATH;
    public static final String SKIN_ZIP_FILE_RESOURCE_USER_5 = BASE_PATH_USER5 + SKIN_ZIP_FILE_RESOURCE_PATH;
    public static final String SKIN_ZIP_FILE_PRIOR_RESOURCE = BASE_PATH_PRIOR + SKIN_ZIP_FILE_RESOURCE_PATH;
    // 皮肤压缩包设置文件路径
    public static String mSkinZipUserConfigPath = null;

    // //-- 主题文件
    public static final String UI_THEME_FILE_USER1 = BASE_PATH_USER1 + "theme.cfg";
    public static final String UI_THEME_FILE_USER2 = BASE_PATH_USER2 + "theme.cfg";
    public static final String UI_THEME_FILE_USER3 = BASE_PATH_USER3 + "theme.cfg";
    public static final String UI_THEME_FILE_USER4 = BASE_PATH_USER4 + "theme.cfg";
    public static final String UI_THEME_FILE_USER5 = BASE_PATH_USER5 + "theme.cfg";
    public static final String UI_THEME_FILE_PRIOR = BASE_PATH_PRIOR + "theme.cfg";

    // //-- 配置文件
    // 默认配置文件夹
    public static String CONFIG_PATH_DEFAULT;
    /**
     * The CONFIG numbering does not follow the BASE numbering. For example, CONFIG_PATH_USER1 is
     * /system/txz/ and CONFIG_PATH_USER3 is /etc/txz/, so check the mapping before reordering or
     * renaming.
     */
    public static final String CONFIG_PATH_USER1 = BASE_PATH_USER2;
    public static final String CONFIG_PATH_USER2 = BASE_PATH_USER3;
    public static final String CONFIG_PATH_USER3 = BASE_PATH_USER1;
    public static final String CONFIG_PATH_USER4 = BASE_PATH_USER4;
    public static final String CONFIG_PATH_USER5 = BASE_PATH_USER5;
    public static final String CONFIG_PATH_USER6 = BASE_PATH_USER6;
    public static final String CONFIG_PATH_USER7 = BASE_PATH_USER7;
    public static final String CONFIG_PATH_USER8 = BASE_PATH_USER8;
    public static final String CONFIG_PATH_USER9 = BASE_PATH_USER9;
    public static final String CONFIG_PATH_USER10 = BASE_PATH_USER10;
    public static final String CONFIG_PATH_USER11 = BASE_PATH_USER11;
    public static final String CONFIG_PATH_PRIOR = BASE_PATH_PRIOR;
    // 升级配置文件夹
    public static final String CONFIG_PATH_UPGRADE = CONFIG_PATH_PRIOR;
    // 当前的配置文件
    public static String mConfigFileName = null;
    // 升级配置文件名
    public static String mConfigFileNameUpgrade = null;

    // 配置文件夹中获取配置文件
    public static String getSystemConfigPath(String cfgName) {
        // Candidates are probed in this order: /etc/txz/, /system/txz/, /system/app/,
        // /custom/etc/, /vendor/txz/. For example, if a.cfg is readable in both /etc/txz/ and
        // /vendor/txz/, "/etc/txz/a.cfg" is returned. cfgName is appended as is, so it should
        // carry no leading slash. CONFIG_PATH_USER6 to USER11 are not probed here.
        List<String> sourcePath = new ArrayList<String>();
        sourcePath.add(CONFIG_PATH_USER3 + cfgName);
        sourcePath.add(CONFIG_PATH_USER1 + cfgName);
        sourcePath.add(CONFIG_PATH_USER2 + cfgName);
        sourcePath.add(CONFIG_PATH_USER4 + cfgName);
        sourcePath.add(CONFIG_PATH_USER5 + cfgName);
        for (String path : sourcePath) {
            if (new File(path).canRead()) {
                return path;
            }
        }
        // Returned when no candidate is readable, so callers must handle a null result.
        return null;
    }

    /**
     * Gives a readable copy on external storage priority over every system directory. Otherwise it
     * returns getSystemConfigPath's result, which can be null.
     */
    public static String getConfigPathPriorityOfSD(String cfgName) {
        String priorityPath = CONFIG_PATH_PRIOR + cfgName;
        if (new File(priorityPath).canRead()) {
            return priorityPath;
        } else {
            return getSystemConfigPath(cfgName);
        }
    }

    /**
     * 获取皮肤apk的路径
     */
    public static String getSkinResourceFile() {
        // A path extracted from an archive outranks everything else, including the external
        // storage copy. If it is set but the file is gone, a warning is logged and the search
        // continues instead of failing.
        if (mSkinFromZipPath != null) {
            if (new File(mSkinFromZipPath).exists()) {
                return mSkinFromZipPath;
            } else {
                LogUtil.logw("resApkPath:" + mSkinFromZipPath + " is set but file not exist!");
            }
        }

        // The external storage APK is checked before mSkinUserConfigPath, so a file placed there
        // overrides the configured path.
        if (new File(SKIN_FILE_PRIOR_RESOURCE).exists()) {
            return SKIN_FILE_PRIOR_RESOURCE;
        }
        if (mSkinUserConfigPath != null) {
            if (new File(mSkinUserConfigPath).exists()) {
                return mSkinUserConfigPath;
            } else {
                LogUtil.logw("resApkPath:" + mSkinUserConfigPath + " is set but file not exist!");
            }
        }

        // Only the five fixed system locations are tried, in the same base order as the config
        // lookup. Unlike the config lookup, these use exists() rather than canRead().
        List<String> resApkPathList = new ArrayList<String>();
        resApkPathList.add(SKIN_FILE_RESOURCE_USER);
        resApkPathList.add(SKIN_FILE_RESOURCE_USER_2);
        resApkPathList.add(SKIN_FILE_RESOURCE_USER_3);
        resApkPathList.add(SKIN_FILE_RESOURCE_USER_4);
        resApkPathList.add(SKIN_FILE_RESOURCE_USER_5);
        for (String path : resApkPathList) {
            File fApk = new File(path);
            if (fApk.exists()) {
                return path;
            }
        }

        // 默认返回路径，但并不代表该路径存在该文件，而是需要外部想办法去创建
        SKIN_FILE_RESOURCE_DEFAULT = AppLogicUtil.getApplication().getApplicationInfo().dataDir + "/data/ResHolder.apk";
        // Returned even when no file exists there, and each call rewrites
        // SKIN_FILE_RESOURCE_DEFAULT. Callers that need the file must check or create it
        // themselves.
        return SKIN_FILE_RESOURCE_DEFAULT;
    }

    /**
     * 获取皮肤压缩包文件路径
     */
    public static String getSkinZipResourceFile() {
        // The archive lookup has no extracted-path override, so external storage comes first, then
        // mSkinZipUserConfigPath, then the fixed locations.
        if (new File(SKIN_ZIP_FILE_PRIOR_RESOURCE).exists()) {
            return SKIN_ZIP_FILE_PRIOR_RESOURCE;
        }
        if (mSkinZipUserConfigPath != null) {
            if (new File(mSkinZipUserConfigPath).exists()) {
                return mSkinZipUserConfigPath;
            } else {
                LogUtil.logw("SkinZip:" + mSkinZipUserConfigPath + " is set but file not exist!");
            }
        }

        List<String> resApkPathList = new ArrayList<String>();
        resApkPathList.add(SKIN_ZIP_FILE_RESOURCE_USER);
        resApkPathList.add(SKIN_ZIP_FILE_RESOURCE_USER_2);
        resApkPathList.add(SKIN_ZIP_FILE_RESOURCE_USER_3);
        resApkPathList.add(SKIN_ZIP_FILE_RESOURCE_USER_4);
        resApkPathList.add(SKIN_ZIP_FILE_RESOURCE_USER_5);
        for (String path : resApkPathList) {
            File fApk = new File(path);
            if (fApk.exists()) {
                return path;
            }
        }

        // 默认返回路径，但并不代表该路径存在该文件，而是需要外部想办法去创建
        SKIN_ZIP_FILE_RESOURCE_DEFAULT = AppLogicUtil.getApplication().getApplicationInfo().dataDir + "/data/ResHolder.txz";
        // As with the APK, this default is only a target path. The method stores it in
        // SKIN_ZIP_FILE_RESOURCE_DEFAULT and returns it whether or not the file is present.
        return SKIN_ZIP_FILE_RESOURCE_DEFAULT;
    }

    // TTS音色文件路径
    public static final String TTS_THEME_PATH_USER = "/system/etc/tts_role/";
    /**
     * None of the methods here read the tts_role directories. TTS_THEME_PATH_USER above is a
     * standalone path that is not built from any base.
     */
    public static final String TTS_THEME_PATH_USER1 = BASE_PATH_USER1 + "tts_role/";
    public static final String TTS_THEME_PATH_USER2 = BASE_PATH_USER2 + "tts_role/";
    public static final String TTS_THEME_PATH_USER3 = BASE_PATH_USER3 + "tts_role/";
    public static final String TTS_THEME_PATH_USER4 = BASE_PATH_USER4 + "tts_role/";
    public static final String TTS_THEME_PATH_USER5 = BASE_PATH_USER5 + "tts_role/";
    public static final String TTS_THEME_PATH_PRIOR = BASE_PATH_PRIOR + "tts_role/";
}
