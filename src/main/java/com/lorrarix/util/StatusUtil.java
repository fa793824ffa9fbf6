/*
 * Keeps one process-wide list of StatusListener objects. For each status name, it calls the
 * matching method on every listener in registration order, on the caller's thread. The
 * copy-on-write list lets listeners add or remove themselves during a dispatch without disturbing
 * that loop.
 */
package com.lorrarix.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands the core's status names (the command after "txz.status.") to the listeners:
 * beepEnd, beginAsr, endAsr, beginCall, endCall, beginTts, endTts.
 */
public class StatusUtil {
    private static final List<StatusListener> sListeners = new CopyOnWriteArrayList<>();

    public interface StatusListener {
        void onBeepEnd();

        void onBeginAsr();

        void onBeginCall();

        void onBeginTts();

        void onEndAsr();

        void onEndCall();

        void onEndTts();
    }

    public static void addStatusListener(StatusListener listener) {
        // A listener already in the list is not added again, so it is called once per status.
        if (!sListeners.contains(listener)) {
            sListeners.add(listener);
        }
    }

    public static void removeStatusListener(StatusListener listener) {
        sListeners.remove(listener);
    }

    public static void notifyStatus(String name) {
        for (StatusListener l : sListeners) {
            switch (name) {
                case "beepEnd": l.onBeepEnd(); break;
                case "beginAsr": l.onBeginAsr(); break;
                case "endAsr": l.onEndAsr(); break;
                case "beginCall": l.onBeginCall(); break;
                case "endCall": l.onEndCall(); break;
                case "beginTts": l.onBeginTts(); break;
                case "endTts": l.onEndTts(); break;
                // An unknown name is logged once and ends the dispatch; with no listeners, it is
                // not logged at all.
                default: LogUtil.w("StatusUtil", "unknown status " + name); return;
            }
        }
    }
}
