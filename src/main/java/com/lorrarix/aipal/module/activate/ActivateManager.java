/*
 * Singleton that tracks an activation version and drives the status of three voice cards, tied to
 * ability codes 1, 5 and 7, plus the state of a dialog focused on one card. initialize must run
 * first, since it builds the cards and the per-card dialog state array and hooks language changes
 * to refreshState. A version change resets dialog states from that index upward, notifies version
 * listeners and re-dispatches all three abilities against the version and language support.
 * startQuery polls over HTTP, and its auth reply sets how many leading cards count as activating.
 * The download, restart and show calls then rewrite those cards' states and push the focused
 * card's state to the dialog listener.
 */
package com.lorrarix.aipal.module.activate;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import com.lorrarix.aipal.App;
import com.lorrarix.aipal.utils.HttpPolling;
import com.lorrarix.aipal.utils.LanguageUtils;
import com.lorrarix.aipal.utils.LogUtil;
import com.lorrarix.sdk.TxzSelfMarketingManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivateManager {

    private static final String TAG = "ActivateManager";

    private static final ActivateManager mInstance = new ActivateManager();

    public static ActivateManager getInstance() {
        return mInstance;
    }

    private static final int VOICE_CARD_NUM = 3;
    private VoiceCard[] mVoiceCards;
    private IActivateListener mActivateListener;
    /**
     * -1 until a version is set; 0 to 3 select the free, basic, standard or premium callback in
     * notifyVersion, and 1 or more is reported to onInitCore as activated.
     */
    private int version = -1;
    /**
     * Number of leading cards, counted from index 0, treated as activating; set from the auth
     * reply in startQuery and used as the loop bound for bulk dialog state updates.
     */
    private int mActivatingCardIndex;
    /**
     * One IDialogStatusListener STATE value per card; null until initialize runs.
     */
    private int[] mDialogState;
    /**
     * Card whose dialog state is pushed to the dialog listener; set by notifyDialogType and 0
     * until then.
     */
    private int mDialogIndex;
    private final List<IVersionListener> versionListenerList = new ArrayList<>();
    private long downloadLang;
    private boolean startDownload;
    private long availableLangList;
    /**
     * Set through notifyDialogState; download and both show calls return false without touching
     * the dialog listener while it is false.
     */
    private boolean bDialogShow = false;

    private IDialogStatusListener mDialogStatusListener;


    private ActivateManager() {
    }

    public void initialize() {
        mVoiceCards = new VoiceCard[VOICE_CARD_NUM];
        for (int i = 0; i < mVoiceCards.length; i++) {
            mVoiceCards[i] = new VoiceCard(i);
        }

        mDialogState = new int[VOICE_CARD_NUM];
        LanguageUtils.registerConfigChangeListener(new LanguageUtils.ConfigChangeListener() {
            @Override
            public void onLanguageChange() {
                refreshState();
            }
        });
    }

    public void setVersion(int version) {
        LogUtil.d(TAG, "setVersion() called with: version = [" + version + "]");
        // An equal value returns early, so repeated reports neither reset dialog states nor
        // re-notify listeners.
        if (this.version == version) {
            LogUtil.d(TAG, "setVersion: version not changed");
            return;
        }
        this.version = version;
        refreshState();
    }

    private void refreshState() {
        //从当前版本号对应的位置起，重置弹框状态
        if (version >= 0) {
            // Example: version 1 resets indices 1 and 2 to STATE_QRCODE and keeps index 0; version
            // 3 or above resets nothing.
            for (int i = version; i < mDialogState.length; i++) {
                mDialogState[i] = IDialogStatusListener.STATE_QRCODE;
            }
        }
        //通知更新版本信息
        for (IVersionListener versionListener : versionListenerList) {
            notifyVersion(versionListener);
        }
        notifyStateChange();
    }

    public int getVersion() {
        return version;
    }

    public void addVersionListener(IVersionListener listener) {
        if (listener == null) {
            return;
        }
        if (versionListenerList.contains(listener)) {
            return;
        }
        // A new listener hears the current version at once; with version -1 or any value above 3
        // no callback fires.
        notifyVersion(listener);
        versionListenerList.add(listener);
    }

    public void removeVersionListener(IVersionListener listener) {
        versionListenerList.remove(listener);
    }

    private void notifyVersion(IVersionListener listener) {
        switch (version) {
            case 0:
                listener.onFreeVersion();
                break;
            case 1:
                listener.onBasicVersion();
                break;
            case 2:
                listener.onStandardVersion();
                break;
            case 3:
                listener.onPremiumVersion();
                break;
        }
    }

    public void notifyStateChange() {
        LogUtil.d(TAG, "notifyStateChange() called");
        if (mActivateListener != null) {
            // Reports whether version is 1 or more, then re-dispatches all three cards; the
            // overload below re-dispatches only the given type.
            mActivateListener.onInitCore(version >= 1);
        }
        dispatchAbility(1);

        dispatchAbility(5);
        dispatchAbility(7);
    }

    public void notifyStateChange(int type) {
        LogUtil.d(TAG, "notifyStateChange() called with: type = [" + type + "]");
        if (mActivateListener != null) {
            mActivateListener.onInitCore(version >= 1);
        }
        dispatchAbility(type);
    }

    /**
     * 根据当前版本和语种，更新对应卡片及弹框的状态
     *
     * @param type 能力类型，1、5、7 分别对应第 0、1、2 张卡片
     */
    private void dispatchAbility(int type) {
        if (type <= 0) return;
        String language = LanguageUtils.getCurrentLanguageCode();
        // active is the highest ability the version unlocks: 0, 1, 5 or 7 for versions 0 to 3, and
        // 0 for any other value.
        int active = 0;
        switch (version) {
            case 0:
                active = 0;
                break;
            case 1:
                active = 1;
                break;
            case 2:
                active = 5;
                break;
            case 3:
                active = 7;
                break;
        }

        LogUtil.d(TAG, "createEditionItemTitle: active=" + active + ", type=" + type + ", language=" + language);
        // Any type other than 1 or 5 lands on card 2 here, whereas ability2index maps it to -1.
        int index = type == 1 ? 0 : type == 5 ? 1 : 2;
        // Language support is checked first, so an unsupported ability shows as under development
        // even when the version covers it. Otherwise, version 2 gives active 5, so types 1 and 5
        // are activated and 7 is not.
        if (!LanguageUtils.isSupport(language, type)) {
            //该语种不支持此能力
            LogUtil.d(TAG, "dispatchAbility: not support");
            mVoiceCards[index].onUnderDevelopment(index);
        } else if (active >= type) {
            //激活
            int type_ = IDialogStatusListener.STATE_SUCCESS;
            // When only one language is available, the dialog gets STATE_SUCCESS_ONE_LANG instead
            // of STATE_SUCCESS.
            if (LanguageUtils.onlyOneLanguage()) {
                type_ = IDialogStatusListener.STATE_SUCCESS_ONE_LANG;
            }
            mDialogState[index] = type_;
            // Only the card the dialog currently shows pushes its new state to the dialog
            // listener.
            if (index == mDialogIndex) {
                if (mDialogStatusListener != null) {
                    mDialogStatusListener.onState(type_);
                }
            }
            mVoiceCards[index].onActivated(index);
        } else {
            // 语种支持但没授权，分为 即将激活（充值）， 待激活（充值）
            if (index < mActivatingCardIndex) {
                // 即将激活
                mVoiceCards[index].onActivating(index);
            } else {
                //待激活
                mVoiceCards[index].onToBeActivated(index);
            }
        }
    }


    public void setStatusListener(IStatusListener statusListener) {
        // Every card gets the same listener, so the cards must already be built by initialize.
        for (VoiceCard card : mVoiceCards) {
            card.registerListener(statusListener);
        }
    }

    public void removeStatusListener() {
        for (VoiceCard card : mVoiceCards) {
            card.removeStatusListener();
        }
    }

    public void registerActivateListener(IActivateListener listener) {
        this.mActivateListener = listener;
        listener.onInitCore(version >= 1);
    }

    public void removeActivateListener() {
        this.mActivateListener = null;
    }

    public void registerDialogListener(IDialogStatusListener listener) {
        this.mDialogStatusListener = listener;
    }

    public void unRegisterDialogListener() {
        this.mDialogStatusListener = null;
    }

    public void notifyDialogState(boolean show) {
        bDialogShow = show;
    }

    public boolean download(long lang, boolean downloading, long available) {
        downloadLang = lang;
        startDownload = downloading;
        this.availableLangList = available;
        // Only a started download moves activating cards to STATE_DOWNLOADING; all three values
        // are stored either way for startAdapterDownloadInterface.
        if (downloading) {
            //开始下载
            for (int i = 0; i < mActivatingCardIndex; i++) {
                mDialogState[i] = IDialogStatusListener.STATE_DOWNLOADING;
            }
        }
        // Returns false when no dialog is showing; otherwise it pushes the focused card's state
        // and returns true.
        if (!bDialogShow) return false;
        mDialogStatusListener.onState(mDialogState[mDialogIndex]);
        return true;
    }

    public long getDownloadLang() {
        return downloadLang;
    }

    public void startAdapterDownloadInterface(Activity activity) {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Opens another package's language manager activity in a new task, passing the values
        // saved by the last download call.
        intent.setComponent(new ComponentName("com.lorrarix.smartadapter", "com.lorrarix.smartadapter.ui.model.LanguageManagerActivity"));
        intent.putExtra("lang", downloadLang);
        intent.putExtra("startDownload", startDownload);
        intent.putExtra("availableLangList", availableLangList);
        activity.startActivity(intent);
    }

    public void notifyCoreIsRestart() {
        LogUtil.d(TAG, "notifyCoreIsRestart() called");
        // Only the activating cards switch to STATE_LOADING; the focused card's state is then
        // pushed.
        for (int i = 0; i < mActivatingCardIndex; i++) {
            mDialogState[i] = IDialogStatusListener.STATE_LOADING;
        }
        if (mDialogStatusListener != null) {
            mDialogStatusListener.onState(mDialogState[mDialogIndex]);
        } else {
            LogUtil.e(TAG, "notifyCoreIsRestart: listener is null");
        }
    }


    public void startQuery(int type) {
        LogUtil.d(TAG, "startQuery() called with: type = [" + type + "]");
        HttpPolling.cancel();
        HttpPolling.start(new HttpPolling.ActiveCallback() {

            @Override
            public void onLoading() {
                // The queried card goes back to STATE_QRCODE; with no dialog listener registered,
                // polling is cancelled instead.
                mDialogState[ability2index(type)] = IDialogStatusListener.STATE_QRCODE;
                if (mDialogStatusListener != null) {
                    mDialogStatusListener.onState(mDialogState[mDialogIndex]);
                } else {
                    HttpPolling.cancel();
                }
            }

            @Override
            public void onSuccess() {
            }

            @Override
            public void onAuth(JSONObject jsonObject) {
                try {
                    // Uses the ability of the first detail entry. For example, ability 5 gives
                    // index 1, so cards 0 and 1 become activating; an unknown ability gives -1 + 1
                    // = 0 activating cards.
                    int maxAbility = jsonObject.getJSONObject("lang_info").getJSONArray("detail").getJSONObject(0).getInt("ability");
                    mActivatingCardIndex = ability2index(maxAbility) + 1;
                    for (int i = 0; i < mActivatingCardIndex; i++) {
                        mVoiceCards[i].onActivating(i);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Login is requested even when parsing the reply failed.
                notifyLogin();
            }
        });
    }


    /**
     * Like notifyShowOkDialog, this marks every activating card with a success state and pushes
     * the focused card's state; the two differ only in STATE_SUCCESS versus
     * STATE_SUCCESS_ONE_LANG.
     */
    public boolean notifyShowChangeLangDialog() {
        if (!bDialogShow) return false;
        for (int i = 0; i < mActivatingCardIndex; i++) {
            mDialogState[i] = IDialogStatusListener.STATE_SUCCESS;
        }
        mDialogStatusListener.onState(mDialogState[mDialogIndex]);
        return true;
    }

    public boolean notifyShowOkDialog() {
        if (!bDialogShow) return false;
        for (int i = 0; i < mActivatingCardIndex; i++) {
            mDialogState[i] = IDialogStatusListener.STATE_SUCCESS_ONE_LANG;
        }
        mDialogStatusListener.onState(mDialogState[mDialogIndex]);
        return true;
    }

    public void notifyDialogType(int type) {
        // Types 1, 5 and 7 select cards 0, 1 and 2, and the dialog listener immediately receives
        // that card's stored state.
        mDialogIndex = ability2index(type);
        if (mDialogStatusListener != null) {
            mDialogStatusListener.onState(mDialogState[mDialogIndex]);
        }
    }

    private static void notifyLogin() {
        LogUtil.d("ActivateManager", "notify core login: ");
        TxzSelfMarketingManager.getInstance().login();
    }

    private static void notifyRestart() {
        LogUtil.d(TAG, "notify core restart: ");
        Intent intent = new Intent("com.lorrarix.aipal.notifyRestart");
        // The broadcast is limited to a single target package by setPackage.
        intent.setPackage("com.lorrarix.txz");
        App.getInstance().sendBroadcast(intent);
    }

    /**
     * Maps ability codes 1, 5 and 7 to card indices 0, 1 and 2, and anything else to -1.
     */
    private int ability2index(int ability) {
        int index = -1;
        switch (ability) {
            case 1:
                index = 0;
                break;
            case 5:
                index = 1;
                break;
            case 7:
                index = 2;
                break;
        }
        return index;
    }

    public interface IActivateListener {
        /**
         * @param result true：版本已激活（基础版及以上）   false：未激活
         */
        void onInitCore(boolean result);
    }

    public interface IVersionListener {
        /**
         * notifyVersion calls exactly one of these for version 0 to 3, and none for other values.
         */
        void onFreeVersion();

        void onBasicVersion();

        void onStandardVersion();

        void onPremiumVersion();
    }

    public interface IStatusListener {

        /**
         * 当前语种不支持该能力
         *
         * @param index 第几张卡片从0开始
         */
        void onUnderDevelopment(int index);

        /**
         * 激活后的回调
         *
         * @param index 第几张卡片从0开始
         */
        void onActivated(int index);


        /**
         * 即将可用
         *
         * @param index 第几张卡片从0开始
         */
        void onActivating(int index);

        /**
         * @param index 第几张卡片从0开始
         */
        void onToBeActivated(int index);
    }

    /**
     * 弹框状态回调
     */
    public interface IDialogStatusListener {

        /**
         * Values stored per card in mDialogState and passed to onState; refreshState and
         * startQuery reset cards to STATE_QRCODE.
         */
        int STATE_QRCODE = 0;
        int STATE_LOADING = 1;
        int STATE_SUCCESS = 2;
        int STATE_DOWNLOADING = 3;

        int STATE_SUCCESS_ONE_LANG = 4;

        void onState(int state);
    }


}
