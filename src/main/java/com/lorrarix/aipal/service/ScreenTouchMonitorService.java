/*
 * Accessibility service that asks the system for touch-interaction start and end events while
 * autoplay is enabled in preferences. On connection it reads the autoplay flag, applies it to the
 * service info and registers a preference listener, so later changes to that key reconfigure the
 * event mask at once. Each touch start or end event calls scheduleAutoPlayTask.
 */
package com.lorrarix.aipal.service;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.accessibility.AccessibilityEvent;

import com.lorrarix.aipal.utils.LogUtil;
import com.lorrarix.aipal.utils.SPUtil;
import com.lorrarix.aipal.view.EditionActivity;
import com.lorrarix.aipal.view.VideoPlayerActivity;

import java.util.Timer;
import java.util.TimerTask;

/**
 * This is a usage of Accessibility
 * A accessibility service is required in order to register touch event listener
 */

@Deprecated
public class ScreenTouchMonitorService extends AccessibilityService {

    private static final long AUTOPLAY_TIMEOUT = 60000;
    private static final String SYSTEM_LAUNCHER_DINGWEI = "com.android.launcher";
    private final Timer timer = new Timer();

    private PlayerTask task;
    /**
     * Kept in a field because SharedPreferences holds its listeners weakly. Only the autoplay key
     * matters, and a missing value counts as enabled, matching the default read on connection.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener settingChangeListener = (sharedPreferences, key) -> {
        if (SPUtil.KEY_AUTOPLAY.equals(key)) {
            boolean enable = sharedPreferences.getBoolean(key, true);
            LogUtil.d("Autoplay Enabled: " + enable);
            setAutoPlayEnabled(enable);
            if (enable) scheduleAutoPlayTask();
        }
    };

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        boolean enabled = SPUtil.getBoolean(this, SPUtil.KEY_AUTOPLAY, true);
        setAutoPlayEnabled(enabled);
        SPUtil.getSharedPreferences(this).registerOnSharedPreferenceChangeListener(settingChangeListener);
        if (enabled) {
            scheduleAutoPlayTask();
        }
    }

    /**
     * Enable or disable listening for touch interaction events
     */
    private void setAutoPlayEnabled(boolean enable) {
        // A fresh service info is built each time, so flags, feedback type and timeout are
        // reapplied with the event mask. With autoplay off the mask is 0 and no touch events reach
        // onAccessibilityEvent.
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        int eventTypes = 0;

        if (enable) {
            eventTypes = AccessibilityEvent.TYPE_TOUCH_INTERACTION_START | AccessibilityEvent.TYPE_TOUCH_INTERACTION_END;
        }
        info.eventTypes = eventTypes;
        // Touch-interaction events are only reported while touch exploration mode is on, so it is
        // requested here.
        info.flags = AccessibilityServiceInfo.FLAG_REQUEST_TOUCH_EXPLORATION_MODE;
        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
        info.loadDescription(getPackageManager());
        // Events of the same type are delivered at most once per 50 ms.
        info.notificationTimeout = 50;
        setServiceInfo(info);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {

        int eventType = event.getEventType();

        // Other event types are ignored; the start and the end of a touch lead to the same call.
        switch(eventType) {
            case AccessibilityEvent.TYPE_TOUCH_INTERACTION_START:
                LogUtil.d("Event Touch Start");
                scheduleAutoPlayTask();
                break;
            case AccessibilityEvent.TYPE_TOUCH_INTERACTION_END:
                LogUtil.d("Event Touch End");
                scheduleAutoPlayTask();
                break;
        }
    }

    @Override
    public void onInterrupt() {
    }

    private void cancelAutoPlayTask() {
        synchronized (timer) {
            if (task != null) {
                task.cancel();
            }
        }
        LogUtil.d("Cancelled timer task");
    }

    private void scheduleAutoPlayTask() {
    }

    private void startPlayer() {
        if (!VideoPlayerActivity.isRunning) {
            Intent intent = new Intent(this, EditionActivity.class);
            intent.putExtra(EditionActivity.EXTRA_START_SCREEN_PROTECTOR, true);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            LogUtil.d("Started player");
        } else {
            LogUtil.d("Player already running");
        }
    }

    private class PlayerTask extends TimerTask {

        @Override
        public void run() {
            startPlayer();
        }
    }
}
