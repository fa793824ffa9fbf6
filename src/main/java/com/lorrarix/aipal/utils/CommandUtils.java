/*
 * Keeps three tables of voice command data parsed from JSON text and turns them into
 * comma-separated text for display. Each parse method clears and refills one static map (wakeup,
 * offline or online). Those methods must run before the matching getters, which otherwise return
 * an empty string. Wakeup getters scan mWakeupCmd for entries whose value equals one of a group of
 * command ids and join the matching keys. Offline and online getters look up one key and reformat
 * its stored JSON array text. All state is static and shared by every caller.
 */
package com.lorrarix.aipal.utils;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 获取指令内容
 */
@SuppressWarnings("unchecked")
public class CommandUtils {

    private static final String TAG = "CommandUtils";

    // 唤醒指令
    public static final String RS_WAKEUP_CMD_ONLINE_MUSIC_PLAY = "RS_WAKEUP_CMD_ONLINE_MUSIC_PLAY";
    public static final String RS_WAKEUP_CMD_ONLINE_MUSIC_CLOSE = "RS_WAKEUP_CMD_ONLINE_MUSIC_CLOSE";
    public static final String RS_WAKEUP_CMD_MUSIC_PLAY = "RS_WAKEUP_CMD_MUSIC_PLAY";
    public static final String RS_WAKEUP_CMD_MUSIC_CLOSE = "RS_WAKEUP_CMD_MUSIC_CLOSE";
    public static final String RS_WAKEUP_CMD_MUSIC_PREVIOUS = "RS_WAKEUP_CMD_MUSIC_PREVIOUS";
    public static final String RS_WAKEUP_CMD_MUSIC_NEXT = "RS_WAKEUP_CMD_MUSIC_NEXT";
    public static final String RS_WAKEUP_CMD_MUSIC_CONTINUE = "RS_WAKEUP_CMD_MUSIC_CONTINUE";
    public static final String RS_WAKEUP_CMD_MUSIC_PAUSE = "RS_WAKEUP_CMD_MUSIC_PAUSE";
    public static final String RS_WAKEUP_CMD_NAVIGATION_OPEN = "RS_WAKEUP_CMD_NAVIGATION_OPEN";
    public static final String RS_WAKEUP_CMD_NAVIGATION_CLOSE = "RS_WAKEUP_CMD_NAVIGATION_CLOSE";
    public static final String RS_WAKEUP_CMD_VIDEO_PLAY = "RS_WAKEUP_CMD_VIDEO_PLAY";
    public static final String RS_WAKEUP_CMD_VIDEO_CLOSE = "RS_WAKEUP_CMD_VIDEO_CLOSE";
    public static final String RS_WAKEUP_CMD_RADIO_OPEN = "RS_WAKEUP_CMD_RADIO_OPEN";
    public static final String RS_WAKEUP_CMD_RADIO_CLOSE = "RS_WAKEUP_CMD_RADIO_CLOSE";
    public static final String RS_WAKEUP_CMD_RADIO_SEARCH_FORWARD = "RS_WAKEUP_CMD_RADIO_SEARCH_FORWARD";
    public static final String RS_WAKEUP_CMD_RADIO_SEARCH_BACK = "RS_WAKEUP_CMD_RADIO_SEARCH_BACK";
    public static final String RS_WAKEUP_CMD_RADIO_NEXT = "RS_WAKEUP_CMD_RADIO_NEXT";
    public static final String RS_WAKEUP_CMD_RADIO_PREVIOUS = "RS_WAKEUP_CMD_RADIO_PREVIOUS";
    public static final String RS_WAKEUP_CMD_VOLUME_UP = "RS_WAKEUP_CMD_VOLUME_UP";
    public static final String RS_WAKEUP_CMD_VOLUME_DOWN = "RS_WAKEUP_CMD_VOLUME_DOWN";
    public static final String RS_WAKEUP_CMD_VOLUME_MUTE = "RS_WAKEUP_CMD_VOLUME_MUTE";
    public static final String RS_WAKEUP_CMD_VOLUME_UNMUTE = "RS_WAKEUP_CMD_VOLUME_UNMUTE";
    public static final String RS_WAKEUP_CMD_APP_OPEN_WIFI = "RS_WAKEUP_CMD_APP_OPEN_WIFI";
    public static final String RS_WAKEUP_CMD_APP_CLOSE_WIFI = "RS_WAKEUP_CMD_APP_CLOSE_WIFI";
    public static final String RS_WAKEUP_CMD_APP_OPEN_BLUETOOTH = "RS_WAKEUP_CMD_APP_OPEN_BLUETOOTH";
    public static final String RS_WAKEUP_CMD_APP_CLOSE_BLUETOOTH = "RS_WAKEUP_CMD_APP_CLOSE_BLUETOOTH";
    public static final String RS_WAKEUP_CMD_SCREEN_OPEN = "RS_WAKEUP_CMD_SCREEN_OPEN";
    public static final String RS_WAKEUP_CMD_SCREEN_CLOSE = "RS_WAKEUP_CMD_SCREEN_CLOSE";
    public static final String RS_WAKEUP_CMD_CMD_BACK_HOME = "RS_WAKEUP_CMD_CMD_BACK_HOME";
    public static final String RS_WAKEUP_CMD_HELP_OPEN = "RS_WAKEUP_CMD_HELP_OPEN";


