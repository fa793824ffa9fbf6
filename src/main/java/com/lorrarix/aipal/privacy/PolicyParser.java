/*
 * Loads a JSON document holding a user agreement and a privacy policy, preferring the file at
 * storagePath and falling back to an asset when the file is absent or fails to parse. The
 * constructor picks a language code and parses once into a PolicyData object. The getters read
 * that object, and it is null if neither source parses. Parsing substitutes the app name for
 * %APP_NAME%, then picks for each section the entry whose "lang" matches the current language, or
 * else the document's "default_lang". The content getters turn <b>...</b> markup into size and
 * color spans anew on every call.
 */
package com.lorrarix.aipal.privacy;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;

import com.lorrarix.aipal.module.activate.ActivateManager;
import com.lorrarix.aipal.utils.LanguageUtils;
import com.lorrarix.aipal.utils.LogUtil;
import com.lorrarix.appupdatecenter.utils.FileUtil;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the user agreement and privacy policy from storage, falling back to assets.
 * 1. %APP_NAME% is replaced with the app name
 * 2. text inside <b></b> is styled
 */
public class PolicyParser {
    private static final String TAG = "PolicyParser";

    private static final String BOLD_START = "<b>";
    private static final String BOLD_END = "</b>";

    private Context context;
    private String assetsPath;
    private String storagePath;
    /**
     * Kept when the appName argument is null or empty.
     */
    private String mAppName = "Toppal Service";

    PolicyData policyData;

    private String currentLang;

    class SpanIndex {
        int start;
        int end;

        public SpanIndex(int start, int end) {
            this.start = start;
            this.end = end;
        }
    }

    class PolicyData {
        String userTitle = "";
        String userContent = "";
        String policyTitle = "";
        String policyContent = "";
    }

    public PolicyParser(Context context, String assetsPath, String storagePath, String appName) {
        // Which language source is used depends on ActivateManager reporting a positive version.
        if (ActivateManager.getInstance().getVersion() > 0)
            currentLang = LanguageUtils.getCurrentLanguageCode();
        else
            currentLang = LanguageUtils.getSystemLanguageTrue();

        this.context = context;
        this.assetsPath = assetsPath;
        this.storagePath = storagePath;
        if (!TextUtils.isEmpty(appName))
            mAppName = appName;
        // Parsing reads currentLang, both paths and mAppName, so it must run after they are
        // assigned.
        policyData = getPolicyData();
    }

    public String getPrivacyTitle() {
        return policyData.policyTitle;
    }

    public Spannable getPrivacyContent(int textSize, int textColor) {
        return getBoldText(textSize, textColor, policyData.policyContent);
    }

    public String getUserTitle() {
        return policyData.userTitle;
    }

    public Spannable getUserContent(int textSize, int textColor) {
        return getBoldText(textSize, textColor, policyData.userContent);
    }

    /**
     * Strips the <b></b> tags and applies size and color to the enclosed text.
     *
     * @param originText text with <b></b> tags
     * @return styled text, or null if the tags are malformed
     */
    private Spannable getBoldText(int textSize, int textColor, String originText) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        List<SpanIndex> boldSet = new ArrayList<>();
        // Example: "a<b>bc</b>d" appends "a", records span 1 to 3, appends "bc", and ends as
        // "abcd". A stray "</b>" with no opening tag stays as literal text, and a nested "<b>" is
        // copied literally into the bold text.
        int start = 0;
        int end = 0;
        String remainText = originText;
        while ((start = remainText.indexOf(BOLD_START)) >= 0) {
            end = remainText.indexOf(BOLD_END);
            // A closing tag that appears before the next opening tag, as in "</b><b>x", is treated
            // as malformed.
            if (end < 0 || end < start) {
                LogUtil.e(TAG, "getBoldText: syntax error");
                return null;
            }
            // text before the tag
            builder.append(remainText.substring(0, start));
            String boldText = remainText.substring(start + BOLD_START.length(), end);
            // remember the span range
            boldSet.add(new SpanIndex(builder.length(), builder.length() + boldText.length()));
            // tagged text
            builder.append(boldText);
            // continue after the closing tag
            remainText = remainText.substring(end + BOLD_END.length());
        }

        // text after the last tag
        builder.append(remainText);

