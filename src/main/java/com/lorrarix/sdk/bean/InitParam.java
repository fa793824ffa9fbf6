/*
 * Collects the settings a caller assembles before the SDK starts: app credentials, wakeup keywords
 * and their thresholds, echo cancellation, language, request addresses, assistant window size,
 * speech voice, audio source and UI switches. Nearly every setter stores its argument and returns
 * the same instance, so calls can be chained, and every getter returns the stored value unchanged.
 * Fields declared with wrapper types start as null, which lets a reader tell "never set" apart
 * from an explicit false or zero. Primitive and string fields start at the defaults in their
 * declarations. The engine language setter is the only one that can replace its input, narrowing
 * it to two constants.
 */
package com.lorrarix.sdk.bean;

import com.lorrarix.sdk.TxzTtsManager;
import com.lorrarix.util.LogUtil;

import java.util.HashMap;
import java.util.Map;

public class InitParam {

    /**
     * Each option constant is a distinct single bit, so both can be combined in one int with
     * bitwise OR and tested one at a time with AND.
     */
    public static final int OPTION_INCOMING_TTS = 0x00000001;
    public static final int OPTION_INCOMING_ASR = 0x00000002;

    private static final String TAG = "InitParam";

    // 初始化参数
    private String appid = null;

    private String appToken = null;
    private String uuid = null;
    /**
     * Keyword arrays are stored by reference, not copied, so later edits the caller makes to the
     * array show through the getters.
     */
    private String[] mWakeupKeywords = null;
    private String[] mMainWakeupKeywords = null;
    private HashMap<String, Integer> thresholdKeyWords = null;
    private String wakeupKeywordsGrammaerPath = null;
    private boolean needAEC = false;
    private boolean compareWithRightChannel = true;
    /**
     * Null means the caller made no choice, which is distinct from an explicit true or false.
     */
    private Boolean enableChangeLanguageWithSystem = null;
    private String language = null;
    /**
     * The four request addresses start as empty strings rather than null, so reading one yields
     * null only if a caller set null explicitly.
     */
    private String ftUrl_N = "";
    private String ftUrl_P = "";
    private String ftUrl_N_free = "";
    private String ftUrl_P_free = "";
    /**
     * Width and height stay null until set, so unboxing them without a null check throws
     * NullPointerException.
     */
    private Integer mVoiceAssistantWidth;
    private Integer mVoiceAssistantHeight;
    // 是否在主界面退出后主动显示特殊形态
    private Boolean bFloatViewShow = null;
    /**
     * Starts at the same constant that setViVnLanguageId falls back to, so the default and
     * rejected input end at the same value.
     */
    private Integer mViVnLanguageId = TxzTtsManager.VSR_LANG_VIETNAMESE_VIE;
    private String mTxzTtsSpeakerName = "";
    private Map<String, String> mTtsSpeakerMap = null;
    private Map<String, Integer> mIncomingOption = null;
    @Deprecated
    private int defaultMusicToolType = 0;
    private boolean enablePlayVoiceHit = true;
    private long recordReleaseDelay = 10 * 1000L;
    /**
     * Declared as a Boolean but initialised to true rather than null, unlike the other wrapper
     * fields.
     */
    private Boolean mEnableWakeupBackground = true;
    private String mLogoPath = null;
    private int mVersion;
    private String mPackageName;
    /**
     * These three stay null until their setters run, and readers must handle that unset state.
     */
    private Boolean mForceUseUI1;
    private Integer mAudioSource = null;
    private Boolean mEnableShowRecord = null;

    public Boolean getEnableWakeupBackground() {
        return mEnableWakeupBackground;
    }

    /**
     * 是否在后台保持唤醒录音
     */
    public InitParam setEnableWakeupBackground(boolean enableWakeupBackground) {
        // The primitive argument is boxed, so once this has run the getter cannot return null.
        this.mEnableWakeupBackground = enableWakeupBackground;
        return this;
    }

    public String getAppid() {
        return appid;
    }

    /**
     * 初始化的appid
     */
    public InitParam setAppid(String appid) {
        this.appid = appid;
        return this;
    }

    public String getAppToken() {
        return appToken;
    }

    /**
     * 初始化的token
     */
    public InitParam setAppToken(String appToken) {
        this.appToken = appToken;
        return this;
    }

    public String getUuid() {
        return uuid;
    }

