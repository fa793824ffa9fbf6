/*
 * Runs a device-activation screen that moves between a QR-code page, an in-progress spinner page
 * and a success page. Each page is drawn by hiding every view and then showing a chosen subset. On
 * creation the stored uid and version are read; a positive version goes straight to success,
 * otherwise the AES-encrypted uid becomes a QR code and a server query is scheduled 5 seconds
 * later. A static callback that holds the activity weakly maps each reply to success, continued
 * activation (broadcast, then watch the "version" preference), a delayed re-query or an error that
 * returns to the QR page. While the page is resumed, app-wide auto-play is turned off.
 */
package com.lorrarix.aipal.view;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.lorrarix.aipal.App;
import com.lorrarix.aipal.R;
import com.lorrarix.aipal.utils.AESUtils;
import com.lorrarix.aipal.utils.LogUtil;
import com.lorrarix.aipal.utils.QRCodeUtils;
import com.lorrarix.aipal.utils.SPUtil;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * The layout is not set with setContentView; x.view().inject in onCreate inflates it from this
 * annotation.
 */
@ContentView(R.layout.activity_activation)
public class ActivationActivity extends AppCompatActivity {

    public static final String TAG = "ActivationActivity";

    @ViewInject(R.id.activation_btn_back)
    private TextView mBackNavButton;

    @ViewInject(R.id.activation_title)
    private TextView mTitle;

    @ViewInject(R.id.activation_hint_1)
    private TextView mHint1;

    @ViewInject(R.id.activation_hint_2)
    private TextView mHint2;

    @ViewInject(R.id.activation_qr_code)
    private ImageView mQRCode;

    @ViewInject(R.id.activation_network_error_hint)
    private TextView mLoadingNetworkErrorText;

    @ViewInject(R.id.activation_loading_text)
    private TextView mLoadingText;

    @ViewInject(R.id.activation_loading_animation)
    private ImageView mLoadingAnimation;

    @ViewInject(R.id.activation_success_icon)
    private ImageView mSuccessIcon;

    @ViewInject(R.id.activation_success_text)
    private TextView mSuccessText;

    @ViewInject(R.id.activation_success_back_btn)
    private Button mSuccessBackButton;

    @ViewInject(R.id.activation_next_button)
    private Button mNextButton;

    @ViewInject(R.id.activation_hint)
    private TextView mBottomHint;

    /**
     * Endless spin for the loading icon, built in initFields, started by
     * showActivationInProcessPage and stopped by the clearAnimation call in setAllInvisible.
     */
    private RotateAnimation ani;

    /**
     * Read from the "uid" preference, or "" when absent, which makes initData finish the activity;
     * sent as the query parameter and, encrypted, as the QR payload.
     */
    private String uid;
    /**
     * Read once in initData with default 0, and only values above 0 count as activated; later
     * changes are seen only through the listener registered in onReturnActivationContinue.
     */
    private int version;

    /**
     * Auto play switch state, restored when the page is paused
     */
    private boolean cachedAutoPlaySwitchState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        App.setCustomDensityByHeight(this);

        super.onCreate(savedInstanceState);
        // Inflates the layout, fills every ViewInject field and binds the Event methods, so it
        // must run before any init or show method touches a view.
        x.view().inject(this);

        initWindow();
        // finish() here does not return from onCreate, so the remaining setup still runs even when
        // the uid is empty.
        initData();
        initFields();
        initListeners();

