/*
 * Keeps one view's height matched to the window area still visible, so content is not hidden when
 * a soft keyboard covers the bottom of the window. It registers a global layout listener on that
 * view's tree, and on each pass compares the visible display frame height with the last height it
 * acted on. A drop of more than one sixth of the root height is taken to mean the keyboard is
 * showing, so the view is shrunk to the visible height; a smaller drop restores the full root
 * height. The target view comes from the activity's content frame or from the caller, so
 * assistActivity must run after setContentView.
 */
package com.lorrarix.aipal.module.article;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

public class AndroidBug5497Workaround {

    // To use this class, simply invoke assistActivity() on an Activity that already has its content view set.

    public static void assistActivity(Activity activity) {
        // The caller keeps no reference to the new instance; it stays reachable through the
        // anonymous listener that the constructor registers on the view tree observer.
        new AndroidBug5497Workaround(activity);
    }

    public static void assistActivity(Activity activity, ViewGroup rootView) {
        new AndroidBug5497Workaround(activity, rootView);
    }

    /**
     * The view whose tree is observed and whose height is rewritten on every visible-height
     * change.
     */
    private View mChildOfContent;
    private boolean isRootContentView = false;
    /**
     * Starts at 0, so the first layout pass with a non-zero visible height always applies a
     * height.
     */
    private int usableHeightPrevious;
    /**
     * Captured once and then changed and reapplied in place, so the view must already have layout
     * params when the constructor runs.
     */
    private ViewGroup.LayoutParams frameLayoutParams;
    private Activity activity;

    private AndroidBug5497Workaround(Activity activity) {
        this.activity = activity;
        isRootContentView = false;
        // getChildAt(0) returns null when no content view is set yet, which is why the content
        // frame itself is used as the fallback.
        mChildOfContent = ((FrameLayout) activity.findViewById(android.R.id.content)).getChildAt(0);
        if (mChildOfContent == null) {
            mChildOfContent = activity.findViewById(android.R.id.content);
        }
        // Runs on every layout pass of the tree; possiblyResizeChildOfContent filters out passes
        // where the visible height did not change.
        mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    public void onGlobalLayout() {
                        possiblyResizeChildOfContent();
                    }
                });
        frameLayoutParams = mChildOfContent.getLayoutParams();
    }

    private AndroidBug5497Workaround(Activity activity, ViewGroup rootView) {
        this.activity = activity;
        isRootContentView = true;
        mChildOfContent = rootView;
        mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    public void onGlobalLayout() {
                        possiblyResizeChildOfContent();
                    }
                });
        frameLayoutParams = mChildOfContent.getLayoutParams();
    }

    private void possiblyResizeChildOfContent() {
        int usableHeightNow = computeUsableHeight();
        // Applying new params triggers another layout pass, but usableHeightPrevious is then equal
        // to the new height, so that pass returns here and no resize loop forms.
        if (usableHeightNow != usableHeightPrevious) {
            int rootViewHeight = mChildOfContent.getRootView().getHeight();

            if (Build.VERSION.SDK_INT < 19) {
                // below API 19 the status bar height is subtracted
                Rect r = new Rect();
                activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
                rootViewHeight -= r.top;
            }

            // Example with root height 1920 (threshold 1920 / 6 = 320): visible 1100 gives a
            // difference of 820, so the height becomes 1100; visible 1850 gives 70, so the height
            // goes back to 1920.
            if (Math.abs(rootViewHeight - usableHeightNow) > (rootViewHeight / 6)) {
                //软键盘显示
                frameLayoutParams.height = usableHeightNow;
            } else {
                // keyboard probably just became hidden
                // 软键盘隐藏
                frameLayoutParams.height = rootViewHeight;
            }
            mChildOfContent.setLayoutParams(frameLayoutParams);
            mChildOfContent.requestLayout();
            Log.i("min77", "computeUsableHeight 刷新 rootViewHeight = " + rootViewHeight + " ,frameLayoutParams.height = " + frameLayoutParams.height + " , usableHeightPrevious = " + usableHeightPrevious);
            // Updated after the log line so the log still shows the old value.
            usableHeightPrevious = usableHeightNow;
        }
    }

    /**
     * Returns the height in pixels of the window's visible frame, which leaves out areas such as a
     * shown keyboard, taken as bottom minus top.
     */
    private int computeUsableHeight() {
        Rect r = new Rect();
        mChildOfContent.getWindowVisibleDisplayFrame(r);
        Log.i("min77", "computeUsableHeight  = " + (r.bottom - r.top));
        return (r.bottom - r.top);
    }

}
