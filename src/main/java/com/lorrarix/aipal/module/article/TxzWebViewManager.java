package com.lorrarix.aipal.module.article;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.lorrarix.aipal.App;
import com.lorrarix.aipal.utils.LogUtil;

import org.json.JSONObject;

/**
 * The article module: a WebView showing the article page shipped in the assets
 * (article/index.html), told the core's news through its JavaScript functions.
 */
public class TxzWebViewManager implements IArticle {
    private static final String TAG = "TxzWebViewManager";
    static final String PAGE = "file:///android_asset/article/index.html";
    static final String TEST_PAGE = "file:///android_asset/article/index.html?test=1";
    private WebView webView;

    @Override
    public void init() {
        webView = new WebView(App.getInstance());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(PAGE);
    }

    @Override
    public void attachToView(FrameLayout parent) {
        if (webView.getParent() != null) {
            ((ViewGroup) webView.getParent()).removeView(webView);
        }
        parent.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Back to the top of the page, laid out anew. */
    @Override
    public void resetLayout() {
        webView.scrollTo(0, 0);
        webView.requestLayout();
    }

    @Override
    public void refresh() {
        webView.reload();
    }

    @Override
    public void showConsoleMessage() {
        invokeJsMethod("console.log('" + webView.getUrl() + "')");
    }

    @Override
    public void loadTest() {
        webView.loadUrl(TEST_PAGE);
    }

    /** The sign-in page is the stand-in's (see initFacebook): there is none to close. */
    @Override
    public void closeLoginWebView() {
    }

    @Override
    public void onMainKwsChange(String wakeupWord) {
        invokeJsMethod("onMainKwsChange(" + JSONObject.quote(wakeupWord) + ")");
    }

    @Override
    public void notifyTtsResult(String result) {
        invokeJsMethod("onTtsResult(" + JSONObject.quote(result) + ")");
    }

    @Override
    public void notifyCoreStatus() {
        invokeJsMethod("onCoreStatus()");
    }

    /** Goes back inside the page; true when there was nothing to go back to, so the host may close. */
    @Override
    public boolean back() {
        if (webView.canGoBack()) {
            webView.goBack();
            return false;
        }
        return true;
    }

    /** STAND-IN for the Facebook sign-in result: sign-in is not part of this app. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /** STAND-IN for the Facebook sign-in set-up: sign-in is not part of this app. */
    @Override
    public void initFacebook(Activity act) {
        LogUtil.d(TAG, "sign-in is not available");
    }

    @Override
    public void invokeJsMethod(String msg) {
        webView.evaluateJavascript(msg, null);
    }
}
