/*
 * Keeps the app's language state in static fields and answers questions about it. A JSON config
 * passed to updateLanguageModel is parsed into LanguageModel entries, each with a language code,
 * an ability and a minimum version. isSupport, getAbility and getId then search those entries. The
 * long fields are bit masks with one bit per language: the setters store them, and hasModel and
 * onlyOneLanguage test them. Changes to the model list, the current language or the main wake-up
 * words are pushed to registered ConfigChangeListener objects. Other helpers map between language
 * codes, bit indexes, the system Locale and display names.
 */
package com.lorrarix.aipal.utils;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Log;

import com.lorrarix.aipal.App;
import com.lorrarix.aipal.module.activate.ActivateManager;
import com.lorrarix.util.LanguageUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

public class LanguageUtils {
    private static final String TAG = "LanguageUtils";
    /**
     * Rebuilt in place by updateLanguageModel and scanned from the front by the lookups, so getId
     * answers with the first entry whose code matches.
     */
    private static List<LanguageModel> list = new ArrayList<>();
    /**
     * Last config string taken by updateLanguageModel. It is stored before parsing, so the same
     * string is skipped on later calls even when its parse threw.
     */
    private static String currentLangConfig = "";
    /**
     * Each value is a single bit, 1 shifted left by the language's index. That index is what
     * getTxzLanguageId returns and what updateLanguageModel reads as the JSON id. For example,
     * dede_oversea 16 = 1 << 4, and getTxzLanguageId("de-DE") is 4.
     */
    private static final long enu_oversea = 1;  //en-US 英语1
    private static final long rur_oversea = 2;  //ru-RU 俄语2
    private static final long arw_oversea = 4;  //ar-MA 阿拉伯语3
    private static final long arg_oversea = 8;  //ar-EG 阿拉伯语4
    private static final long dede_oversea = 16;  //de-DE 德语5
    private static final long eses_oversea = 32;  //es-ES 西班牙语6
    private static final long esmx_oversea = 64;  //es-MX 西班牙语7
    private static final long frca_oversea = 128;  //fr-CA 法国人8
    private static final long frfr_oversea = 256;  //fr-FR 法国人9
    private static final long itit_oversea = 512;  //it-IT 意大利语10
    private static final long ptbr_oversea = 1024;  //pt-BR 葡萄牙语11
    private static final long ptpt_oversea = 2048;  //pt-PT 葡萄牙语12
    private static final long enau_oversea = 4096;  //en-AU 澳大利亚13
    private static final long engb_oversea = 8192;  //en-GB 英国14
    private static final long enin_oversea = 16384;  //en-IN 印度15
    private static final long trtr_oversea = 32768;  //tr-TR 土耳其语16
    private static final long idid_oversea = 65536;  //id-ID 印尼语17
    private static final long thth_oversea = 131072;  //th-TH 泰语18
    private static final long enie_oversea = 262144;  //en-IE 爱尔兰19
    private static final long enza_oversea = 524288;  //en-ZA 南非20
    private static final long ensc_oversea = 1048576;  //en-SC 塞舌尔21
    private static final long vivn_oversea = 2097152;  //vi-VN 越南语22
    private static final long fair_oversea = 4194304;  //fa-IR 波斯语23
    private static final long kokr_oversea = 8388608;  //ko-KR 韩语24
    private static final long plpl_oversea = 16777216;  //pl-PL 波兰语25
    private static final long zhhk_oversea = 33554432;  //zh-HK 粤语26
    private static final long heis_oversea = 67108864;  //he-IL 希伯来语27
    private static final long jajp_oversea = 134217728;  //ja-JP 日语28

    /**
     * Null until setMainWakeupWord stores an array, and set back to null by setCurrentLanguage.
     * The array is kept by reference and returned as is by getMainWakeupWord.
     */
    private static String[] mainWakeupWords;
    /**
     * Listeners are notified in registration order inside a for-each over this ArrayList. A
     * listener that registers or unregisters from within a callback makes that loop throw
     * ConcurrentModificationException.
     */
    private static final List<ConfigChangeListener> mListenerList = new ArrayList<>();