    /**
     * 初始化的uuid
     */
    public InitParam setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    public String[] getWakeupKeywords() {
        return mWakeupKeywords;
    }

    /**
     * 唤醒词设置
     */
    public InitParam setWakeupKeywords(String[] mWakeupKeywords) {
        this.mWakeupKeywords = mWakeupKeywords;
        return this;
    }

    public String[] getMainWakeupKeywords() {
        return mMainWakeupKeywords;
    }

    /**
     * 设置主唤醒词
     */
    public InitParam setMainWakeupKeywords(String[] mainWakeupKeywords) {
        this.mMainWakeupKeywords = mainWakeupKeywords;
        return this;
    }

    public HashMap<String, Integer> getThresholdKeyWords() {
        return thresholdKeyWords;
    }

    /**
     * 唤醒词门限设置，键为唤醒词，值为门限
     */
    public InitParam setThresholdKeyWords(HashMap<String, Integer> thresholdKeyWords) {
        this.thresholdKeyWords = thresholdKeyWords;
        return this;
    }

    public String getWakeupKeywordsGrammaerPath() {
        return wakeupKeywordsGrammaerPath;
    }

    /**
     * 设置唤醒词语法文件地址
     */
    public InitParam setWakeupKeywordsGrammaerPath(String wakeupKeywordsGrammaerPath) {
        this.wakeupKeywordsGrammaerPath = wakeupKeywordsGrammaerPath;
        return this;
    }

    public boolean isNeedAEC() {
        return needAEC;
    }

    /**
     * 是否主动打开AEC
     */
    public InitParam setNeedAEC(boolean needAEC) {
        this.needAEC = needAEC;
        return this;
    }

    public boolean isCompareWithRightChannel() {
        return compareWithRightChannel;
    }

    /**
     * 对比不带AEC回采的数据，默认开启
     */
    public InitParam setCompareWithRightChannel(boolean compareWithRightChannel) {
        this.compareWithRightChannel = compareWithRightChannel;
        return this;
    }

    public Boolean getEnableChangeLanguageWithSystem() {
        return enableChangeLanguageWithSystem;
    }

    /**
     * 设置是否使用系统语言
     */
    public InitParam setEnableChangeLanguageWithSystem(Boolean enableChangeLanguageWithSystem) {
        // Passing null returns the field to the unset state.
        this.enableChangeLanguageWithSystem = enableChangeLanguageWithSystem;
        return this;
    }

    public String getLanguage() {
        return language;
    }

    /**
     * 设置语言
     */
    public InitParam setLanguage(String language) {
        this.language = language;
        return this;
    }

    public String getFtUrl_N() {
        return ftUrl_N;
    }

    /**
     * 设置请求地址
     */
    public InitParam setFtUrl_N(String ftUrl_N) {
        this.ftUrl_N = ftUrl_N;
        return this;
    }

    public InitParam setFtUrl_N_free(String ftUrl_N_free) {
        this.ftUrl_N_free = ftUrl_N_free;
        return this;
    }

    public String getFtUrl_P() {
        return ftUrl_P;
    }

    /**
     * 设置请求地址
     */
    public InitParam setFtUrl_P(String ftUrl_P) {
        this.ftUrl_P = ftUrl_P;
        return this;
    }

    public InitParam setFtUrl_P_free(String ftUrl_P_free) {
        this.ftUrl_P_free = ftUrl_P_free;
        return this;
    }

    public Integer getVoiceAssistantWidth() {
        return mVoiceAssistantWidth;
    }

    /**
     * 设置语音助手宽度
     */
    public InitParam setVoiceAssistantWidth(Integer width) {
        this.mVoiceAssistantWidth = width;
        return this;
    }

    public Integer getVoiceAssistantHeight() {
        return mVoiceAssistantHeight;
    }

    /**
     * 设置语音助手高度
     */
    public InitParam setVoiceAssistantHeight(Integer height) {
        this.mVoiceAssistantHeight = height;
        return this;
    }


    public Boolean getbFloatViewShow() {
        return bFloatViewShow;
    }


    /**
     * 设置是否在主界面退出后切换为特殊形态
     */
    public InitParam setbFloatViewShow(Boolean bFloatViewShow) {
        this.bFloatViewShow = bFloatViewShow;
        return this;
    }


    public Integer getViVnLanguageId() {
        return mViVnLanguageId;
    }

