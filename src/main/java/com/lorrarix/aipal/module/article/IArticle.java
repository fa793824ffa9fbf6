/*
 * Defines the calls that a host makes on an article component: attaching it to a parent frame,
 * refreshing it, passing it back presses and activity results, and sending messages on to its
 * scripts.
 */
package com.lorrarix.aipal.module.article;

import android.app.Activity;
import android.content.Intent;
import android.widget.FrameLayout;

public interface IArticle {
    void attachToView(FrameLayout parent);

    void init();

    void resetLayout();

    void refresh();

    void showConsoleMessage();

    void loadTest();

    void closeLoginWebView();

    void onMainKwsChange(String wakeupWord);

    void notifyTtsResult(String result);

    void notifyCoreStatus();

    boolean back();

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void initFacebook(Activity act);

    void invokeJsMethod(String msg);


}