        // apply the styles
        for (SpanIndex span : boldSet) {
            // A size of zero or less skips the size span, and a color value of 0 skips the color
            // span. INCLUSIVE_INCLUSIVE means text inserted at either edge later joins the span.
            if (textSize > 0)
                builder.setSpan(new AbsoluteSizeSpan(textSize), span.start, span.end,
                        Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            if (textColor != 0)
                builder.setSpan(new ForegroundColorSpan(textColor), span.start, span.end,
                        Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }
        return builder;
    }

    /**
     * Reads the policy data from storage, falling back to assets.
     */
    private PolicyData getPolicyData() {
        // A storage file overrides the bundled asset whenever it exists and parses.
        PolicyData data = getPolicyDataFromTXZ();
        if (data == null) {
            LogUtil.d("PolicyParser::getPolicyData: read from [" + storagePath + "] failed," +
                    " read assets data");
            data = getPolicyDataFromAssets();
        }
        return data;
    }

    /**
     * Reads the policy data from the storage path.
     */
    private PolicyData getPolicyDataFromTXZ() {
        if (!FileUtil.isExist(storagePath)) {
            return null;
        }
        try {
            // The stream's ownership passes to getPolicyDataFromStream, which closes it.
            return getPolicyDataFromStream(new FileInputStream(storagePath));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads the policy data from assets.
     */
    private PolicyData getPolicyDataFromAssets() {
        try {
            return getPolicyDataFromStream(context.getAssets().open(assetsPath));
        } catch (IOException e) {
            e.printStackTrace();
            LogUtil.e("showTipDialog: ", e);
        }
        return null;
    }

    /**
     * Parses the policy JSON from the stream.
     *
     * @param inputStream source of the policy JSON, closed when read
     * @return parsed data, or null on failure
     */
    private PolicyData getPolicyDataFromStream(InputStream inputStream) {
        try (InputStream in = inputStream) {
            // The buffer is sized from available(). The loop copes with short reads and stops at
            // end of stream, leaving any unfilled bytes zero.
            int size = inputStream.available();
            byte[] buffer = new byte[size];
            int offset = 0;
            int length;
            while (offset < size) {
                length = inputStream.read(buffer, offset, size - offset);
                if (length < 0)
                    break;
                offset += length;
            }
            // Decoded with the platform default charset, which on Android is UTF-8.
            String result = new String(buffer);
            // The app name is used as a regex replacement string, so a $ or backslash in it
            // carries special meaning.
            result = result.replaceAll("%APP_NAME%", mAppName);
            JSONObject policyJson = new JSONObject(result);

            // A missing key throws JSONException, which is caught below and yields null, so
            // getPolicyData falls back to assets.
            String defaultLang = policyJson.getString("default_lang");
            JSONObject userObject = getLanguageData(policyJson.getJSONArray("user_agreement"),
                    currentLang, defaultLang);
            JSONObject policyObject = getLanguageData(policyJson.getJSONArray("privacy_policy"),
                    currentLang, defaultLang);
            if (policyObject == null || userObject == null)
                return null;

            PolicyData policyData = new PolicyData();
            policyData.userTitle = userObject.getString("title");
            // Two newlines are appended to each content body.
            policyData.userContent = userObject.getString("content") + "\n\n";
            policyData.policyTitle = policyObject.getString("title");
            policyData.policyContent = policyObject.getString("content") + "\n\n";
            return policyData;
        } catch (IOException e) {
            e.printStackTrace();
            LogUtil.e("showTipDialog: ", e);
        } catch (JSONException e) {
            e.printStackTrace();
            LogUtil.e("showTipDialog: parse data failed", e);
        }
        return null;
    }

    /**
     * Picks the entry for the current language, falling back to the default language.
     *
     * @param array       entries with a "lang" key
     * @param currentLang preferred language
     * @param defaultLang fallback language
     * @return matching entry, or null
     */
    private JSONObject getLanguageData(JSONArray array, String currentLang, String defaultLang)
            throws JSONException {
        LogUtil.d(TAG, "getLanguageData() called with: currentLang = [" + currentLang + "]," +
                " defaultLang = [" + defaultLang + "]");
        // Returns null only when both language codes are empty; one empty code can still match
        // through the other.
        if (TextUtils.isEmpty(currentLang) && TextUtils.isEmpty(defaultLang))
            return null;

        JSONObject currentObject = null, defaultObject = null;
        // Later entries overwrite earlier ones with the same lang, so the last match wins. An
        // entry equal to both codes fills only currentObject. Example: current "fr" and default
        // "en" with entries "en" and "zh" returns the "en" entry. An entry lacking "lang" throws,
        // which makes the whole parse return null.
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            String lang = json.getString("lang");
            if (TextUtils.isEmpty(lang))
                continue;
            if (lang.equals(currentLang))
                currentObject = json;
            else if (lang.equals(defaultLang))
                defaultObject = json;
        }

        return currentObject == null ? defaultObject : currentObject;
    }

}