    /**
     * 设置引擎的语言，只接受35和42，其他值按35处理
     */
    public InitParam setViVnLanguageId(int viVnLanguageId) {
        // Example: passing any other int, such as 0, logs it and stores VSR_LANG_VIETNAMESE_VIE
        // instead; no exception is thrown, so callers see the substitution only by reading the
        // getter.
        if (viVnLanguageId != TxzTtsManager.VSR_LANG_VIETNAMESE_VIE && viVnLanguageId != TxzTtsManager.LANG_VIETNAMESE_VIE_SOUTH) {
            LogUtil.d(TAG, "invalid speaker: " + viVnLanguageId);
            viVnLanguageId = TxzTtsManager.VSR_LANG_VIETNAMESE_VIE;
        }
        this.mViVnLanguageId = viVnLanguageId;
        return this;
    }

    public String getTxzTtsSpeakerName() {
        return mTxzTtsSpeakerName;
    }

    /**
     * 设置TXZ TTS播报音色
     */
    public InitParam setTxzTtsSpeakerName(String speakerName) {
        // The name is logged and then stored as given; null is accepted and replaces the
        // empty-string default.
        LogUtil.d(TAG, "setTxzTtsSpeakerName: speakerName = " + speakerName);
        this.mTxzTtsSpeakerName = speakerName;
        return this;
    }

    public Map<String, String> getTtsSpeakerMap() {
        return mTtsSpeakerMap;
    }

    /**
     * 用于设置引擎对应音色的参数
     */
    public InitParam setTtsSpeakerMap(Map<String, String> ttsSpeakerMap) {
        // The map reference is kept rather than copied, so changes the caller makes afterwards are
        // visible through the getter.
        mTtsSpeakerMap = ttsSpeakerMap;
        return this;
    }

    @Deprecated
    public int getDefaultMusicToolType() {
        return defaultMusicToolType;
    }

    /**
     * 设置通用播放工具类型
     */
    @Deprecated
    public InitParam setDefaultMusicToolType(int defaultMusicToolType) {
        this.defaultMusicToolType = defaultMusicToolType;
        return this;
    }

    public long getRecordReleaseDelay() {
        return recordReleaseDelay;
    }

    /**
     * 设置录音结束后释放资源的延迟时间，默认10000
     */
    public InitParam setRecordReleaseDelay(long recordReleaseDelay) {
        this.recordReleaseDelay = recordReleaseDelay;
        return this;
    }

    public boolean isEnablePlayVoiceHit() {
        return enablePlayVoiceHit;
    }

    /**
     * 设置是否播放唤醒打断的声音
     */
    public InitParam setEnablePlayVoiceHit(boolean enablePlayVoiceHit) {
        this.enablePlayVoiceHit = enablePlayVoiceHit;
        return this;
    }

    public Map<String, Integer> getIncomingOption() {
        return mIncomingOption;
    }

    /**
     * 设置是否代理音频
     */
    public InitParam setIncomingOption(Map<String, Integer> incomingOption) {
        // Also kept by reference; null clears the option map back to unset.
        mIncomingOption = incomingOption;
        return this;
    }


    public String getLogoPath() {
        return mLogoPath;
    }

    /**
     * 设置logo path
     */
    public InitParam setLogoPath(String logoResId) {
        this.mLogoPath = logoResId;
        return this;
    }

    /**
     * Unlike the other setters this returns void, so it cannot appear in a chain of calls.
     */
    public void setVersion(int version) {
        this.mVersion = version;
    }

    public int getVersion() {
        return mVersion;
    }

    public InitParam setPackageName(String pkgName) {
        this.mPackageName = pkgName;
        return this;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public InitParam setForceUseUI1(Boolean forceUseUI1) {
        this.mForceUseUI1 = forceUseUI1;
        return this;
    }

    public Boolean getForceUseUI1() {
        return mForceUseUI1;
    }

    /**
     * Passing null returns the audio source to the unset state.
     */
    public InitParam setAudioSource(Integer source) {
        this.mAudioSource = source;
        return this;
    }

    public Integer getAudioSource() {
        return mAudioSource;
    }

    public InitParam setEnableShowRecord(boolean enable) {
        // As with the wakeup-background setter, boxing a primitive means the field can no longer
        // become null through this method.
        mEnableShowRecord = enable;
        return this;
    }

    public Boolean getEnableShowRecord() {
        return mEnableShowRecord;
    }
}