    public static final String RS_WAKEUP_CMD_APP_OPEN_GOOGLE_MAP = "RS_WAKEUP_CMD_APP_OPEN_GOOGLE_MAP";
    public static final String RS_WAKEUP_CMD_APP_CLOSE_GOOGLE_MAP = "RS_WAKEUP_CMD_APP_CLOSE_GOOGLE_MAP";
    public static final String RS_WAKEUP_CMD_APP_OPEN_IGO = "RS_WAKEUP_CMD_APP_OPEN_IGO";
    public static final String RS_WAKEUP_CMD_APP_CLOSE_IGO = "RS_WAKEUP_CMD_APP_CLOSE_IGO";
    public static final String RS_WAKEUP_CMD_APP_OPEN_SPOTIFY = "RS_WAKEUP_CMD_APP_OPEN_SPOTIFY";
    public static final String RS_WAKEUP_CMD_APP_CLOSE_SPOTIFY = "RS_WAKEUP_CMD_APP_CLOSE_SPOTIFY";
    public static final String RS_WAKEUP_CMD_APP_OPEN_WAZE = "RS_WAKEUP_CMD_APP_OPEN_WAZE";
    public static final String RS_WAKEUP_CMD_APP_CLOSE_WAZE = "RS_WAKEUP_CMD_APP_CLOSE_WAZE";
    public static final String RS_WAKEUP_CMD_APP_OPEN_YOUTUBE = "RS_WAKEUP_CMD_APP_OPEN_YOUTUBE";
    public static final String RS_WAKEUP_CMD_APP_CLOSE_YOUTUBE = "RS_WAKEUP_CMD_APP_CLOSE_YOUTUBE";
    public static final String RS_WAKEUP_CMD_APP_OPEN_SYGIC = "RS_WAKEUP_CMD_APP_OPEN_SYGIC";
    public static final String RS_WAKEUP_CMD_APP_CLOSE_SYGIC = "RS_WAKEUP_CMD_APP_CLOSE_SYGIC";
    public static final String RS_WAKEUP_CMD_APP_OPEN_SETTINGS = "RS_WAKEUP_CMD_APP_OPEN_SETTINGS";
    public static final String RS_WAKEUP_CMD_APP_CLOSE_SETTINGS = "RS_WAKEUP_CMD_APP_CLOSE_SETTINGS";


    // 离线
    public static String CMD_KEY_OFFLINE_PHONE = "phone";
    /**
     * These keys are plain static fields, not final, so an assignment anywhere changes which JSON
     * key the getters read. The offline and online music keys share the text "music" without
     * clashing, because each is looked up only in its own map.
     */
    public static String CMD_KEY_OFFLINE_MUSIC = "music";
    public static String CMD_KEY_OFFLINE_RADIO = "radio";
    public static String CMD_KEY_OFFLINE_APP = "app";

    // 在线
    public static String CMD_KEY_ONLINE_MUSIC = "music";
    public static String CMD_KEY_ONLINE_NAV = "nav";


    /**
     * Maps each JSON key of the wakeup data to its value as a string; the getters treat the value
     * as a command id such as RS_WAKEUP_CMD_MUSIC_PLAY and return the keys that carry it.
     */
    public static HashMap<String, String> mWakeupCmd = new HashMap<>();
    /**
     * Offline and online maps keep the string form of each value, which getText(String) expects to
     * be the text of a JSON array.
     */
    public static HashMap<String, String> mOfflineCmd = new HashMap<>();
    public static HashMap<String, String> mOnlineCmd = new HashMap<>();



