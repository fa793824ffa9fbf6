/*
 * Detects touches anywhere on screen through a one-pixel transparent overlay window, and starts
 * EditionActivity with the screen-protector extra after 60 seconds without a touch. init() must
 * run first: it creates the view, window manager and layout params that enableAutoPlayMonitor and
 * onDestroy use. Each touch seen by the overlay replaces the pending timer task, so the countdown
 * restarts from the latest touch.
 */
package com.lorrarix.aipal.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.lorrarix.aipal.utils.SPUtil;
import com.lorrarix.aipal.view.EditionActivity;
import com.lorrarix.aipal.view.VideoPlayerActivity;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

import org.xutils.common.util.LogUtil;

/**
 * Watches touches through a tiny invisible overlay view
 */

public class TouchEventMonitor {

    private static final long AUTOPLAY_TIMEOUT = 60000;
    private static final boolean DEFAULT_AUTOPLAY_SWITCH = true;
    private final Timer timer = new Timer();
    private View myView;
    private WindowManager.LayoutParams lp;
    private WindowManager wm;

    private boolean autoplayEnabled = false;
    private TimerTask task;
    private SharedPreferences sp;
    private Context context;

    public TouchEventMonitor(Context ctx) {
        this.context = ctx;
    }

    public void init() {
        LogUtil.d("Service started");
        initFields();
        // A missing preference counts as enabled. enableAutoPlayMonitor already schedules on
        // success; the second schedule below replaces that task, so one stays pending.
        autoplayEnabled = sp.getBoolean(SPUtil.KEY_AUTOPLAY, DEFAULT_AUTOPLAY_SWITCH);
        enableAutoPlayMonitor(autoplayEnabled);
        if (autoplayEnabled) {
            scheduleAutoPlay();
        }
    }

    private void initFields() {
        sp = SPUtil.getSharedPreferences(context);
        myView = new MyView(context, this);
        wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        lp = new WindowManager.LayoutParams();
        lp.width = 1;
        lp.height = 1;
        lp.gravity = Gravity.TOP | Gravity.LEFT;
        lp.alpha = 0.0f;
        lp.type = WindowManager.LayoutParams.TYPE_PHONE;
        // NOT_TOUCH_MODAL lets touches outside the 1x1 view reach the windows behind it,
        // WATCH_OUTSIDE_TOUCH still reports them to the view as outside events, and NOT_FOCUSABLE
        // keeps key input away from the overlay.
        lp.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
    }

    public void enableAutoPlayMonitor(boolean enabled) {
        if (enabled) {
            try {
                // If addView throws, for example when the view is already attached, scheduling is
                // skipped but the flag below is still updated.
                wm.addView(myView, lp);
                LogUtil.d("View Added");
                scheduleAutoPlay();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                // If removeView throws because the view is not attached, cancelAutoPlay is skipped
                // along with it.
                wm.removeView(myView);
                LogUtil.d("View Removed");
                cancelAutoPlay();
            } catch (Exception ignored) {
            }
        }
        autoplayEnabled = enabled;
    }

    private void onTouch() {
        LogUtil.d("Touch Event!");
        if (autoplayEnabled) {
            scheduleAutoPlay();
        }
    }

    private void cancelAutoPlay() {
        synchronized (timer) {
            if (task != null) {
                task.cancel();
                LogUtil.d("Canceled future autoPlay");
                task = null;
            }
        }
    }

    /**
     * A TimerTask can be scheduled only once, so each reset cancels the old task and creates a new
     * one; the lock keeps touch callbacks and cancel calls from racing on the task field.
     */
    private void scheduleAutoPlay() {
        synchronized (timer) {
            if (task != null) {
                task.cancel();
            }
            task = new AutoPlayTask(context);
            timer.schedule(task, AUTOPLAY_TIMEOUT);
        }
    }

    public void onDestroy() {
        LogUtil.d("Service destroyed!");
        cancelAutoPlay();
        enableAutoPlayMonitor(false);
    }

    private static class MyView extends View {

        /**
         * Held weakly so the window manager's reference to the view does not keep the monitor
         * alive.
         */
        WeakReference<TouchEventMonitor> service;

        public MyView(Context c, TouchEventMonitor service) {
            super(c);
            this.service = new WeakReference<>(service);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            TouchEventMonitor s = service.get();
            if (s != null) s.onTouch();
            // Returns false so the event is not consumed; the overlay only observes.
            return false;
        }
    }

    private static class AutoPlayTask extends TimerTask {
        WeakReference<Context> context;

        AutoPlayTask(Context ctx) {
            this.context = new WeakReference<>(ctx);
        }

        @Override
        public void run() {
            Context ctx = context.get();
            // Runs on the timer thread; nothing starts if the context is gone or the video player
            // is already showing.
            if (ctx == null || VideoPlayerActivity.isRunning) return;
            LogUtil.d("AutoPlay started");
            Intent intent = new Intent(ctx, EditionActivity.class);
            intent.putExtra(EditionActivity.EXTRA_START_SCREEN_PROTECTOR, true);
            // NEW_TASK is required because the context need not be an activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
        }
    }
}