        showQRCodePage();
        // The first server query runs 5000 ms after start, and it is skipped when the stored
        // version is already positive.
        retry(this, 5000);
    }

    private void initWindow() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setKeepScreenOn(true);
    }

    private void initData() {
        SharedPreferences sp = SPUtil.getSharedPreferences(this);
        version = sp.getInt("version", 0);
        uid = sp.getString("uid", "");
        LogUtil.d("Version: " + version);
        LogUtil.d("UID:" + uid);
        if (uid.isEmpty()) {
            Toast.makeText(this, "NEXAI not found", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private void initFields() {
        // Pivots of 0.5 relative to self turn the icon about its own centre, one full turn every
        // 2000 ms.
        ani = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        ani.setDuration(2000); // 设置动画持续时间
        ani.setFillAfter(true); // 动画执行完后是否停留在执行完的状态
        ani.setInterpolator(new LinearInterpolator()); // 匀速
        ani.setRepeatCount(Animation.INFINITE); // 动画的反复次数
        ani.setRepeatMode(Animation.RESTART); // 设置反复模式
    }

    private void initListeners() {
        mBackNavButton.setOnClickListener(v -> finish());
    }

    @Event(R.id.activation_next_button)
    private void onClickNextButton(View view) {
        // The spinner page is shown at once, before the request below returns.
        showActivationInProcessPage();
        httpQueryActivation();
    }

    @Event(R.id.activation_success_back_btn)
    private void onClickDone(View view) {
        finish();
    }

    /**
     * Kept in a field so that the same instance posted for result 1201 can later be cancelled with
     * removeCallbacks; a new lambda would not match it.
     */
    private Runnable showProcessRun = this::showActivationInProcessPage;

    private void showQRCodePage() {
        setAllInvisible();
        mBackNavButton.setVisibility(View.VISIBLE);
        mTitle.setVisibility(View.VISIBLE);
        mTitle.setText(R.string.literal_activate);
        mQRCode.setVisibility(View.VISIBLE);
        mHint1.setVisibility(View.VISIBLE);
        mHint2.setVisibility(View.VISIBLE);

        // Can replace the page just built with the success page when the version is already
        // positive.
        generateQRCode();
    }

    private void generateQRCode() {
        if(version>0){
            showSuccessPage();
        }else{
            try {
                String encyptedUid = AESUtils.encrypt(uid);
                LogUtil.d("Encrypted QR Code: " + encyptedUid);
                // The bitmap size comes from the layout params because the view has not been
                // measured yet during onCreate.
                Bitmap qr_code = QRCodeUtils.createQRCodeBitmap(encyptedUid, mQRCode.getLayoutParams().width,
                        mQRCode.getLayoutParams().height, "UTF-8", "M",
                        "1", Color.BLACK, Color.WHITE);
                mQRCode.setImageBitmap(qr_code);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    private void showActivationInProcessPage() {
        setAllInvisible();
        mBackNavButton.setVisibility(View.VISIBLE);
        mTitle.setVisibility(View.VISIBLE);
        mTitle.setText(R.string.literal_activate);
        mHint1.setVisibility(View.VISIBLE);
        mHint2.setVisibility(View.VISIBLE);
        mLoadingAnimation.setVisibility(View.VISIBLE);
        mLoadingAnimation.startAnimation(ani);
        mLoadingText.setVisibility(View.VISIBLE);
    }

    private void showSuccessPage() {
        setAllInvisible();
        mTitle.setVisibility(View.VISIBLE);
        mTitle.setText(R.string.literal_success);
        mSuccessIcon.setVisibility(View.VISIBLE);
        mSuccessText.setVisibility(View.VISIBLE);
        mSuccessBackButton.setVisibility(View.VISIBLE);
    }

    /**
     * Unlike the other page methods, this does not call setAllInvisible, so the error text appears
     * over the current page.
     */
    private void showActivationNetworkError() {
        mLoadingNetworkErrorText.setVisibility(View.VISIBLE);
    }

    /**
     * Every page method starts here so that pages never overlap; clearing the animation stops the
     * spinner.
     */
    private void setAllInvisible() {
        mBackNavButton.setVisibility(View.INVISIBLE);
        mTitle.setVisibility(View.INVISIBLE);
        mHint1.setVisibility(View.INVISIBLE);
        mHint2.setVisibility(View.INVISIBLE);
        mQRCode.setVisibility(View.INVISIBLE);
        mLoadingAnimation.setVisibility(View.INVISIBLE);
        mLoadingAnimation.clearAnimation();
        mLoadingText.setVisibility(View.INVISIBLE);
        mLoadingNetworkErrorText.setVisibility(View.INVISIBLE);
        mSuccessIcon.setVisibility(View.INVISIBLE);
        mSuccessText.setVisibility(View.INVISIBLE);
        mSuccessBackButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Reads the version afresh with default -1, and only a positive value stops the next query.
     * The handler keeps a strong reference to the activity until the delayed query runs.
     */
    private static void retry(ActivationActivity activity, long delayMillis) {
        if (SPUtil.getSharedPreferences(activity).getInt("version", -1) > 0) {
            return;
        }
        App.uiHandler.postDelayed(activity::httpQueryActivation, delayMillis);
    }

    private void httpQueryActivation() {
        RequestParams params = new RequestParams();
        params.setUri("http://activation.example/license/query_active");
        params.addParameter("uid", uid);
        LogUtil.d("UID activation as " + uid);
        // Asynchronous GET, and the reply goes to a callback that holds this activity only weakly.
        x.http().get(params, new ActivationQueryCallback(this));
    }

    /**
     * The weak reference lets a pending request outlive the activity; each callback method first
     * returns if the activity is gone or destroyed.
     */
    private static class ActivationQueryCallback implements Callback.CommonCallback<String> {

        private final WeakReference<ActivationActivity> mActivity;

        ActivationQueryCallback(ActivationActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void onSuccess(String resultStr) {
            LogUtil.d("Response: " + resultStr);
            ActivationActivity activity = mActivity.get();
            if (activity == null || activity.isDestroyed()) {
                return;
            }
            // An empty body triggers a re-query after 1000 ms on a Timer thread, and this repeats
            // until a non-empty reply arrives or the activity is gone.
            if (resultStr == null || resultStr.isEmpty()) {
                LogUtil.e(TAG, "Empty Response, retrying in 1sec...");
                final ActivationActivity finalActivity = activity;
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        finalActivity.httpQueryActivation();
                    }
                }, 1000);
                return;
            }
            try {
                JSONObject json = new JSONObject(resultStr);
                int errno = json.getInt("errno");
                if (errno == 0) {
                    int result = json.getInt("result");
                    // For example, {"errno":0,"result":1203} calls retry with 2000, so another
                    // query runs 2 s later unless the stored version has become positive.
                    switch (result) {
                        case 1200:
                            // 已激活
                            activity.onAlreadyActivated();
                            break;
                        case 1201:
                            // 未激活
                            App.uiHandler.post(activity.showProcessRun);
                            activity.onReturnActivationContinue();
                            break;
                        case 1203:
                            retry(activity, 2000);
                            break;
                        // Any other code returns to the QR page with an "Activation failed" toast.
                        default:
                            activity.onError();
                            break;
                    }
                } else if (errno == 1001) {
                    LogUtil.d("Error: " + json.getString("msg"));
                    activity.onError();
                } else {
                    LogUtil.d("Error: " + json.getString("msg"));
                    activity.onError();
                }
            } catch (JSONException e) {
                activity.onError(e.getMessage());
                e.printStackTrace();
            }
        }

        @Override
        public void onError(Throwable ex, boolean isOnCallback) {
            // Logged before the activity check so that failures are recorded even after the page
            // is gone; while failures continue, the error text stays shown and a query repeats
            // every 1000 ms.
            LogUtil.e(ex.getMessage());
            ActivationActivity activity = mActivity.get();
            if (activity == null || activity.isDestroyed()) {
                return;
            }
            activity.onNetworkError();
            LogUtil.e(TAG, "Network Error, retrying in 1sec...");
            final ActivationActivity finalActivity = activity;
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    finalActivity.httpQueryActivation();
                }
            }, 1000);
        }

        @Override
        public void onCancelled(CancelledException cex) {
        }

        @Override
        public void onFinished() {
        }

    }

    @Event(R.id.activation_service_contact)
    private void onClickServiceContact(View view) {
        new ServiceContactDialog(this).show();
    }

    private void onAlreadyActivated() {
        LogUtil.d("Already Activated");
        // Cancels a spinner post that has not run yet, so it cannot overwrite the success page.
        App.uiHandler.removeCallbacks(showProcessRun);
        runOnUiThread(this::showSuccessPage);
    }

    private void onReturnActivationContinue() {
        LogUtil.d("Continue Activation, notify restart");
        Intent intent = new Intent("com.lorrarix.aipal.notifyRestart");
        // setPackage delivers the broadcast only to that one package.
        intent.setPackage("com.lorrarix.txz");
        sendBroadcast(intent);
        // Fires for changes to any key, and only a "version" value above 0 leads to success; each
        // call registers another listener.
        SPUtil.getSharedPreferences(this).registerOnSharedPreferenceChangeListener((sharedPreferences, key) -> {
            if ("version".equals(key)) {
                int version = sharedPreferences.getInt(key, -1);
                LogUtil.d("Version changed to " + version);
                if (version > 0) {
                    onActivationSucceed();
                }
            }
        });
    }

    private void onActivationSucceed() {
        LogUtil.d("Activation process done");
        App.uiHandler.removeCallbacks(showProcessRun);
        runOnUiThread(this::showSuccessPage);
    }

    /**
     * Switched to the UI thread because callers include Timer threads. showQRCodePage regenerates
     * the QR code, or shows success if the version read at creation was positive.
     */
    private void onError(String msg) {
        LogUtil.e(TAG, "Error: " + msg);
        runOnUiThread(() -> {
            showQRCodePage();
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        });
    }

    private void onError() {
        onError("Activation failed");
    }

    private void onNetworkError() {
        runOnUiThread(() -> showActivationNetworkError());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reads the user's AutoPlay setting, default true, before turning auto-play off, so that
        // onPause can put it back.
        cachedAutoPlaySwitchState = SPUtil.getBoolean(this, "AutoPlay", true);
        App.getInstance().enableAutoPlay(false);
    }

    @Override
    protected void onPause() {
        // Restored before super.onPause, so leaving this page brings back the setting cached in
        // onResume.
        App.getInstance().enableAutoPlay(cachedAutoPlaySwitchState);
        super.onPause();
    }
}