    /**
     * Clearing comes first, so malformed JSON leaves the map empty rather than holding the
     * previous data; the JSONException is caught and only printed. optString turns every value,
     * including numbers and nested arrays, into its string form.
     */
    public static void parseWakeupCmd(String data) {
        mWakeupCmd.clear();
        try {
            JSONObject jsonObject = new JSONObject(data);
            Iterator<String> iterator = jsonObject.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                mWakeupCmd.put(key, jsonObject.optString(key));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same flow as parseWakeupCmd for the offline table, also logging each pair; a value that is a
     * JSON array is stored as its compact text, for example ["call","dial"].
     */
    public static void parseOfflineAsrCmd(String data) {
        mOfflineCmd.clear();
        try {
            JSONObject jsonObject = new JSONObject(data);
            Iterator<String> iterator = jsonObject.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                mOfflineCmd.put(key, jsonObject.optString(key));
                LogUtil.d(TAG + " mOfflineCmd: " + key + "=" + jsonObject.optString(key));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A later call replaces the whole online table; it never merges into the earlier content.
     */
    public static void parseOnlineAsrCmd(String data) {
        mOnlineCmd.clear();
        try {
            JSONObject jsonObject = new JSONObject(data);
            Iterator<String> iterator = jsonObject.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                mOnlineCmd.put(key, jsonObject.optString(key));
                LogUtil.d(TAG + " mOnlineCmd: " + key + "=" + jsonObject.optString(key));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each entry is checked against every id in the group; since a value can equal at most one id,
     * each key is added once. Order follows HashMap iteration, not the order of the checks.
     * Example:
     * {"play":"RS_WAKEUP_CMD_MUSIC_PLAY","next":"RS_WAKEUP_CMD_MUSIC_NEXT","up":"RS_WAKEUP_CMD_VOLUME_UP"}
     * yields play and next joined with ", ", while up is left for getWakeupCmdTypeVolume.
     */
    public static String getWakeupCmdTypeMusic() {
        List<String> list = new ArrayList<>();
        for (Map.Entry<String, String> entry : mWakeupCmd.entrySet()) {

            // Offline and online music ids are gathered into the same result.
            addList(entry, list, RS_WAKEUP_CMD_MUSIC_PLAY);
            addList(entry, list, RS_WAKEUP_CMD_MUSIC_CLOSE);
            addList(entry, list, RS_WAKEUP_CMD_ONLINE_MUSIC_PLAY);
            addList(entry, list, RS_WAKEUP_CMD_ONLINE_MUSIC_CLOSE);
            addList(entry, list, RS_WAKEUP_CMD_MUSIC_PREVIOUS);
            addList(entry, list, RS_WAKEUP_CMD_MUSIC_NEXT);
            addList(entry, list, RS_WAKEUP_CMD_MUSIC_CONTINUE);
            addList(entry, list, RS_WAKEUP_CMD_MUSIC_PAUSE);
        }
        return getText(list);
    }

    /**
     * The remaining wakeup getters repeat the same scan with their own id group; an empty or
     * unparsed map gives "".
     */
    public static String getWakeupCmdTypeNav() {
        List<String> list = new ArrayList<>();
        for (Map.Entry<String, String> entry : mWakeupCmd.entrySet()) {

            addList(entry, list, RS_WAKEUP_CMD_NAVIGATION_OPEN);
            addList(entry, list, RS_WAKEUP_CMD_NAVIGATION_CLOSE);
        }
        return getText(list);
    }

    public static String getWakeupCmdTypeVideo() {
        List<String> list = new ArrayList<>();
        for (Map.Entry<String, String> entry : mWakeupCmd.entrySet()) {

            addList(entry, list, RS_WAKEUP_CMD_VIDEO_PLAY);
            addList(entry, list, RS_WAKEUP_CMD_VIDEO_CLOSE);
        }
        return getText(list);
    }

    public static String getWakeupCmdTypeRadio() {
        List<String> list = new ArrayList<>();
        for (Map.Entry<String, String> entry : mWakeupCmd.entrySet()) {

            addList(entry, list, RS_WAKEUP_CMD_RADIO_OPEN);
            addList(entry, list, RS_WAKEUP_CMD_RADIO_CLOSE);
            addList(entry, list, RS_WAKEUP_CMD_RADIO_SEARCH_FORWARD);
            addList(entry, list, RS_WAKEUP_CMD_RADIO_SEARCH_BACK);
            addList(entry, list, RS_WAKEUP_CMD_RADIO_PREVIOUS);
            addList(entry, list, RS_WAKEUP_CMD_RADIO_NEXT);
        }
        return getText(list);
    }

    public static String getWakeupCmdTypeVolume() {
        List<String> list = new ArrayList<>();
        for (Map.Entry<String, String> entry : mWakeupCmd.entrySet()) {

            addList(entry, list, RS_WAKEUP_CMD_VOLUME_UP);
            addList(entry, list, RS_WAKEUP_CMD_VOLUME_DOWN);
            addList(entry, list, RS_WAKEUP_CMD_VOLUME_MUTE);
            addList(entry, list, RS_WAKEUP_CMD_VOLUME_UNMUTE);
        }
        return getText(list);
    }

    public static String getWakeupCmdTypeScreen() {
        List<String> list = new ArrayList<>();
        for (Map.Entry<String, String> entry : mWakeupCmd.entrySet()) {

            addList(entry, list, RS_WAKEUP_CMD_SCREEN_OPEN);
            addList(entry, list, RS_WAKEUP_CMD_SCREEN_CLOSE);
        }
        return getText(list);
    }

    public static String getWakeupCmdTypeWifi() {
        List<String> list = new ArrayList<>();
        for (Map.Entry<String, String> entry : mWakeupCmd.entrySet()) {

            addList(entry, list, RS_WAKEUP_CMD_APP_OPEN_WIFI);
            addList(entry, list, RS_WAKEUP_CMD_APP_CLOSE_WIFI);
        }
        return getText(list);
    }

    public static String getWakeupCmdTypeBluetooth() {
        List<String> list = new ArrayList<>();
        for (Map.Entry<String, String> entry : mWakeupCmd.entrySet()) {

            addList(entry, list, RS_WAKEUP_CMD_APP_OPEN_BLUETOOTH);
            addList(entry, list, RS_WAKEUP_CMD_APP_CLOSE_BLUETOOTH);
        }
        return getText(list);
    }

    /**
     * A group with a single id still goes through the list, so several keys mapped to
     * RS_WAKEUP_CMD_CMD_BACK_HOME are all returned, joined by ", ".
     */
    public static String getWakeupCmdTypeHome() {
        List<String> list = new ArrayList<>();
        for (Map.Entry<String, String> entry : mWakeupCmd.entrySet()) {

            addList(entry, list, RS_WAKEUP_CMD_CMD_BACK_HOME);
        }
        return getText(list);
    }

    public static String getWakeupCmdTypeHelp() {
        List<String> list = new ArrayList<>();
        for (Map.Entry<String, String> entry : mWakeupCmd.entrySet()) {

            addList(entry, list, RS_WAKEUP_CMD_HELP_OPEN);
        }
        return getText(list);
    }

    /**
     * Returns "" when the key is absent, because get yields null and getText(String) treats null
     * as empty. Example: a stored ["call","dial"] becomes call, dial.
     */
    public static String getOfflineCmdTypePhone() {
        return getText(mOfflineCmd.get(CMD_KEY_OFFLINE_PHONE));
    }

    public static String getOfflineCmdTypeMusic() {
        return getText(mOfflineCmd.get(CMD_KEY_OFFLINE_MUSIC));
    }

    public static String getOfflineCmdTypeRadio() {
        return getText(mOfflineCmd.get(CMD_KEY_OFFLINE_RADIO));
    }
    public static String getOfflineCmdTypeApp() {
        return getText(mOfflineCmd.get(CMD_KEY_OFFLINE_APP));
    }


    /**
     * Reads the online table, so it depends on parseOnlineAsrCmd, not parseOfflineAsrCmd.
     */
    public static String getOnlineCmdTypeNav() {
        return getText(mOnlineCmd.get(CMD_KEY_ONLINE_NAV));
    }

    public static String getOnlineCmdTypeMusic() {
        return getText(mOnlineCmd.get(CMD_KEY_ONLINE_MUSIC));
    }


    /**
     * Adds the entry's key, not its value, when the value equals the given id. The id is the
     * receiver of equals, so a null value in the map simply fails to match.
     */
    private static void addList(Map.Entry<String, String> entry, List<String> list, String key) {
        if (key.equals(entry.getValue())) {
            list.add(entry.getKey());
        }
    }

    /**
     * List.toString gives "[a, b]"; cutting the first and last characters drops the brackets,
     * leaving "a, b". An empty list returns "" early, and a single item gives just that item.
     */
    private static String getText(List<String> list) {
        if (list.isEmpty()) {
            return "";
        }

        String listText = list.toString();
        LogUtil.d(TAG + " listText=" + listText);
        return listText.substring(1, listText.length() - 1);
    }

    /**
     * Treats text as a JSON array's string form: strips the outer brackets, deletes every double
     * quote and widens each comma to ", ". Trace: ["call","dial"] → "call","dial" → call,dial →
     * call, dial. Commas inside an item are widened too.
     */
    private static String getText(String text) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }

        LogUtil.d(TAG + " text=" + text);
        return text.substring(1, text.length() - 1).replace("\"","").replace(",",", ");
    }

}
