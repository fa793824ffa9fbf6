package com.lorrarix.sdk;

/**
 * Receives the core's recognised commands (event onCommand) and holds the radio tools that answer
 * its fm.* and am.* calls.
 */
public class TxzAsrManager {
    private static final TxzAsrManager sInstance = new TxzAsrManager();
    private final FmTool fmTool = new FmTool();
    /** Told each command the core recognised; type is null for an untyped one. */
    public CommandListener commandListener;

    public interface CommandListener {
        void onCommand(String type, String data, String cmd);
    }

    /** Tunes a radio: process gets the frequency, getSuccessRes the text the core speaks after. */
    public interface RadioTool {
        String getSuccessRes();

        void process(String freq);
    }

    /** The FM and AM tools; the primary one is used when both are set. */
    public static class FmTool {
        public RadioTool fmPrimary;
        public RadioTool fmSecondary;
        public RadioTool amPrimary;
        public RadioTool amSecondary;
    }

    public static TxzAsrManager getInstance() {
        return sInstance;
    }

    public FmTool getFmTool() {
        return fmTool;
    }

    void onCommand(String data, String cmd) {
        onTypedCommand(null, data, cmd);
    }

    void onTypedCommand(String type, String data, String cmd) {
        if (commandListener != null) {
            commandListener.onCommand(type, data, cmd);
        }
    }

    /** Nothing is kept for the core, so there is nothing to send again. */
    void onReconnectTXZ() {
    }

    void onSdkInitSuccess() {
    }
}
