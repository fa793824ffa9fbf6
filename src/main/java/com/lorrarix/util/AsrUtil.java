/*
 * Lets callers use wake-up words as speech recognition results. useWakeupAsAsr stores a callback
 * under its task id, sends the callback's JSON payload to com.lorrarix.txz and installs a command
 * processor for the "txz.asr." prefix. When a "wakeupAsAsrResult" command comes back,
 * dispatchCommand looks up the callback by the message's taskId and answers with one byte telling
 * whether the text was handled. recoverWakeupFromAsr removes the callback and notifies the same
 * package.
 */
package com.lorrarix.util;

import app.assets.TaskDispatcher;

import com.lorrarix.sdk.service.TXZService;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 语音识别功能
 */
public class AsrUtil {
    /**
     * 发生异常错误
     **/
    public static final int ERROR_CODE = -1;
    /**
     * 无匹配结果
     **/
    public static final int ERROR_NO_MATCH = -2;
    /**
     * 未检测到说话
     **/
    public static final int ERROR_NO_SPEECH = -3;
    /**
     * 语音识别服务忙碌
     **/
    public static final int ERROR_ASR_ISBUSY = -4;
    /**
     * 用户取消了
     **/
    public static final int ERROR_CANCEL = 1;
    /**
     * 强制终止本次会话
     */
    public static final int ERROR_ABORT = 2;
    /**
     * 获取成功
     **/
    public static final int ERROR_SUCCESS = 0;

    /**
     * 激活词优先级默认值
     */
    public static final int WKASR_PRIORITY_DEFAULT = 0;


    /**
     * Registered by getTaskId. getBytes builds the payload sent to com.lorrarix.txz when
     * registering.
     */
    public abstract static class IWakeupAsrCallback {
        /**
         * Both flags default to true and are sent as mIsWakeupResult and mIsFromCore in getBytes.
         */
        boolean wakeupResult = true;
        boolean fromCore = true;

        public void setIsFromCore(boolean isFromCore) {
            this.fromCore = isFromCore;
        }

        public boolean isFromCore() {
            return this.fromCore;
        }

        public void setIsWakeupResult(boolean isWakeupResult) {
            this.wakeupResult = isWakeupResult;
        }

        public boolean isWakeupResult() {
            return this.wakeupResult;
        }

        /**
         * 处理以唤醒词作为识别结果的回调
         *
         * @param text 识别结果
         * @return 是否已处理该结果
         */
        public abstract boolean onAsrResult(String text);

        public abstract Set<String> getWks();

        public String[] genKeywords() {
            return getWks().toArray(new String[0]);
        }

        public String needTts() {
            return null;
        }

        ;

        public void onVolume(int volume) {
        }

        public void onSpeechBegin() {
        }

        public void onSpeechEnd() {
        }

        public void onTtsBegin() {
        }

        public void onTtsEnd() {
        }

        /**
         * getTaskId, getPriority and needAsrState are read on each call, so the payload carries
         * their values at the moment of registering.
         */
        public byte[] getBytes() {
            JSONBuilder js = new JSONBuilder();
            js.put("mIsWakeupResult", this.wakeupResult);
            js.put("mIsFromCore", this.fromCore);
            js.put("keywords", genKeywords());
            js.put("taskId", getTaskId());
            js.put("priority", getPriority());
            js.put("needAsrState", needAsrState());
            return js.toBytes();
        }

        public int getPriority() {
            return WKASR_PRIORITY_DEFAULT;
        }

        public abstract String getTaskId();

        public abstract boolean needAsrState();

    }

    private static final Map<String, IWakeupAsrCallback> wakeupCallbacks = new ConcurrentHashMap<>();
    private static final Object callbackLock = new Object();

    /**
     * One shared processor serves all callbacks; routing is by the taskId inside each message.
     */
    private static final TXZService.CommandProcessor commandProcessor = (strCmd, procedure, data) -> dispatchCommand(strCmd, procedure, data);

    private static byte[] dispatchCommand(String strCmd, String procedure, byte[] data) {
        // Any other procedure under the prefix gets null back.
        if (!"wakeupAsAsrResult".equals(procedure)) {
            return null;
        }

        JSONBuilder js = new JSONBuilder(data);
        String taskId = js.getVal("taskId", String.class);

        IWakeupAsrCallback callback;
        synchronized (callbackLock) {
            callback = wakeupCallbacks.get(taskId);
        }

        // An unknown or already removed task id answers {0}, the same as a result the callback did
        // not handle.
        if (null == callback) {
            return new byte[]{0};
        }

        return callback.onAsrResult(js.getVal("text", String.class)) ? new byte[]{1} : new byte[]{0};
    }

    /**
     * Matches the whole text without regard to case. Sure words are checked first, so a word in
     * both lists calls onSure. genKeywords sends the sure and cancel words from getWks.
     */
    public static abstract class AsrConfirmCallback extends IWakeupAsrCallback {
        /**
         * The constructor arrays must not be null, since getWks and onAsrResult read them
         * directly.
         */
        String[] sureWords = new String[0];
        String[] cancelWords = new String[0];

        public AsrConfirmCallback(String[] sureWords, String[] cancelWords) {
            this.sureWords = sureWords;
            this.cancelWords = cancelWords;
        }

        public abstract void onSure();

        public abstract void onCancel();

        public String[] genKeywords() {
            return getWks().toArray(new String[0]);
        }

        /**
         * The TreeSet sorts the words and merges duplicates, so a word in both lists is sent once.
         */
        public Set<String> getWks() {
            TreeSet<String> keywords = new TreeSet<>();
            keywords.addAll(Arrays.asList(sureWords));
            keywords.addAll(Arrays.asList(cancelWords));
            return keywords;
        };

        public boolean onAsrResult(String text) {
            for (int i = 0; i < sureWords.length; i++) {
                if (text.equalsIgnoreCase(sureWords[i])) {
                    onSure();
                    return true;
                }
            }
            for (int i = 0; i < cancelWords.length; i++) {
                if (text.equalsIgnoreCase(cancelWords[i])) {
                    onCancel();
                    return true;
                }
            }
            return false;
        }
    }

    public static void useWakeupAsAsr(IWakeupAsrCallback callback) {
        synchronized (callbackLock) {
            // Any earlier callback with the same task id is replaced, so only the newest one
            // receives results.
            wakeupCallbacks.remove(callback.getTaskId());
            wakeupCallbacks.put(callback.getTaskId(), callback);
        }

        TaskDispatcher.getInstance().sendInvoke("com.lorrarix.txz", "comm.asr.useWakeupAsAsr", callback.getBytes());
        // The processor is set again for the same prefix on every call.
        TXZService.setCommandProcessor("txz.asr.", commandProcessor);
    }

    public static void recoverWakeupFromAsr(String taskId) {
        synchronized (callbackLock) {
            // Nothing is sent when no callback was registered under this id.
            if (null == wakeupCallbacks.remove(taskId)) return;
        }

        TaskDispatcher.getInstance().sendInvoke("com.lorrarix.txz", "comm.asr.recoverWakeupFromAsr", taskId.getBytes());
    }
}
