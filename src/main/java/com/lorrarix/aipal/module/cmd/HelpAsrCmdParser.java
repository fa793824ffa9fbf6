/*
 * Turns offline and online recognition command JSON into lists of phrases per category, kept in
 * two static maps that every instance shares. Each parse clears its map and then stores only a
 * fixed set of keys, so other keys in the JSON are dropped. The getters return new lists with each
 * phrase wrapped in double quotes.
 */
package com.lorrarix.aipal.module.cmd;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HelpAsrCmdParser {
    /**
     * Static, so a parse made through any instance replaces the lists that all instances return.
     */
    private final static Map<String, List<String>> mOfflineCmds = new HashMap<>();
    private final static Map<String, List<String>> mOnlineCmds = new HashMap<>();

    /*离线*/
    public static final String TITLE_KEY_PHONE = "phone";
    public static final String TITLE_KEY_MUSIC = "music";
    public static final String TITLE_KEY_APP = "app";
    public static final String TITLE_KEY_RADIO = "radio";


    /*在线*/
    public static final String TITLE_KEY_NAV = "nav";
    public static final String TITLE_KEY_VIDEO = "video";
    public static final String TITLE_KEY_CONTROL = "control";

    public void parseOfflineCmds(String cmds) {
        // The raw Map.class target lets Gson build plain maps and lists, and the casts below are
        // unchecked.
        Map map = new Gson().fromJson(cmds, Map.class);

        // Keys missing from the JSON are stored with null values, which the getters treat the same
        // as an empty list.
        mOfflineCmds.clear();
        mOfflineCmds.put(TITLE_KEY_PHONE, (List<String>) map.get(TITLE_KEY_PHONE));
        mOfflineCmds.put(TITLE_KEY_MUSIC, (List<String>) map.get(TITLE_KEY_MUSIC));
        mOfflineCmds.put(TITLE_KEY_APP, (List<String>) map.get(TITLE_KEY_APP));
        mOfflineCmds.put(TITLE_KEY_RADIO, (List<String>) map.get(TITLE_KEY_RADIO));
    }


    public void parseOnlineCmds(String cmds) {
        Map map = new Gson().fromJson(cmds, Map.class);

        mOnlineCmds.clear();

        // Only nav and music are kept for online commands, so lookups for video or control always
        // return an empty list.
        mOnlineCmds.put(TITLE_KEY_NAV, (List<String>) map.get(TITLE_KEY_NAV));
        mOnlineCmds.put(TITLE_KEY_MUSIC, (List<String>) map.get(TITLE_KEY_MUSIC));
    }


    /**
     * Always returns a new list, never null; for example ["go home"] becomes ["\"go home\""].
     */
    public List<String> getOnlineCmdList(String titleKey) {
        final List<String> quoted = new ArrayList<>();
        final List<String> commList = mOnlineCmds.get(titleKey);
        if (commList == null || commList.isEmpty()) {
            return quoted;
        }
        for (String info : commList) {
            quoted.add("\"" + info + "\"");
        }
        return quoted;
    }


    public List<String> getOfflineCmdList(String titleKey) {
        final List<String> quoted = new ArrayList<>();
        final List<String> commList = mOfflineCmds.get(titleKey);
        if (commList == null || commList.isEmpty()) {
            return quoted;
        }
        for (String info : commList) {
            quoted.add("\"" + info + "\"");
        }
        return quoted;
    }


}
