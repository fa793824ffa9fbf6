/*
 * Parses a wakeup command JSON object whose keys are spoken phrases and whose values are command
 * IDs, then answers per category with the phrases mapped to that category's IDs. The parsed pairs
 * live in one public static insertion-ordered map that every instance shares, and each parse
 * replaces its contents. A category is an array of command IDs; getCommand walks the IDs in array
 * order and, for each one, scans the whole map and collects every key whose value equals it,
 * wrapped in double quotes. Several phrases may map to the same ID, and each of them is returned.
 */
package com.lorrarix.aipal.module.cmd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class HelpWakeupCmdParser {
    /**
     * Command IDs that are compared with the JSON values; the trailing notes name the action for
     * each one.
     */
    public static final String RS_WAKEUP_CMD_RADIO_OPEN = "RS_WAKEUP_CMD_RADIO_OPEN";// 收音机-打开
    public static final String RS_WAKEUP_CMD_RADIO_CLOSE = "RS_WAKEUP_CMD_RADIO_CLOSE";// 收音机-关闭
    public static final String RS_WAKEUP_CMD_RADIO_SEARCH_FORWARD = "RS_WAKEUP_CMD_RADIO_SEARCH_FORWARD";// 收音机-搜索-向前
    public static final String RS_WAKEUP_CMD_RADIO_SEARCH_BACK = "RS_WAKEUP_CMD_RADIO_SEARCH_BACK";// 收音机-搜索-向后
    public static final String RS_WAKEUP_CMD_RADIO_PREVIOUS = "RS_WAKEUP_CMD_RADIO_PREVIOUS";// 收音机-上一台
    public static final String RS_WAKEUP_CMD_RADIO_NEXT = "RS_WAKEUP_CMD_RADIO_NEXT";// 收音机-下一台

    public static final String RS_WAKEUP_CMD_MUSIC_PLAY = "RS_WAKEUP_CMD_MUSIC_PLAY";// 本地音乐-播放
    public static final String RS_WAKEUP_CMD_MUSIC_CLOSE = "RS_WAKEUP_CMD_MUSIC_CLOSE";// 本地音乐-关闭
    public static final String RS_WAKEUP_CMD_ONLINE_MUSIC_PLAY = "RS_WAKEUP_CMD_ONLINE_MUSIC_PLAY";// 在线音乐-播放
    public static final String RS_WAKEUP_CMD_ONLINE_MUSIC_CLOSE = "RS_WAKEUP_CMD_ONLINE_MUSIC_CLOSE";// 在线音乐-关闭
    public static final String RS_WAKEUP_CMD_MUSIC_PREVIOUS = "RS_WAKEUP_CMD_MUSIC_PREVIOUS";// 本地音乐-上一首
    public static final String RS_WAKEUP_CMD_MUSIC_NEXT = "RS_WAKEUP_CMD_MUSIC_NEXT";// 本地音乐-下一首
    public static final String RS_WAKEUP_CMD_MUSIC_PAUSE = "RS_WAKEUP_CMD_MUSIC_PAUSE";// 本地音乐-暂停
    public static final String RS_WAKEUP_CMD_MUSIC_CONTINUE = "RS_WAKEUP_CMD_MUSIC_CONTINUE";// 本地音乐-继续

    public static final String RS_WAKEUP_CMD_VIDEO_PLAY = "RS_WAKEUP_CMD_VIDEO_PLAY";// 视频-播放
    public static final String RS_WAKEUP_CMD_VIDEO_CLOSE = "RS_WAKEUP_CMD_VIDEO_CLOSE";// 视频-关闭

    public static final String RS_WAKEUP_CMD_NAVIGATION_OPEN = "RS_WAKEUP_CMD_NAVIGATION_OPEN";// 导航-打开
    public static final String RS_WAKEUP_CMD_NAVIGATION_CLOSE = "RS_WAKEUP_CMD_NAVIGATION_CLOSE";// 导航-关闭

    public static final String RS_WAKEUP_CMD_APP_OPEN_WIFI = "RS_WAKEUP_CMD_APP_OPEN_WIFI";// WIFI-打开
    public static final String RS_WAKEUP_CMD_APP_CLOSE_WIFI = "RS_WAKEUP_CMD_APP_CLOSE_WIFI";// WIFI-关闭

    public static final String RS_WAKEUP_CMD_VOLUME_MUTE = "RS_WAKEUP_CMD_VOLUME_MUTE";// 音量-静音
    public static final String RS_WAKEUP_CMD_VOLUME_UNMUTE = "RS_WAKEUP_CMD_VOLUME_UNMUTE";// 音量-取消静音

    public static final String RS_WAKEUP_CMD_SCREEN_OPEN = "RS_WAKEUP_CMD_SCREEN_OPEN";// 屏幕-打开
    public static final String RS_WAKEUP_CMD_SCREEN_CLOSE = "RS_WAKEUP_CMD_SCREEN_CLOSE";// 屏幕-关闭

    public static final String RS_WAKEUP_CMD_APP_OPEN_BLUETOOTH = "RS_WAKEUP_CMD_APP_OPEN_BLUETOOTH";// 蓝牙-打开
    public static final String RS_WAKEUP_CMD_APP_CLOSE_BLUETOOTH = "RS_WAKEUP_CMD_APP_CLOSE_BLUETOOTH";// 蓝牙-关闭

    public static final String RS_WAKEUP_CMD_APP_OPEN_SETTINGS = "RS_WAKEUP_CMD_APP_OPEN_SETTINGS";// 系统设置-打开
    public static final String RS_WAKEUP_CMD_APP_CLOSE_SETTINGS = "RS_WAKEUP_CMD_APP_CLOSE_SETTINGS";// 系统设置-关闭

    public static final String RS_WAKEUP_CMD_VOLUME_UP = "RS_WAKEUP_CMD_VOLUME_UP";// 音量-增加
    public static final String RS_WAKEUP_CMD_VOLUME_DOWN = "RS_WAKEUP_CMD_VOLUME_DOWN";// 音量-减少

    public static final String RS_WAKEUP_CMD_APP_OPEN_YOUTUBE = "RS_WAKEUP_CMD_APP_OPEN_YOUTUBE";// Youtube视频-播放
    public static final String RS_WAKEUP_CMD_APP_CLOSE_YOUTUBE = "RS_WAKEUP_CMD_APP_CLOSE_YOUTUBE";// Youtube视频-关闭

    public static final String RS_WAKEUP_CMD_APP_OPEN_IGO = "RS_WAKEUP_CMD_APP_OPEN_IGO";// IGO导航-打开
    public static final String RS_WAKEUP_CMD_APP_CLOSE_IGO = "RS_WAKEUP_CMD_APP_CLOSE_IGO";// IGO导航-关闭
    public static final String RS_WAKEUP_CMD_APP_OPEN_SYGIC = "RS_WAKEUP_CMD_APP_OPEN_SYGIC";// SYGIC导航-打开
    public static final String RS_WAKEUP_CMD_APP_CLOSE_SYGIC = "RS_WAKEUP_CMD_APP_CLOSE_SYGIC";// SYGIC导航-关闭
    public static final String RS_WAKEUP_CMD_APP_OPEN_WAZE = "RS_WAKEUP_CMD_APP_OPEN_WAZE";// WAZE导航-打开
    public static final String RS_WAKEUP_CMD_APP_CLOSE_WAZE = "RS_WAKEUP_CMD_APP_CLOSE_WAZE";// WAZE导航-关闭
    public static final String RS_WAKEUP_CMD_APP_OPEN_GOOGLE_MAP = "RS_WAKEUP_CMD_APP_OPEN_GOOGLE_MAP";// GOOGLE_MAP导航-打开
    public static final String RS_WAKEUP_CMD_APP_CLOSE_GOOGLE_MAP = "RS_WAKEUP_CMD_APP_CLOSE_GOOGLE_MAP";// GOOGLE_MAP导航-关闭
    public static final String RS_WAKEUP_CMD_APP_OPEN_SPOTIFY = "RS_WAKEUP_CMD_APP_OPEN_SPOTIFY";// SPOTIFY音乐-打开
    public static final String RS_WAKEUP_CMD_APP_CLOSE_SPOTIFY = "RS_WAKEUP_CMD_APP_CLOSE_SPOTIFY";// SPOTIFY音乐-关闭


    public static final String RS_WAKEUP_CMD_CMD_BACK_HOME = "RS_WAKEUP_CMD_CMD_BACK_HOME";// 返回主页


    public static final String RS_WAKEUP_CMD_HELP_OPEN = "RS_WAKEUP_CMD_HELP_OPEN";// 帮助-打开


    /**
     * Declared as HashMap but built as LinkedHashMap, so iteration follows the order in which
     * parse put the keys, and that order decides the output order within one ID.
     */
    public static HashMap<String, String> mCommWakeup = new LinkedHashMap<>();
    /**
     * Each category array sets the order of its results: every phrase for the first ID comes
     * before any phrase for the second.
     */
    private static final String[] HELP = {RS_WAKEUP_CMD_HELP_OPEN};
    private static final String[] MUSIC = {RS_WAKEUP_CMD_MUSIC_PLAY, RS_WAKEUP_CMD_MUSIC_CLOSE,
            RS_WAKEUP_CMD_ONLINE_MUSIC_PLAY, RS_WAKEUP_CMD_ONLINE_MUSIC_CLOSE,
            RS_WAKEUP_CMD_MUSIC_PREVIOUS, RS_WAKEUP_CMD_MUSIC_NEXT,
            RS_WAKEUP_CMD_MUSIC_PAUSE, RS_WAKEUP_CMD_MUSIC_CONTINUE};
    private static final String[] RADIO = {RS_WAKEUP_CMD_RADIO_OPEN, RS_WAKEUP_CMD_RADIO_CLOSE,
            RS_WAKEUP_CMD_RADIO_SEARCH_FORWARD, RS_WAKEUP_CMD_RADIO_SEARCH_BACK,
            RS_WAKEUP_CMD_RADIO_PREVIOUS, RS_WAKEUP_CMD_RADIO_NEXT};
    /**
     * The call IDs are literals, not constants of this class, but they are matched against the
     * values in the same way.
     */
    private static final String[] CALL = {"RS_CALL_INCOMING_ANSWER", "RS_CALL_INCOMING_REJECT"};
    private static final String[] NAV = {RS_WAKEUP_CMD_NAVIGATION_OPEN, RS_WAKEUP_CMD_NAVIGATION_CLOSE};
    private static final String[] VIDEO = {RS_WAKEUP_CMD_VIDEO_PLAY, RS_WAKEUP_CMD_VIDEO_CLOSE,
            RS_WAKEUP_CMD_APP_OPEN_YOUTUBE, RS_WAKEUP_CMD_APP_CLOSE_YOUTUBE};
    private static final String[] SYSTEM = {RS_WAKEUP_CMD_APP_OPEN_WIFI, RS_WAKEUP_CMD_APP_CLOSE_WIFI,
            RS_WAKEUP_CMD_VOLUME_MUTE, RS_WAKEUP_CMD_VOLUME_UNMUTE,
            RS_WAKEUP_CMD_SCREEN_OPEN, RS_WAKEUP_CMD_SCREEN_CLOSE,
            RS_WAKEUP_CMD_VOLUME_UP, RS_WAKEUP_CMD_VOLUME_DOWN,
            RS_WAKEUP_CMD_APP_OPEN_BLUETOOTH, RS_WAKEUP_CMD_APP_CLOSE_BLUETOOTH,
            RS_WAKEUP_CMD_APP_OPEN_SETTINGS, RS_WAKEUP_CMD_APP_CLOSE_SETTINGS,
            RS_WAKEUP_CMD_CMD_BACK_HOME};


    public void parse(String json) {
        // Cleared before parsing, so malformed JSON makes the constructor throw before any put and
        // leaves the map empty; the exception is only printed.
        mCommWakeup.clear();
        try {
            JSONObject object = new JSONObject(json);
            Iterator<String> iterator = object.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                // optString turns non-string values into their string form and never returns null,
                // so addList can call equals on every value.
                mCommWakeup.put(key, object.optString(key));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Nested scan of ids by entries. Example: with {"play music": MUSIC_PLAY, "music on":
     * MUSIC_PLAY, "next song": MUSIC_NEXT}, MUSIC gives "play music", "music on" and then "next
     * song", quoted, because MUSIC_PLAY comes before MUSIC_NEXT in the array.
     */
    private void addList(String[] array, List<String> list) {
        for (String name : array) {
            for (Map.Entry<String, String> entry : mCommWakeup.entrySet()) {
                if (entry.getValue().equals(name)) {
                    list.add("\"" + entry.getKey() + "\"");
                }
            }
        }
    }

    public List<String> getHelpCommand() {
        return getCommand(HELP);
    }

    public List<String> getMusicCommand() {
        return getCommand(MUSIC);
    }

    public List<String> getRadioCommand() {
        return getCommand(RADIO);
    }

    public List<String> getCallCommand() {
        return getCommand(CALL);
    }

    public List<String> getNavCommand() {
        return getCommand(NAV);
    }

    public List<String> getVideoCommand() {
        return getCommand(VIDEO);
    }

    public List<String> getSystemCommand() {
        return getCommand(SYSTEM);
    }

    /**
     * Builds a new list on each call; it is empty when nothing has been parsed or when no value
     * matches the category's IDs.
     */
    public List<String> getCommand(String[] category) {
        ArrayList<String> commands = new ArrayList<>();
        addList(category, commands);
        return commands;
    }
}
