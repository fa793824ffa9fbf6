/*
 * Sends each speech request to the core with a new task number and holds its callback in a map.
 * The callback stays there until the core's end message for that number arrives or the task is
 * cancelled. The first speakText call registers the processor that reads those end messages.
 */
package com.lorrarix.util;

import app.assets.ProcessorRegistry;
import app.assets.TaskDispatcher;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Speaks through the core: "txz.ttsUtil.speak" {"taskId","text"} and "txz.ttsUtil.cancel" taskId;
 * the core reports the end of a task as "txz.ttsUtil.end" with its taskId.
 */
public class TtsUtil {
    private static final AtomicInteger sNextId = new AtomicInteger(1);
    private static final Map<Integer, ITtsCallback> sCallbacks = new ConcurrentHashMap<>();
    private static boolean sRegistered;

    public interface ITtsCallback {
        void onEnd();
    }

    public static synchronized int speakText(String text, ITtsCallback callback) {
        if (!sRegistered) {
            sRegistered = true;
            ProcessorRegistry.register("txz.ttsUtil.", (pkg, cmd, data) -> {
                if ("end".equals(cmd) && data != null) {
                    // The end payload is the task number as text, trimmed, so "7\n" ends task 7;
                    // removing the entry makes a repeated end message do nothing.
                    ITtsCallback cb = sCallbacks.remove(Integer.parseInt(new String(data).trim()));
                    if (cb != null) {
                        cb.onEnd();
                    }
                }
                return null;
            });
        }
        int taskId = sNextId.getAndIncrement();
        if (callback != null) {
            sCallbacks.put(taskId, callback);
        }
        TaskDispatcher.getInstance().send("com.lorrarix.txz", "txz.ttsUtil.speak",
                new JSONBuilder().put("taskId", taskId).put("text", text).toBytes());
        return taskId;
    }

    public static void cancelSpeak(int taskId) {
        // Dropping the callback first means a late end message for this task finds nothing to
        // call.
        sCallbacks.remove(taskId);
        TaskDispatcher.getInstance().send("com.lorrarix.txz", "txz.ttsUtil.cancel", String.valueOf(taskId).getBytes());
    }
}
