/*
 * Client-side base for a wakeup and speech manager that drives a separate "com.lorrarix.txz"
 * package through TaskDispatcher invokes. initialize stores the context, parameters and listener,
 * then waits for a connection callback. When connected, onReconnectTXZ sends the init parameters
 * through reinit and sendSdkInit if not yet initialized, or, if already initialized, refreshes the
 * sibling managers and replays settings. Replies come back as commands through dispatchCommand
 * into handleCommand, which fires OnWakeupListener and OnEventListener callbacks; "initSuccess"
 * sets inited and replays keywords. Most setters cache their value in a nullable field before
 * sending, so each reconnect can resend it; mState records the last lifecycle step (1 init, 3
 * exit, 4 start, 5 stop).
 */
package com.lorrarix.sdk;

import app.assets.TaskDispatcher;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.util.AndroidRuntimeException;

import com.lorrarix.sdk.bean.InitParam;
import com.lorrarix.sdk.service.TXZService;
import com.lorrarix.util.AppLogicUtil;
import com.lorrarix.util.GsonUtil;
import com.lorrarix.util.LogUtil;
import com.lorrarix.util.SharedPreferenceUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/***
 * 
 * 自定义唤醒词以及语音识别功能的基类
 * 
 **/
public abstract class BaseWakeupManager {

    /**
     * Custom keywords last passed to updateWakeupKeywords; keywordsSet tells onInit to resend them
     * after each successful init, and resetKeywords clears both.
     */
    private String[] keywords = null;
    private boolean keywordsSet = false;
    /**
     * mainKeywordsSet becomes true even when null was passed, so onInit can later call
     * updateMainWakeupWords(null), which clears initParam's main words but sends nothing.
     */
    private String[] mainKeywords = null;
    private boolean mainKeywordsSet = false;
    /**
     * Boxed settings from here down stay null until their setter runs; onReconnectTXZ skips null
     * ones and resends the rest, so null means "never set" rather than false or zero.
     */
    private Integer logcatLevel = null;
    private Integer wakeupThreshold = null;
    private ArrayList<String> configPaths = null;
    private Boolean bFloatViewShow = null;
    private Boolean helpFloatWindow = null;
    private Boolean floatViewAutoAdjust = null;
    private Boolean helpGpsCheck = null;
    private Boolean mEnableWakeupBackground = null;

    private Boolean showHelpTips = null;



    /**
     * 错误码  唤醒引擎初始化成功
     */
    public static final int ERROR_SUCCESS = 0;
    /**
     * 错误码  唤醒引擎已经初始化成功
     */
    public static final int ERROR_INITIALIZED = 1;

    /**
     * mContext and initParam both non-null mark that initialize has already run; exit sets them
     * back to null so initialize can run its full path again.
     */
    protected Context mContext;
    /**
     * Changed only by onInit, which runs on the "initSuccess"/"initFail" commands and on exit, not
     * by the return value of initialize.
     */
    protected boolean inited = false;
    protected OnWakeupListener wakeupListener;
    protected OnEventListener eventListener;
    protected InitParam initParam;
    /**
     * 专用于记录当前状态
     */
    protected int mState = 2;

    /**
     * Package-private, so only subclasses inside com.lorrarix.sdk can be created.
     */
    BaseWakeupManager() {
    }

    /**
     * 服务连接监听
     */
    public interface OnWakeupListener {
        /**
         * 唤醒引擎初始化之后被调用
         * @param isSuccess true表示初始化成功，false为失败
         */
        void onInit(boolean isSuccess);

        /**
         * 发生唤醒行为时被调用,
         * @param keyword 唤醒之后的词
         * @param doWhat  唤醒之后要做的事情
         */
        void onWakeUp(String keyword, String doWhat);
    }

    /**
     *  是否初始化成功
     * @return true表示初始化成功，false表示初始化失败
     */
    public boolean isInitedSuccess() {
        // Reflects the last init result reported back through handleCommand, so it is false
        // between initialize returning ERROR_SUCCESS and the "initSuccess" command arriving.
        return inited;
    }

