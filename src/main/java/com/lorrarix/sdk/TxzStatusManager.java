/*
 * Forwards application state and audio-focus settings to the com.lorrarix.txz package, and routes
 * commands that arrive under the "txz.status." prefix. Focus requests go to the app's
 * AudioFocusTool, and every other status command goes to the StatusUtil listeners. The last state
 * and the focus settings are kept in fields so that onReconnectTXZ can send them again after the
 * connection is re-established. The processor is registered only by a non-null addStatusListener
 * or by setAudioFocusLogic with a tool and a package name, so no status commands arrive before one
 * of those calls.
 */
package com.lorrarix.sdk;

import app.assets.TaskDispatcher;

import android.text.TextUtils;

import com.lorrarix.sdk.service.TXZService;
import com.lorrarix.util.JSONBuilder;
import com.lorrarix.util.StatusUtil;

public class TxzStatusManager {
    private static final TxzStatusManager sInstance = new TxzStatusManager();

    private final TXZService.CommandProcessor commandProcessor = this::dispatchCommand;
    
    public static final String STATE_HOME = "STATE_HOME";
    
    private TxzStatusManager() {
    }

    public static TxzStatusManager getInstance() {
        return sInstance;
    }

    /**
     * Replays what the other side lost: the focus logic only if setAudioFocusLogic was ever
     * called, then the last non-empty state.
     */
    void onReconnectTXZ(){
        if(focusLogicEnabled){
            setAudioFocusLogic(mPackageName,audioFocusTool);
        }
        if(!TextUtils.isEmpty(currentState)){
            notifyState(currentState);
        }
    }

    public void addStatusListener(StatusListener listener) {
        // A null listener is ignored and does not register the processor.
        if(listener == null){
            return;
        }
        TXZService.setCommandProcessor("txz.status.",commandProcessor);
        StatusUtil.addStatusListener(listener);
    }

    /**
     * Only removes the listener, and the command processor stays registered.
     */
    public void removeStatusListener(StatusListener listener){
        StatusUtil.removeStatusListener(listener);
    }

    /**
     * Set to true even when setAudioFocusLogic clears the logic, so a reconnect repeats whichever
     * of the set or clear messages was last sent.
     */
    boolean focusLogicEnabled = false;
    private AudioFocusTool audioFocusTool;

    private String mPackageName;
    public void setAudioFocusLogic(String packageName, AudioFocusTool focusTool){
        focusLogicEnabled = true;
        audioFocusTool = focusTool;
        mPackageName = packageName;
        // A null tool or an empty package name turns into a clear message, and in that case the
        // processor is not registered here.
        if(audioFocusTool == null || TextUtils.isEmpty(mPackageName)){
            TaskDispatcher.getInstance().send("com.lorrarix.txz","txz.music.clearAudioFocusLogic",null);
            return;
        }
        TaskDispatcher.getInstance().send("com.lorrarix.txz","txz.music.setAudioFocusLogic",null);
        TXZService.setCommandProcessor("txz.status.",commandProcessor);
        
    }
    
    /**
     * Always replies null, and the result of the focus tool is not sent back.
     */
    private byte[] dispatchCommand(String pkg, String command, byte[] data) {
        if ("focus.RequestAudioFocus".equals(command)) {
            requestAudioFocus();
        } else if ("focus.AbandonAudioFocus".equals(command)) {
            releaseAudioFocus();
        } else {
            // Any other command, including an unknown one, is passed as a status name to
            // StatusUtil.
            StatusUtil.notifyStatus(command);
        }

        return null;
    }

    /**
     * Returns false when no tool has been supplied, which avoids a null dereference when a focus
     * command arrives after clearing.
     */
    boolean requestAudioFocus(){
        if(audioFocusTool == null){
            return false;
        }
        return audioFocusTool.requestAudioFocus();
    }
    
    boolean releaseAudioFocus(){
        if(audioFocusTool == null){
            return false;
        }
        return audioFocusTool.releaseAudioFocus();
    }
    
    public void notifyAudioFocusChange(int focusChange) {
        // The payload is a JSON object such as {"focusChange": -1}, sent with a null callback.
        JSONBuilder stateJson = new JSONBuilder();
        stateJson.put("focusChange", focusChange);
        TaskDispatcher.getInstance().sendWithCallback("com.lorrarix.txz", "txz.music.notifyAudioFocusChange", stateJson.toBytes(), null);
    }

    private String currentState;
    public void notifyState(String state){
        // The state is stored before sending, so a reconnect resends it. For example, STATE_HOME
        // becomes the command "txz.state.STATE_HOME".
        this.currentState = state;
        TaskDispatcher.getInstance().send("com.lorrarix.txz", "txz.state." + state, null);
    }
    
    

    
    public interface AudioFocusTool{
        boolean requestAudioFocus();
        boolean releaseAudioFocus();
    }

    public interface StatusListener extends StatusUtil.StatusListener{
        @Override
        void onBeepEnd();

        @Override
        void onBeginAsr();

        @Override
        void onBeginCall();

        @Override
        void onBeginTts();

        @Override
        void onEndAsr();

        @Override
        void onEndCall();

        @Override
        void onEndTts();
    }
}
