package com.lorrarix.ui.view.bean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Field set mirrored by parseData and toString: scene, sceneName, available and cmds. resId, label
 * and id are neither read nor written by either method.
 */
public class HelpTipBean {
    public int scene;
    public String sceneName;
    public String[] cmds;
    public String resId;
    public String label;
    public boolean available;
    public int id;

    /**
     * Every key is required; a missing key throws JSONException. Fields assigned before the
     * failing key keep their new values, since cmds is filled first.
     */
    public void parseData(JSONObject obj) throws JSONException {
        JSONArray arr = obj.getJSONArray("cmd");
        cmds = new String[arr.length()];
        for (int i = 0; i < cmds.length; ++i) {
            cmds[i] = arr.getString(i);
        }
        scene = obj.getInt("scene");
        sceneName = obj.getString("sceneName");
        available = obj.getBoolean("available");
    }

    public void parseData(String data) throws JSONException {
        parseData(new JSONObject(data));
    }

    @Override
    public String toString() {
        // Writes the same four keys that parseData reads, so the output can be fed back to
        // parseData(String). Returns "" if building the JSON fails or there are no cmds yet.
        try {
            JSONObject obj = new JSONObject();
            obj.put("scene", scene);
            obj.put("sceneName", sceneName);
            obj.put("available", available);
            JSONArray arr = new JSONArray();
            for (String item : cmds) {
                arr.put(item);
            }
            obj.put("cmd", arr);
            return obj.toString();
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }
        return "";
    }
}