    /**
     * 初始化唤醒分析引擎,可重复调用
     *
     * @param context      上下文信息
     * @param param        初始化参数
     * @param wakeupListener 事件监听
     * @return
     *
     * @see #ERROR_SUCCESS 初始化成功，可调用各个事务function函数了
     * @see #ERROR_INITIALIZED 引擎已经初始化，重复调用了
     *
     */
    public int initialize(Context context, InitParam param, OnWakeupListener wakeupListener) {
        LogUtil.d("BaseWakeupManager", "initialize engine 3.3.1_0918_1");
        // A null context or param throws before any field is touched, so a failed call leaves the
        // manager state unchanged.
        if (null == context || null == param)
            throw new AndroidRuntimeException("Context or InitParam == null");
        // The package name and version 1 are written into the caller's param on every call,
        // including repeat calls that go on to return ERROR_INITIALIZED.
        param.setPackageName(context.getPackageName());
        param.setVersion(1);
        // getApplicationContext must return an Application, or this cast throws
        // ClassCastException.
        AppLogicUtil.init((Application) context.getApplicationContext());
        // Repeat call: the new param and listener are ignored; if the link is down only a
        // reconnect listener is added, and ERROR_INITIALIZED is returned either way.
        if (null != mContext && null != initParam) {
            // 检测连接状态
            if (!TaskDispatcher.getInstance().isConnected("com.lorrarix.txz")) {
                TaskDispatcher.getInstance().addConnectionListener("com.lorrarix.txz", this::onTxzReconnected);
            } else {
                LogUtil.w("BaseWakeupManager", "already initialized...");
            }
            return ERROR_INITIALIZED;
        }
        LogUtil.init();
        LogUtil.d("BaseWakeupManager", "initialize engine 3.3.1_0918_1");
        // 设置正在初始化
        mState = 1;
        mContext = context;
        this.initParam = param;
        this.wakeupListener = wakeupListener;
        // ERROR_SUCCESS only means the request is queued; the connect callback leads through
        // onReconnectTXZ to reinit, and the real outcome reaches wakeupListener.onInit later.
        TaskDispatcher.getInstance().addConnectionListener("com.lorrarix.txz", this::onTxzConnected);
        return ERROR_SUCCESS;
    }

    /**
     * One shared lambda instance, so each sendSdkInit registers the same processor object for the
     * "txz.event." prefix.
     */
    private final TXZService.CommandProcessor commandProcessor = (pkg, cmds, data) -> dispatchCommand(pkg, cmds, data);

    /**
     * Listener registered by a repeat initialize while the link was down; it runs the same path as
     * onTxzConnected.
     */
    private void onTxzReconnected() {
        LogUtil.logd("has been connected with txz");
        onReconnectTXZ();
    }

    // 连接txz服务
    private void onTxzConnected() {
        // Listener registered by the first initialize; onReconnectTXZ decides whether to send init
        // or only resend settings.
        LogUtil.logd("has been connected with txz");
        onReconnectTXZ();
    }

    /**
     * The processor is registered before the init request is sent, so the "initSuccess" or
     * "initFail" reply can be handled; the invoke's own response callback only logs.
     */
    private void sendSdkInit() {
        // 注册各种命令来源
        TXZService.setCommandProcessor("txz.event.", commandProcessor);
        // 发送初始化信息
        TaskDispatcher.getInstance().sendInvokeForResult("com.lorrarix.txz", "txz.sdk.init.oversea", GsonUtil.toJson(initParam).getBytes(), new TaskDispatcher.ResponseCallback() {
            @Override
            public void onGetInvokeResponse(TaskDispatcher.TxzReply reply) {
                LogUtil.logd("sdk has init connected with txz");
            }
        });
    }

    /**
     * Commands from any package other than "com.lorrarix.txz" are dropped with a null reply before
     * reaching handleCommand.
     */
    private byte[] dispatchCommand(String packageName, String commandId, byte[] data) {
        if (!packageName.equals("com.lorrarix.txz")) {
            return null;
        }
        LogUtil.logd("command processor command = " + commandId);
        return handleCommand(packageName, commandId, data);
    }

    /**
     * 设置是否强制后台运行
     * @param bForce
     */
    public void forceBackground(boolean bForce) {
        // Sent, saved to SharedPreferences and applied to the dispatcher, but not cached in a
        // field, so onReconnectTXZ does not resend it.
        TaskDispatcher.getInstance().sendInvoke("com.lorrarix.txz", "txz.sdk.forceBackground", (bForce + "").getBytes());
        SharedPreferenceUtil.putBoolean(AppLogicUtil.get(), SharedPreferenceUtil.KEY_SERVICE_FORCE_BACKGROUND, bForce);
        TaskDispatcher.getInstance().setForceBackground(bForce);
    }

