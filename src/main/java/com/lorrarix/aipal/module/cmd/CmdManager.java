/*
 * Process-wide holder for the latest wakeup, offline-recognition and online-recognition command
 * JSON strings. Each update is ignored if it equals the stored string; otherwise the string is
 * stored, passed to the matching parser, and the single registered listener is told which type
 * changed. The getters only forward to the two parsers, so they return whatever the last accepted
 * update produced. Parsing always happens before notification, so a listener can read the new
 * lists at once.
 */
package com.lorrarix.aipal.module.cmd;

import android.text.TextUtils;

import java.util.List;

public class CmdManager {
    /**
     * Created eagerly when the class loads, so every caller shares one instance and one set of
     * parsers.
     */
    private static final CmdManager mInstance = new CmdManager();

    public static CmdManager getInstance() {
        return mInstance;
    }

    private final HelpWakeupCmdParser wakeupCmdParser;
    private final HelpAsrCmdParser asrCmdParser;

    /**
     * Raw JSON from the last accepted update for each type, kept only to drop repeated updates.
     */
    private String wakeupCmd;
    private String offlineCmd;
    private String onlineCmd;

    /**
     * Only one listener is held; a new call to setCmdUpdateListener replaces the previous one.
     */
    private CmdUpdateListener cmdUpdateListener;


    private CmdManager() {
        wakeupCmdParser = new HelpWakeupCmdParser();
        asrCmdParser = new HelpAsrCmdParser();
    }


    public void setCmdUpdateListener(CmdUpdateListener cmdUpdateListener) {
        this.cmdUpdateListener = cmdUpdateListener;
    }

    public void removeUpdateListener() {
        cmdUpdateListener = null;
    }


    public void updateWakeupCmd(String wakeupCmd) {
        // TextUtils.equals treats two nulls as equal, so a null update before any other update is
        // ignored.
        if (TextUtils.equals(this.wakeupCmd, wakeupCmd)) {
            return;
        }

        this.wakeupCmd = wakeupCmd;
        wakeupCmdParser.parse(this.wakeupCmd);

        // The field is read once, so the null check and the call use the same reference even if
        // removeUpdateListener runs in between.
        final CmdUpdateListener listener = cmdUpdateListener;
        if (listener != null) {
            listener.onCmdUpdate(CmdUpdateListener.TYPE_WAKEUP);
        }

    }


    public void updateOfflineCmd(String offlineCmd) {
        if (TextUtils.equals(this.offlineCmd, offlineCmd)) {
            return;
        }

        this.offlineCmd = offlineCmd;
        asrCmdParser.parseOfflineCmds(this.offlineCmd);

        final CmdUpdateListener listener = cmdUpdateListener;
        if (listener != null) {
            listener.onCmdUpdate(CmdUpdateListener.TYPE_OFFLINE_ASR);
        }
    }

    public void updateOnlineCmd(String onlineCmd) {
        if (TextUtils.equals(this.onlineCmd, onlineCmd)) {
            return;
        }

        this.onlineCmd = onlineCmd;
        asrCmdParser.parseOnlineCmds(this.onlineCmd);

        final CmdUpdateListener listener = cmdUpdateListener;
        if (listener != null) {
            listener.onCmdUpdate(CmdUpdateListener.TYPE_ONLINE_ASR);
        }
    }

    /*唤醒命令*/
    public List<String> getHelpCommand() {
        return wakeupCmdParser.getHelpCommand();
    }

    public List<String> getMusicCommand() {
        return wakeupCmdParser.getMusicCommand();
    }

    public List<String> getRadioCommand() {
        return wakeupCmdParser.getRadioCommand();
    }

    public List<String> getCallCommand() {
        return wakeupCmdParser.getCallCommand();
    }

    public List<String> getNavCommand() {
        return wakeupCmdParser.getNavCommand();
    }

    public List<String> getVideoCommand() {
        return wakeupCmdParser.getVideoCommand();
    }

    public List<String> getSystemCommand() {
        return wakeupCmdParser.getSystemCommand();
    }


    /*离线命令*/
    public List<String> getOfflineCmdList(String type) {
        // type is one of the HelpAsrCmdParser key constants; any other key returns an empty list.
        return asrCmdParser.getOfflineCmdList(type);
    }

    /*在线命令*/
    public List<String> getOnlineCmdList(String type) {
        return asrCmdParser.getOnlineCmdList(type);
    }


    public interface CmdUpdateListener {

        int TYPE_WAKEUP = 0;
        int TYPE_OFFLINE_ASR = 1;
        int TYPE_ONLINE_ASR = 2;

        /**
         * type is one of the three constants above and names which command set was re-parsed.
         */
        void onCmdUpdate(int type);
    }
}
