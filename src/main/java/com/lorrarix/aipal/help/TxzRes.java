/*
 * Loads a JSON asset that maps language codes to tables of string keys and values into a shared
 * static object, then looks strings up for the current language. getRes takes the app language, or
 * the system language when ActivateManager reports a version of 0 or below. If that language has
 * no table, it falls back to a table sharing the part before the first hyphen, then to en-US. Any
 * failure returns an empty string.
 */
package com.lorrarix.aipal.help;

import android.text.TextUtils;

import com.lorrarix.aipal.App;
import com.lorrarix.aipal.module.activate.ActivateManager;
import com.lorrarix.aipal.utils.LanguageUtils;
import com.lorrarix.aipal.utils.LogUtil;

import java.io.InputStream;
import java.util.Iterator;

import org.json.JSONObject;

public class TxzRes {

    private static final String TAG = "TxzRes";
    private static JSONObject RES;

    static {
        readResFromAsset();
    }

    public static String getRes(String resKey){
        String result = "";
        try {
            if (RES == null) {
                readResFromAsset();
                if (RES == null) {
                    return result;
                }
                // Re-entering with RES now loaded runs the lookup once; a failed reload already
                // returned above, so this cannot recurse again.
                return getRes(resKey);
            }
            String targetLang = LanguageUtils.getCurrentLanguageCode();
            String logText = "getRes: txz lang = " + targetLang;
            if (ActivateManager.getInstance().getVersion() <= 0) {
                targetLang = LanguageUtils.getSystemLanguage();
                logText = "getRes: system lang = " + targetLang;
            }
            if (!RES.has(targetLang)) {
                targetLang = getPrefixLang(targetLang);
            }
            // A key absent from the chosen table is read from en-US instead; if en-US lacks it
            // too, getString throws and the empty result is returned.
            if (RES.getJSONObject(targetLang).has(resKey)) {
                result = RES.getJSONObject(targetLang).getString(resKey);
            } else {
                result = RES.getJSONObject("en-US").getString(resKey);
            }
            LogUtil.d(TAG, logText + ", resKey=" + resKey + ", content=" + result);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    private static void readResFromAsset() {
        try (InputStream is = App.getInstance().getAssets().open("res_aipal.json")) {
            // available() is taken as the whole asset size; the loop keeps reading until that many
            // bytes are filled or the stream ends.
            int len = is.available();
            byte[] buffer = new byte[len];
            for (int idx = 0; idx < len; ) {
                int size = is.read(buffer, idx, len - idx);
                if (size < 0) {
                    break;
                }
                idx += size;
            }
            RES = new JSONObject(new String(buffer));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String getPrefixLang(String lang) {
        if (TextUtils.isEmpty(lang)) return "en-US";
        // For example "fr-CA" gives prefix "fr", and the first key in RES iteration order that
        // starts with "fr" is returned.
        String prefix = lang.split("-")[0];

        Iterator<String> iterator = RES.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            if (key.startsWith(prefix)) {
                return key;
            }
        }
        return "en-US";
    }
}