    /**
     * Plain string comparison chain; an unknown command and most known ones fall through to a null
     * reply, and only the fm/am "getSuccessRes" queries return bytes.
     */
    private byte[] handleCommand(String pkg, String cmd, byte[] data) {
        if ("initSuccess".equals(cmd)) {
            onInit(true);
        } else if ("initFail".equals(cmd)) {
            onInit(false);
        } else if ("onWakeup".equals(cmd)) {
            // The payload must be JSON with both "text" and "result"; if either is missing,
            // getString throws, the exception is printed, and no callback fires.
            if (data != null) {
                try {
                    JSONObject object = new JSONObject(new String(data));
                    String keyword = object.getString("text");
                    String action = object.getString("result");
                    if (wakeupListener!=null){
                        wakeupListener.onWakeUp(keyword, action);
                    } else {
                        LogUtil.e("BaseWakeupManager","mEventListener is null");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }  else if ("changeLanguage".equals(cmd)){
            // The payload is decoded with Gson as a JSON string; null is dropped here, and
            // notifyLanguageChanged also drops an empty one.
            String language = GsonUtil.fromJson(data,String.class);
            if (language!=null){
                notifyLanguageChanged(language);
            }
        } else if ("buildInfo".equals(cmd)) {
            // Parsing then calling toString re-serializes the payload, so invalid JSON never
            // reaches the listener; the "listener is null" log also appears when the JSON is
            // empty.
            String build = null;
            if (data == null) {
                return null;
            }
            try {
                JSONObject jsonObject = new JSONObject(new String(data));
                build = jsonObject.toString();
                if (!TextUtils.isEmpty(build) && this.eventListener!=null){
                    this.eventListener.onEvent(Constants.EVENT_CALLBACK_BUILD_INFO, build);
                } else {
                    LogUtil.e("BaseWakeupManager","mEventListener is null");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else if ("config".equals(cmd)) {
            if (data == null) {
                return null;
            }
            try {
                JSONObject jsonObject = new JSONObject(new String(data));
                // Both keys are required; if either is missing, neither event fires, and each long
                // is sent as decimal text, for example 3 becomes "3".
                long currentWakeupEngine = jsonObject.getLong("currentWakeupEngine");
                long availableWakeupEngine = jsonObject.getLong("availableWakeupEngine");
                if (this.eventListener!=null){
                    this.eventListener.onEvent(Constants.EVENT_CALLBACK_CURRENT_WAKEUP_ENGINE, ""+currentWakeupEngine);
                    this.eventListener.onEvent(Constants.EVENT_CALLBACK_AVAILABLE_WAKEUP_ENGINE, ""+availableWakeupEngine);
                } else {
                    LogUtil.e("BaseWakeupManager","mEventListener is null");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        else if ("sdkFloatViewConfig".equals(cmd)) {
            if (data == null) {
                return null;
            }
            try {
                JSONObject jsonObject = new JSONObject(new String(data));
                long floatViewConfig = jsonObject.getLong("sdkFloatViewConfig");
                if (this.eventListener!=null){
                    this.eventListener.onEvent(Constants.EVENT_CALLBACK_SDKFLOATVIEW_CONFIG, ""+floatViewConfig);
                } else {
                    LogUtil.e("BaseWakeupManager","mEventListener is null");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        else if ("languageAbility".equals(cmd)) {
            if (data == null) {
                return null;
            }
            try {
                JSONObject jsonObject = new JSONObject(new String(data));
                long languageAbility = jsonObject.getLong("languageAbility");
                if (this.eventListener!=null){
                    this.eventListener.onEvent(Constants.EVENT_CALLBACK_VOICE_EDITION, ""+languageAbility);
                } else {
                    LogUtil.e("BaseWakeupManager","mEventListener is null");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else if ("onReconnect".equals(cmd)) {
            // txz服务连接上了
            onReconnectTXZ();
        } else if ("onCommand".equals(cmd)) {
            if (data == null) {
                return null;
            }
            try {
                JSONObject jsonObject = new JSONObject(new String(data));
                String realData = jsonObject.getString("data");
                String command = jsonObject.getString("cmd");
                String type = jsonObject.getString("type");
                // getString throws when "type" is absent, so all three keys must be present; an
                // empty type goes to the untyped onCommand.
                if (TextUtils.isEmpty(type)) {
                    TxzAsrManager.getInstance().onCommand(realData, command);
                } else {
                    TxzAsrManager.getInstance().onTypedCommand(type, realData, command);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if ("fm.getSuccessRes".equals(cmd)) {
            // The primary tool wins over the secondary; if both are null, control falls through to
            // the final null reply.
            TxzAsrManager.FmTool fmTool = TxzAsrManager.getInstance().getFmTool();
            if (fmTool.fmPrimary != null) {
                return fmTool.fmPrimary.getSuccessRes().getBytes();
            } else if (fmTool.fmSecondary != null) {
                return fmTool.fmSecondary.getSuccessRes().getBytes();
            }

        } else if ("fm.toFmFreq".equals(cmd)) {
            // The frequency is sent on as Float's string form, for example 98.5 becomes "98.5"; a
            // payload that decodes to null is ignored.
            Float freq = GsonUtil.fromJson(data, Float.class);
            if (freq != null) {
                TxzAsrManager.FmTool fmTool = TxzAsrManager.getInstance().getFmTool();
                if (fmTool.fmPrimary != null) {
                    fmTool.fmPrimary.process(freq + "");
                } else if (fmTool.fmSecondary != null) {
                    fmTool.fmSecondary.process(freq + "");
                }
            }
        } else if ("am.getSuccessRes".equals(cmd)) {
            TxzAsrManager.FmTool fmTool = TxzAsrManager.getInstance().getFmTool();
            if (fmTool.amPrimary != null) {
                return fmTool.amPrimary.getSuccessRes().getBytes();
            } else if (fmTool.amSecondary != null) {
                return fmTool.amSecondary.getSuccessRes().getBytes();
            }
        } else if ("am.toAmFreq".equals(cmd)) {
            // AM uses an Integer, so 1008 is sent on as "1008".
            Integer freq = GsonUtil.fromJson(data, Integer.class);
            if (freq != null) {
                TxzAsrManager.FmTool fmTool = TxzAsrManager.getInstance().getFmTool();
                if (fmTool.amPrimary != null) {
                    fmTool.amPrimary.process(freq + "");
                } else if (fmTool.amSecondary != null) {
                    fmTool.amSecondary.process(freq + "");
                }
            }
        } else if("wakeup.defaultCmd".equals(cmd)){
            if (data == null) {
                return null;
            }
            // 未停止时重启唤醒
            if (mState != 5) {
                stopWakeup();
                startWakeup();
            }

            if (this.eventListener!=null){
                this.eventListener.onEvent(Constants.EVENT_CALLBACK_DEFAULT_WAKEUP_WORD_MAP, new String(data));
            } else {
                LogUtil.e("BaseWakeupManager","mEventListener is null");
            }
        } else if("engineInfo".equals(cmd)){
            if (data == null) {
                return null;
            }
            if (this.eventListener!=null){
                this.eventListener.onEvent(Constants.EVENT_CALLBACK_ENGINE_TYPE, new String(data));
            } else {
                LogUtil.e("BaseWakeupManager","mEventListener is null");
            }
        } else if("guide".equals(cmd)){
            if (data == null) {
                return null;
            }
            if (this.eventListener!=null){
                this.eventListener.onEvent(Constants.EVENT_CALLBACK_GUIDE_TIPS, new String(data));
            } else {
                LogUtil.e("BaseWakeupManager","mEventListener is null");
            }
        } else if("wakeup.allCmd".equals(cmd)){
            if (data == null) {
                return null;
            }
            if (this.eventListener!=null){
                this.eventListener.onEvent(Constants.EVENT_CALLBACK_ALL_WAKEUP_TIPS, new String(data));
            } else {
                LogUtil.e("BaseWakeupManager","mEventListener is null");
            }
        } else if("guide.offline".equals(cmd)){
            if (data == null) {
                return null;
            }
            if (this.eventListener!=null){
                this.eventListener.onEvent(Constants.EVENT_CALLBACK_OFFLINE_TIPS, new String(data));
            } else {
                LogUtil.e("BaseWakeupManager","mEventListener is null");
            }
        } else if("guide.online".equals(cmd)){
            if (data == null) {
                return null;
            }
            if (this.eventListener!=null){
                this.eventListener.onEvent(Constants.EVENT_CALLBACK_ONLINE_TIPS, new String(data));
            } else {
                LogUtil.e("BaseWakeupManager","mEventListener is null");
            }
        } else if("enableHelpFloatView".equals(cmd)){
            if (data == null) {
                return null;
            }
            if (this.eventListener!=null){
                this.eventListener.onEvent(Constants.EVENT_CALLBACK_HELP_FLOAT_VIEW_ENABLE, new String(data));
            } else {
                LogUtil.e("BaseWakeupManager","mEventListener is null");
            }
        } else if("activate.success".equals(cmd)){
            if (data == null) {
                return null;
            }
            if (this.eventListener!=null){
                this.eventListener.onEvent(Constants.EVENT_CALLBACK_ACTIVATE_SUCCESS, new String(data));
            } else {
                LogUtil.e("BaseWakeupManager","mEventListener is null");
            }
        } else if("wakeup.mainWk".equals(cmd)){
            if (data == null) {
                return null;
            }
            if (this.eventListener!=null){
                this.eventListener.onEvent(Constants.EVENT_CALLBACK_MAIN_WAKEUP_WORDS, new String(data));
            } else {
                LogUtil.e("BaseWakeupManager","mEventListener is null");
            }
        } else if("wakeup.incomingCmd".equals(cmd)){//电话场景唤醒词唤醒
            if (data == null) {
                return null;
            }
            if (this.eventListener!=null){
                this.eventListener.onEvent(Constants.EVENT_CALLBACK_WAKEUP_INCOMING_CMD, new String(data));
            } else {
                LogUtil.e("BaseWakeupManager","mEventListener is null");
            }
        } else if(cmd.startsWith("sdkFloatView.")){// 悬浮窗
            if (this.eventListener!=null){
                String buttonEvent = cmd.substring(13);
                this.eventListener.onEvent(Constants.EVENT_CALLBACK_SDK_FLOAT_VIEW_SHOW, buttonEvent);
            } else {
                LogUtil.e("BaseWakeupManager","mEventListener is null");
            }
        }

        // Shared exit for every command that produces no reply payload.
        return null;

    }

    /**
     * The inited branch resends init except in states 2 and 3, notifies every sibling manager,
     * then replays the cached settings; when not inited, it runs reinit unless exit set state 3.
     */
    protected void onReconnectTXZ() {
        LogUtil.logd("onReconnectTXZ " + inited + "/" + mState);
        if (inited) {
            if (mState != 3 && mState != 2) {
                sendSdkInit();
            }
            TxzAsrManager.getInstance().onReconnectTXZ();
            TxzCallManager.getInstance().onReconnectTXZ();
            TxzAppManager.getInstance().onReconnectTXZ();
            TxzMusicManager.getInstance().onReconnectTXZ();
            TxzTtsManager.getInstance().onReconnectTXZ();
            TXZNavManager.getInstance().onReconnectTXZ();
            TxzStatusManager.getInstance().onReconnectTXZ();
            TXZResourceManager.INSTANCE.onReconnectTXZ();
            TxzLicenseManager.getInstance().onReconnectTXZ();
            TxzSceneManager.INSTANCE.onReconnectTXZ();
            // 对话框
            TXZDialogManager.INSTANCE.onReconnectTXZ();
            // 界面管理
            TxzUiConfigManager.getInstance().onReconnect();
            // Each replay goes through the public setter, which stores the same value again and
            // resends it.
            if (logcatLevel != null) {
                setLogcatLevel(logcatLevel);
            }
            if (wakeupThreshold != null) {
                setWakeupThreshold(wakeupThreshold);
            }
            if (configPaths != null) {
                addConfigPathList(configPaths);
            }
            // Tri-state: null sends nothing, true reopens the float view, false closes it.
            if (bFloatViewShow != null) {
                if (bFloatViewShow) {
                    openFloatView();
                } else {
                    closeFloatView();
                }
            }
            if (helpFloatWindow != null) {
                enableHelpFloatWindow(helpFloatWindow);
            }
            if (floatViewAutoAdjust != null) {
                enableFloatViewAutoAdjust(floatViewAutoAdjust);
            }
            if (helpGpsCheck != null) {
                enableHelpGpsCheck(helpGpsCheck);
            }
            if (showHelpTips != null) {
                setShowHelpTips(showHelpTips);
            }
            if (mEnableWakeupBackground != null) {
                setEnableWakeupBackground(mEnableWakeupBackground);
            }
            return;
        }
        // After exit (state 3), a later connection does not trigger init again; initialize must be
        // called.
        if (mState != 3) {
            reinit();
        }
    }

    /**
     * The listener is called only when the result changes, so a duplicate "initSuccess" does not
     * notify twice, but the replay below runs on every success.
     */
    private void onInit(boolean result) {
        boolean bChanged = inited != result;
        inited = result;
        if (bChanged && wakeupListener != null) {
            wakeupListener.onInit(result);
        }
        LogUtil.logd("onInit " + result);
        if (result) {
            LogUtil.d("BaseWakeupManager", "check state: " + mState);
            TxzAsrManager.getInstance().onSdkInitSuccess();
            TxzCallManager.getInstance().onSdkInitSuccess();
            if (keywordsSet) {
                updateWakeupKeywords(keywords);
            }
            if (mainKeywordsSet) {
                updateMainWakeupWords(mainKeywords);
            }
            // State 4 means startWakeup ran before init finished; calling startWakeup alone would
            // do nothing, so stop moves the state to 5 first.
            if (mState == 4) {
                stopWakeup();
                startWakeup();
            }
        }
    }

    /**
     * 重新初始化
     */
    public void reinit() {
        // Public entry point as well; it always sends the init parameters, whatever the current
        // state.
        LogUtil.d("BaseWakeupManager", "reinit... ");
        // 设置正在初始化
        mState = 1;
        sendSdkInit();
    }

    /**
     * 退出语音识别服务
     */
    public void exit() {
        // Order matters: state 3 is set before onInit(false), and clearing context and param lets
        // initialize start over, while cached settings and keywords are kept.
        LogUtil.d("BaseWakeupManager", "kill txz process... ");
        TaskDispatcher.getInstance().exit();
        mState = 3;
        TaskDispatcher.getInstance().sendInvoke("com.lorrarix.txz", "txz.sdk.exit", null);
        onInit(false);
        mContext = null;
        initParam = null;
    }
    
    /**
     * 设置唤醒事件监听
     * @param eventListener
     */
    public void setEventListener(OnEventListener eventListener) {
        this.eventListener = eventListener;
    }

    /**
     * 发送录音命令
     */
    public void startWakeup() {
        // Guarded by state 4 only, so a repeat start sends nothing; restarting needs stopWakeup
        // first.
        if (mState != 4) {
            LogUtil.d("BaseWakeupManager", "start wakup");
            mState = 4;
            TaskDispatcher.getInstance().sendInvoke("com.lorrarix.txz", "txz.sdk.start", null);
        } else {
            LogUtil.d("BaseWakeupManager", "wakup is start");
        }
    }

    /**
     * 停止唤醒
     */
    public void stopWakeup() {
        LogUtil.d("BaseWakeupManager", "stop wakup");
        // Sent on every call with no state check, and state 5 stops the "wakeup.defaultCmd"
        // handler from restarting wakeup.
        mState = 5;
        TaskDispatcher.getInstance().sendInvoke("com.lorrarix.txz", "txz.sdk.stop", null);
    }

    /**
     * 设置是否启用后台录音
     *
     * @param status
     */
    public void setEnableWakeupBackground(boolean status) {
        // Cached before sending so onReconnectTXZ can resend it after the link returns.
        mEnableWakeupBackground = status;
        TaskDispatcher.getInstance().sendInvoke("com.lorrarix.txz", "txz.sdk.enableWakeupBackground", GsonUtil.toJson(mEnableWakeupBackground).getBytes());
    }

    /**
     * 更新自定义唤醒词，传入null时不作任何操作
     *
     * @param array 唤醒词数组
     */
    public void updateWakeupKeywords(String[] array) {
        LogUtil.d("BaseWakeupManager", "update keywords");
        // Null leaves the previous keywords and their flag unchanged, so onInit keeps replaying
        // the old list.
        if (null == array) {
            return;
        }
        this.keywords=array;
        keywordsSet=true;
        TaskDispatcher.getInstance().sendInvoke("com.lorrarix.txz", "txz.wakeup.updateKws", GsonUtil.toJson(keywords).getBytes());
    }

    /**
     * 切换主唤醒词
     *
     * @param array
     */
    public void updateMainWakeupWords(String[] array) {
        // initParam and the cache are updated before the null check, so null clears the main words
        // for future init requests without sending an invoke.
        if(initParam!=null) {
            initParam.setMainWakeupKeywords(array);
        }
        this.mainKeywords = array;
        mainKeywordsSet = true;
        if (null == array) {
            return;
        }
        TaskDispatcher.getInstance().sendInvoke("com.lorrarix.txz", "txz.wakeup.updateMainKws", GsonUtil.toJson(mainKeywords).getBytes());
    }

    /**
     * 设置日志等级
     *
     * @param level
     */
    public void setLogcatLevel(int level) {
        LogUtil.d("BaseWakeupManager", "setLogcatLevel " + level);
        // Cached for replay on reconnect; the level goes out as its JSON number.
        logcatLevel = level;
        TaskDispatcher.getInstance().sendInvoke("com.lorrarix.txz", "txz.LogUtil.setLevel", GsonUtil.toJson(level).getBytes());
    }

    /**
     * 设置唤醒阈值
     *
     * @param value
     */
    public void setWakeupThreshold(int value) {
        LogUtil.d("BaseWakeupManager", "setWakeupThreshold = " + value);
        wakeupThreshold = value;
        TaskDispatcher.getInstance().sendInvoke("com.lorrarix.txz", "txz.wakeup.setThreshold", GsonUtil.toJson(value).getBytes());
    }

    /**
     * 加载配置
     * @param paths
     */
    public void addConfigPathList(ArrayList<String> paths) {
        // The paths are cached and replayed on reconnect, like the other settings.
        configPaths = paths;
        // Only the list reference is stored, so later changes the caller makes to it also change
        // what a reconnect sends.
        TaskDispatcher.getInstance().sendInvoke("com.lorrarix.txz", "txz.sdk.addConfigPathList", GsonUtil.toJson(paths).getBytes());
    }

    /**
     * 打开悬浮窗图标
     */
    public void openFloatView() {
        // Cached as true so a reconnect reopens the view; closeFloatView stores false.
        bFloatViewShow = true;
        TaskDispatcher.getInstance().sendInvoke("com.lorrarix.txz", "txz.sdk.openFloatView", null);
    }

    /**
     * 关闭悬浮窗图标
     */
    public void closeFloatView() {
        bFloatViewShow = false;
        TaskDispatcher.getInstance().sendInvoke("com.lorrarix.txz", "txz.sdk.closeFloatView", null);
    }

    /**
     * 开启帮助的悬浮窗
     *
     * @param enable 是否开启帮助悬浮窗
     */
    public void enableHelpFloatWindow(boolean enable) {
        // Each of these three enable setters caches its flag for replay and sends the boolean as
        // JSON.
        helpFloatWindow = enable;
        TaskDispatcher.getInstance().sendInvoke("com.lorrarix.txz", "txz.sdk.enableHelpFloatView", GsonUtil.toJson(enable).getBytes());
    }

    /**
     * 设置悬浮窗图标是否吸边
     * @param enable 是否吸边
     */
    public void enableFloatViewAutoAdjust(boolean enable) {
        floatViewAutoAdjust = enable;
        TaskDispatcher.getInstance().sendInvoke("com.lorrarix.txz", "txz.sdk.enableFloatViewAutoAdjust", GsonUtil.toJson(enable).getBytes());
    }

    /**
     * 开启gps检测
     * @param enable 是否开启gps检测
     */
    public void enableHelpGpsCheck(boolean enable) {
        helpGpsCheck = enable;
        TaskDispatcher.getInstance().sendInvoke("com.lorrarix.txz", "txz.sdk.enableHelpGpsCheck", GsonUtil.toJson(enable).getBytes());
    }

    /**
     * Cached like the other enable flags and replayed by onReconnectTXZ.
     */
    public void setShowHelpTips(boolean enable) {
        showHelpTips = enable;
        TaskDispatcher.getInstance().sendInvoke("com.lorrarix.txz", "txz.sdk.setShowHelpTips", GsonUtil.toJson(showHelpTips).getBytes());
    }

    /**
     * 获取构建信息，结果通过事件202回调
     */
    public void getBuildInfo() {
        // No reply is read here; the result arrives as the "buildInfo" command and is passed to
        // eventListener.
        TaskDispatcher.getInstance().sendInvoke("com.lorrarix.txz", "txz.sdk.getBuildInfo", null);
    }

    /**
     * 切换语言，并清除已设置的唤醒词
     * @param language
     */
    public void changeLanguage(String language){
        // Keywords are reset before sending so onInit will not resend words set for the previous
        // language; confirmation arrives as the "changeLanguage" command.
        if(initParam!=null) {
            initParam.setLanguage(language);
        }
        resetKeywords();
        TaskDispatcher.getInstance().sendInvoke("com.lorrarix.txz", "txz.sdk.changeLanguage", GsonUtil.toJson(language).getBytes());
    }


    public void obtainCurrentUseLanguage(){
        // Only sends the request; nothing in this method handles a reply.
        TaskDispatcher.getInstance().sendInvoke("com.lorrarix.txz", "txz.sdk.getCurrentUseLanguage", null);
    }


    private void resetKeywords(){
        // Clearing the flags stops onInit replaying words, and clearing initParam's main words
        // keeps them out of the next init request.
        keywordsSet=mainKeywordsSet=false;
        keywords = null;
        mainKeywords = null;
        if(initParam!=null) {
            initParam.setMainWakeupKeywords(null);
        }
    }

    private void notifyLanguageChanged(String language) {
        // Null, empty, or no listener: the event is dropped silently.
        if (!TextUtils.isEmpty(language) && eventListener != null) {
            eventListener.onEvent(Constants.EVENT_CALLBACK_ON_LANGUAGE_CHANGE, language);
        }
    }

    /**
     * 切换viVN的语音
     * @param peopleType 语音发音人的类型
     */
    public void changeViVnSpeaker(int peopleType){
        // Stored in initParam too, so a later init request carries the same speaker.
        if(initParam!=null) {
            initParam.setViVnLanguageId(peopleType);
        }
        TaskDispatcher.getInstance().sendInvoke("com.lorrarix.txz", "txz.sdk.changeViVnSpeaker", GsonUtil.toJson(peopleType).getBytes());
    }

    /**
     * 通用语音切换TXZ 发音人
     * @param tag null 或者""  时按""发送
     */
    public void changeTxzSpeaker(String tag){
        // Null or empty becomes "", and the tag is sent as its raw bytes rather than JSON, unlike
        // most other setters.
        if (TextUtils.isEmpty(tag)){
            tag = "";
        }
        if(initParam!=null) {
            initParam.setTxzTtsSpeakerName(tag);
        }

        TaskDispatcher.getInstance().sendInvoke("com.lorrarix.txz", "txz.sdk.changeTxzSpeaker", tag.getBytes());
    }

    /**
     * 获取本地模型信息，结果通过事件213回调
     */
    public void getModelInfo(){
        // 从远程服务获取本地存在的模型信息
        TaskDispatcher.getInstance().sendInvokeForResult("com.lorrarix.txz", "txz.info.getLocalModelInfo", null, new TaskDispatcher.ResponseCallback() {
            @Override
            public void onGetInvokeResponse(TaskDispatcher.TxzReply reply) {
                // The reply string is passed through as the model list event; with no listener it
                // is only logged and lost.
                if (eventListener != null) {
                    eventListener.onEvent(Constants.EVENT_CALLBACK_MODEL_LIST, reply.getString());
                } else {
                    LogUtil.e("BaseWakeupManager","mEventListener is null");
                }
            }
        });
    }

    /**
     * 设置唤醒词的阈值
     * @param thresholds 需要调整的唤醒词
     * 如:{"大白大白":500}
     */
    public void setWakeupKeywordsThreshold(HashMap<String,Integer> thresholds){
        if(initParam!=null) {
            // The map reference is stored in initParam, so later init requests carry these
            // thresholds, for example {"大白大白":500}.
            initParam.setThresholdKeyWords(thresholds);
        }
        TaskDispatcher.getInstance().sendInvoke("com.lorrarix.txz", "txz.wakeup.setWakeupKwsThreshold", GsonUtil.toJson(thresholds).getBytes());
    }

    /**
     * 设置悬浮窗的按钮icon 图标
     * @param icon_n icon_n 未按钮未按下时icon
     * @param icon_p icon_p 按钮按下时icon
     */
    public void setFloatToolIcon(String icon_n, String icon_p){
        if(initParam!=null){
            initParam.setFtUrl_N(icon_n);
            initParam.setFtUrl_P(icon_p);
        }
        // Fixed order: index 0 is the normal icon and index 1 the pressed one; null entries are
        // kept.
        String[] urls = new String[2];
        urls[0] = icon_n;
        urls[1] = icon_p;
        TaskDispatcher.getInstance().sendInvoke("com.lorrarix.txz", "txz.sdk.setFloatToolIcon", GsonUtil.toJson(urls).getBytes());
    }

    /**
     * 设置免费版图标
     * @param icon_n icon正常显示
     * @param icon_p icon按钮按下
     */
    public void setFreeVersionIcon(String icon_n, String icon_p){
        if(initParam!=null){
            initParam.setFtUrl_N_free(icon_n);
            initParam.setFtUrl_P_free(icon_p);
        }
        // Same two-slot layout as setFloatToolIcon, stored in the separate free-version fields.
        String[] urls = new String[2];
        urls[0] = icon_n;
        urls[1] = icon_p;
        TaskDispatcher.getInstance().sendInvoke("com.lorrarix.txz", "txz.sdk.setFreeVersionIcon", GsonUtil.toJson(urls).getBytes());
    }

    /**
     * 触发唤醒
     */
    public void triggerRecordButton(){
        TaskDispatcher.getInstance().sendInvoke("com.lorrarix.txz", "txz.sdk.triggerRecordButton", null);
    }

    /**
     * 显示激活页面
     */
    public void showActivateDialog(){
        TaskDispatcher.getInstance().sendInvoke("com.lorrarix.txz", "txz.activate.showActivateDialog", null);
    }

    /**
     * 直接显示激活页面
     */
    public void showActivateDialogDirectly(){
        TaskDispatcher.getInstance().sendInvoke("com.lorrarix.txz", "txz.activate.showActivateDialogDirectly", null);
    }

    /**
     *
     * @param options 电话场景下设置是否开启唤醒词唤醒功能
     */
    public void setIncomingOption(Map<String,Integer> options){
        // Stored in initParam so it survives re-init, then sent as a JSON object.
        if(initParam!=null){
            initParam.setIncomingOption(options);
        }
        TaskDispatcher.getInstance().sendInvoke("com.lorrarix.txz", "txz.call.setIncomingOption", GsonUtil.toJson(options).getBytes());
    }

    /**
     * 唤醒事件监听
     */
    public interface OnEventListener{
        void onEvent(int code, String data);
    }

    InitParam getInitParam(){
        // Returns the live object that setters change and sendSdkInit serializes; null before
        // initialize and after exit.
        return this.initParam;
    }
}