    /**
     * Read only by onlyOneLanguage().
     */
    private static long langList;// 激活的语言类型列表
    /**
     * Zero until setCurrentLanguage runs. getCurrentLanguageCode, getActivateLang and
     * getTxzLanguageIdTrue all derive from it.
     */
    private static long currentLanguage;// 当前语言
    /**
     * The three model masks stay zero until their setters run. hasModel tests a language bit
     * against them.
     */
    private static long asrModelList;
    private static long ttsModelList;
    private static long wakeupModelList;

    public static boolean isSupportCurrentLang(int ability) {
        return isSupport(getCurrentLanguageCode(), ability);
    }

    public static boolean isSupport(String lang, int ability) {
        try {
            // The scan goes on past a matching entry whose version is empty or above the installed
            // one, so a later entry with the same code and ability can still succeed.
            for (LanguageModel model : list) {
                if (model.code.equals(lang) && model.ability == ability) {
                    PackageInfo packageInfo = App.getInstance().getPackageManager().getPackageInfo("com.lorrarix.txz", PackageManager.GET_CONFIGURATIONS);
                    String version = packageInfo.versionName;
                    LogUtil.d(TAG, lang + ":: supportversion=" + model.version + ", localversion=" + version);
                    // Needs an entry matching both code and ability with a non-empty version.
                    // Versions are ordered part by part as numbers. Any failure in the lookup,
                    // such as the package not being installed, returns false.
                    if (!TextUtils.isEmpty(model.version) && compareVersion(version, model.version) >= 0) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /** Compares dotted versions part by part as numbers, so "3.10" is newer than "3.9". */
    private static int compareVersion(String a, String b) {
        // Worked case: "2.1" against "2.1.0" compares 2 with 2, then 1 with 1, then 0 with 0 for
        // the missing third part, so the result is 0.
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int diff = Long.compare(versionPart(x, i), versionPart(y, i));
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    private static long versionPart(String[] parts, int i) {
        // Keeps only the leading digits of a part: "1-beta" gives 1, "rc2" gives 0, and a part
        // past the end of the array gives 0. A digit run too long for a long makes parseLong
        // throw, which isSupport catches and turns into false.
        String digits = i < parts.length ? parts[i].replaceAll("\\D.*", "") : "";
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }

    //返回某一个语言的所有支持的能力
    public static List<Integer> getAbility(String language) {
        // Empty when the language has no entry. An ability listed twice in the config appears
        // twice.
        List<Integer> listAbility = new ArrayList<>();
        for (LanguageModel model : list) {
            if (model.code.equals(language)) {
                listAbility.add(model.ability);
            }
        }
        return listAbility;
    }

    /**
     * Returns the id exactly as the string read from JSON, or "-1" when no entry matches. "in-ID"
     * gives the same id as "id-ID".
     */
    public static String getId(String lang) {
        for (LanguageModel model : list) {
            if (model.code.equals(lang)) {
                return model.id;
            }
        }
        return "-1";
    }

    public static void updateLanguageModel(String config) {
        // An identical config string returns at once, so listeners are not notified a second time
        // for it.
        if (currentLangConfig.equals(config)) {
            return;
        }
        currentLangConfig = config;
        try {
            // The list is cleared before parsing. If an entry throws, for example because its id
            // is missing (optString gives "") or is not a number, the list keeps only the entries
            // before it and no listener is notified.
            list.clear();
            JSONArray array = new JSONArray(config);
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                LanguageModel model = new LanguageModel();
                model.id = object.optString("id");
                // The id is a bit index: id "4" gives 1 << 4 = 16, the same bit as dede_oversea,
                // and that mask is turned into a code. The shift is done in int, so only ids 0 to
                // 30 give a positive mask.
                model.code = getLanguageCode(1 << Integer.parseInt(model.id));
                model.ability = object.optInt("ability");
                model.version = object.optString("version");
                LogUtil.d(TAG, "updateLanguageModel: " + model.toString());
                list.add(model);
                // Indonesian is also stored under "in-ID", the legacy code that java.util.Locale
                // can report. A code built from the system Locale therefore still finds these
                // entries.
                if (model.code.equals("id-ID")) {
                    LanguageModel legacyModel = new LanguageModel();
                    legacyModel.id = model.id;
                    legacyModel.code = "in-ID";
                    legacyModel.ability = model.ability;
                    legacyModel.version = model.version;
                    LogUtil.d("updateLanguageModel: " + legacyModel.toString());
                    list.add(legacyModel);
                }
            }
            notifyLanguageChange();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fired only after a new config string has parsed without an exception.
     */
    private static void notifyLanguageChange() {
        LogUtil.d(TAG, "notifyLanguageChange: ");
        for (ConfigChangeListener listener : mListenerList) {
            listener.onLanguageModelChange();
        }
    }

    /**
     * Called from setCurrentLanguage every time, even when the same bit is set again, and from
     * notifyConfigurationChanged.
     */
    private static void notifyLanguageChangeTrue() {
        LogUtil.d(TAG, "notifyLanguageChangeTrue: ");
        for (ConfigChangeListener listener : mListenerList) {
            listener.onLanguageChange();
        }
    }

    /**
     * setMainWakeupWord calls this only when the new array differs in content from the stored one.
     */
    private static void notifyMWkChange() {
        LogUtil.d(TAG, "notifyLanguageChangeTrue: ");
        for (ConfigChangeListener listener : mListenerList) {
            listener.onMWkChange();
        }
    }

    /**
     * Acts only when ActivateManager reports a version of zero or less. In that case a system
     * language that differs from the current code fires onLanguageChange: current "en-US" with
     * system "fr-FR" notifies, while two equal codes do not.
     */
    public static void notifyConfigurationChanged() {
        String txzLang = getCurrentLanguageCode();
        String sysLang = getSystemLanguage();
        LogUtil.d(TAG, "notifyConfigurationChanged: txzLang=" + txzLang + ", sysLang=" + sysLang);
        if (ActivateManager.getInstance().getVersion() > 0) {
            return;
        }
        if (!txzLang.equals(sysLang)) {
            notifyLanguageChangeTrue();
        }
    }

    public static void setAsrModelList(long list) {
        asrModelList = list;
    }

    public static void setTtsModelList(long list) {
        ttsModelList = list;
    }

    public static void setWakeupModelList(long list) {
        wakeupModelList = list;
    }

    /**
     * Ability 1 needs only the wake-up mask to cover the language, and 5 or 7 need all three
     * masks; any other ability gives false. For example, current 4 with a wake-up mask of 6 passes
     * for ability 1, since 4 & 6 = 4.
     */
    public static boolean hasModel(long current, int ability) {
        boolean result = false;
        switch (ability) {
            case 1:
                result = checkModel(current, wakeupModelList);
                break;
            case 5:
            case 7:
                result = checkModel(current, asrModelList)
                        && checkModel(current, ttsModelList)
                        && checkModel(current, wakeupModelList);
                break;
        }
        return result;
    }

    public static long getActivateLang() {
        return currentLanguage;
    }

    public static void setLangList(long lang) {
        langList = lang;
    }

    public static boolean onlyOneLanguage() {
        return onlyOneLanguage(langList);
    }

    /**
     * The wake-up words are cleared before notifying. Listeners that read getMainWakeupWord during
     * onLanguageChange see null, and the next setMainWakeupWord call notifies even if it passes
     * the earlier words.
     */
    public static void setCurrentLanguage(long lang) {
        currentLanguage = lang;
        mainWakeupWords = null;
        notifyLanguageChangeTrue();
    }

    public static void setMainWakeupWord(String[] words) {
        // Arrays.equals compares by content and treats two nulls as equal, so setting null while
        // the field is already null sends nothing.
        if (Arrays.equals(words, mainWakeupWords)) {
            return;
        }
        mainWakeupWords = words;
        notifyMWkChange();
    }

    public static String[] getMainWakeupWord() {
        return mainWakeupWords;
    }

    /**
     * Equality uses the class and the listener's own key, so the same listener is added once.
     */
    public static void registerConfigChangeListener(LanguageUtils.ConfigChangeListener listener) {
        if (mListenerList.contains(listener)) {
            return;
        }
        mListenerList.add(listener);
    }

    /**
     * Removes by equals, which matches only the very instance that was registered, because each
     * listener's key is unique.
     */
    public static void unRegisterConfigChangeListener(LanguageUtils.ConfigChangeListener listener) {
        mListenerList.remove(listener);
    }

    public static String getCurrentLanguageCode() {
        return getLanguageCode(currentLanguage);
    }

    public static String getLanguageCode(long lang) {
        return LanguageUtil.getEngineConfig(lang);
    }

    public static int getTxzLanguageId(String lang) {
        // The map is built on every call. Its values are bit indexes that line up with the
        // *_oversea constants, and "in-ID" shares 16 with "id-ID".
        ArrayMap<String, Integer> langMap = new ArrayMap<>();
        langMap.put("en-US", 0);
        langMap.put("ru-RU", 1);
        langMap.put("ar-MA", 2);
        langMap.put("de-DE", 4);
        langMap.put("es-ES", 5);
        langMap.put("es-MX", 6);
        langMap.put("fr-CA", 7);
        langMap.put("fr-FR", 8);
        langMap.put("it-IT", 9);
        langMap.put("pt-BR", 10);
        langMap.put("pt-PT", 11);
        langMap.put("en-AU", 12);
        langMap.put("en-GB", 13);
        langMap.put("en-IN", 14);
        langMap.put("tr-TR", 15);
        langMap.put("id-ID", 16);
        langMap.put("in-ID", 16);
        langMap.put("th-TH", 17);
        langMap.put("en-IE", 18);
        langMap.put("en-ZA", 19);
        langMap.put("en-SC", 20);
        langMap.put("vi-VN", 21);
        langMap.put("fa-IR", 22);
        langMap.put("ko-KR", 23);
        langMap.put("pl-PL", 24);
        langMap.put("zh-HK", 25);
        langMap.put("he-IL", 26);
        langMap.put("ja-JP", 27);
        if (langMap.containsKey(lang)) {
            return langMap.get(lang);
        } else {
            // Fallback on the language part: "ar-EG" has no key and finds "ar-MA", giving 2. With
            // several candidates, such as for "en-CA", the pick follows ArrayMap's iteration,
            // which is ordered by key hash rather than by insertion. No match at all gives 0.
            String langPart = lang.split("-")[0];
            for (String key : langMap.keySet()) {
                if (key.startsWith(langPart)) {
                    return langMap.get(key);
                }
            }
        }
        return 0;
    }

    public static int getTxzLanguageId(long lang) {
        // Floor of log2, the index of the highest set bit: 4 gives 2 and 12 gives 3. 0 gives
        // Integer.MIN_VALUE, since -Infinity cast to int is that value, and a negative input gives
        // 0 through NaN.
        return (int) (Math.log(lang) / Math.log(2));
    }

    public static int getTxzLanguageIdTrue() {
        // With an activation version of zero or less, the index comes from the system Locale
        // string. Otherwise it comes from currentLanguage, where Math.max lifts the MIN_VALUE that
        // a zero mask gives up to 0.
        if (ActivateManager.getInstance().getVersion() <= 0) {
            return getTxzLanguageId(getSystemLanguage());
        }
        return Math.max(getTxzLanguageId(currentLanguage), 0);
    }

    public static String getSystemLanguage() {
        Resources resources = App.getInstance().getResources();
        Configuration configuration = resources.getConfiguration();
        // Configuration.locale is the primary locale. A Locale without a country yields a string
        // such as "en-", which matches no entry exactly and falls through to the prefix fallbacks.
        Locale sysLocal = configuration.locale;
        String language = sysLocal.getLanguage();
        String region = sysLocal.getCountry();
        return language + "-" + region;
    }

    public static String getSystemLanguageTrue() {
        List<String> mSupportList = new ArrayList<>();
        mSupportList.add("en-US");
        mSupportList.add("ru-RU");
        mSupportList.add("ar-MA");
        mSupportList.add("de-DE");
        mSupportList.add("es-ES");
        mSupportList.add("es-MX");
        mSupportList.add("fr-CA");
        mSupportList.add("fr-FR");
        mSupportList.add("it-IT");
        mSupportList.add("pt-BR");
        mSupportList.add("pt-PT");
        mSupportList.add("en-AU");
        mSupportList.add("en-GB");
        mSupportList.add("en-IN");
        mSupportList.add("tr-TR");
        mSupportList.add("id-ID");
        mSupportList.add("in-ID");
        mSupportList.add("th-TH");
        mSupportList.add("en-IE");
        mSupportList.add("en-ZA");
        mSupportList.add("en-SC");
        mSupportList.add("vi-VN");
        mSupportList.add("fa-IR");
        mSupportList.add("ko-KR");
        mSupportList.add("pl-PL");
        mSupportList.add("zh-HK");
        mSupportList.add("he-IL");
        mSupportList.add("ja-JP");
        String sysLang = getSystemLanguage();
        if (mSupportList.contains(sysLang)) {
            return sysLang;
        }
        Log.d(TAG, "getSystemLanguageTrue: sysLang=" + sysLang);
        // An unlisted code takes the first entry, in the order added, that shares its language
        // part: "en-CA" gives "en-US" and "ar-EG" gives "ar-MA". With no such entry the answer is
        // "en-US".
        String lang = sysLang.split("-")[0];
        for (String key : mSupportList) {
            if (key.startsWith(lang)) {
                return key;
            }
        }
        return "en-US";
    }

    public static boolean onlyOneLanguage(long lang) {
        // 最高位bit的位置，只有一个bit为1时2的该次幂等于原值
        int onlyOne = (int) (Math.log(lang) / Math.log(2));
        // Example: 8 gives index 3 and 2^3 = 8, so true; 12 gives 3 and 8 ≠ 12, so false. 0 gives
        // index Integer.MIN_VALUE, whose power is 0.0, so 0 also counts as true.
        double read = Math.pow(2, onlyOne);
        return lang == (long) read;
    }

    /**
     * True when every bit of current is also set in list: 5 against 4 gives 4, not 5, so false. A
     * current of 0 always passes.
     */
    private static boolean checkModel(long current, long list) {
        return ((current & list) == current);
    }

    public static String getNativeName(long lang) {
        return getNativeName(getLanguageCode(lang));
    }

    public static String getNativeName(String code) {
        if (TextUtils.isEmpty(code)) {
            return "";
        }
        // Codes outside the switch, including "in-ID", give the empty string.
        switch (code) {
            case "en-US":
                return "English (United States)";
            case "ru-RU":
                return "Русский (Россия)";
            case "ar-MA":
                return "العربية (المغرب)";
            case "ar-EG":
                return "العربية (مصر)";
            case "de-DE":
                return "Deutsch (Deutschland)";
            case "es-ES":
                return "Español (España)";
            case "es-MX":
                return "Español (México)";
            case "fr-CA":
                return "Français (Canada)";
            case "fr-FR":
                return "Français (France)";
            case "it-IT":
                return "Italiano (Italia)";
            case "pt-BR":
                return "Português (Brasil)";
            case "pt-PT":
                return "Português (Portugal)";
            case "en-AU":
                return "English (Australia)";
            case "en-GB":
                return "English (United Kingdom)";
            case "en-IN":
                return "English (India)";
            case "tr-TR":
                return "Türkçe (Türkiye)";
            case "id-ID":
                return "Indonesia (Indonesia)";
            case "th-TH":
                return "ไทย (ไทย)";
            case "en-IE":
                return "English (Ireland)";
            case "en-ZA":
                return "English (South Africa)";
            case "en-SC":
                return "English (Seychelles)";
            case "vi-VN":
                return "Tiếng Việt (Việt Nam)";
            case "fa-IR":
                return "فارسی(ایران)";
            case "ko-KR":
                return "한국어(대한민국)";
            case "pl-PL":
                return "polski (Polska)";
            case "zh-HK":
                return "中文（中国香港特别行政区）";
            case "he-IL":
                return "עברית (ישראל)";
            case "ja-JP":
                return "日本語 (日本)";
            default:
                return "";
        }
    }

    /**
     * Shared counter for listener keys. incrementAndGet starts keys at 1 and keeps them distinct
     * even across threads.
     */
    private static final AtomicLong sNextKey = new AtomicLong();

    /**
     * Subclasses override only the callbacks they need, since each default does nothing.
     */
    public static abstract class ConfigChangeListener {
        /**
         * A number of its own for each listener. It is the only field equals and hashCode use.
         */
        long key = sNextKey.incrementAndGet();

        public void onMWkChange() {
        }

        public void onLanguageChange() {
        }

        public void onLanguageModelChange() {
        }

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;
            LanguageUtils.ConfigChangeListener that = (LanguageUtils.ConfigChangeListener) o;
            return key == that.key;
        }

        @Override
        public int hashCode() {
            return Objects.hash(key);
        }
    }

    /**
     * One config entry. Its code is derived from id rather than read from JSON, and version is the
     * lowest installed version that isSupport accepts.
     */
    public static class LanguageModel {
        public int ability;
        public String id;
        public String code;
        public String version;

        @Override
        public String toString() {
            return "[" +
                    "ability=" + ability +
                    ", id=" + id +
                    ", code=" + code +
                    ", version=" + version +
                    ']';
        }
    }
}
