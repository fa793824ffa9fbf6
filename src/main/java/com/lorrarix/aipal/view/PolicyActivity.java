/*
 * Shows either the user agreement or the privacy policy, chosen by the PARAM_TYPE intent extra.
 * PolicyParser is built from the bundled and latest policy paths plus the app name, and supplies
 * the title and content. After the UI is set up, a version-mismatch dialog appears when activation
 * reports a version other than -1 and the config version check fails.
 */
package com.lorrarix.aipal.view;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lorrarix.aipal.R;
import com.lorrarix.aipal.module.activate.ActivateManager;
import com.lorrarix.aipal.privacy.PolicyParser;
import com.lorrarix.aipal.utils.LogUtil;
import com.lorrarix.sdk.TXZDialogManager;
import com.lorrarix.sdk.TxzConfigManager;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 隐私协议界面：用户协议，隐私政策
 *
 */
@ContentView(R.layout.activity_privacy_policy)
public class PolicyActivity extends AppCompatActivity {
    /**
     * Intent extra key; its value must be TYPE_POLICY or TYPE_AGREEMENT.
     */
    public static final String PARAM_TYPE = "PARAM_TYPE";
    public static final String TYPE_POLICY = "TYPE_POLICY";
    public static final String TYPE_AGREEMENT = "TYPE_AGREEMENT";
    private static final String TAG = "PolicyActivity";

    private static final String LATEST_PRIVACY_PATH = "/sdcard/txz/policy.json";
    private static final String DEFAULT_PRIVACY_PATH = "policy.json";

    @ViewInject(R.id.activity_privacy_title_tv)
    private TextView mTitleTv;
    @ViewInject(R.id.activity_privacy_content_tv)
    private TextView mContentTv;
    @ViewInject(R.id.activity_privacy_back_iv)
    private ImageView mBackIv;
    @ViewInject(R.id.activity_privacy_back_tv)
    private TextView mBackTv;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtil.d(TAG, "onCreate: ");
        super.onCreate(savedInstanceState);
        x.view().inject(this);
        initUi();

        // A version of -1 skips the mismatch check entirely.
        if (ActivateManager.getInstance().getVersion() != -1) {
            if (!TxzConfigManager.INSTANCE.checkVersion()) {
                LogUtil.i("BaseActivity", "showVersionNotMatchDialog");
                TXZDialogManager.INSTANCE.showVersionNotMatchDialog();
            }
        }
    }

    private void initUi() {
        mBackTv.setText("Back");
        mBackTv.setOnClickListener(view -> {
            finish();
        });
        mBackIv.setOnClickListener((view) -> {
            finish();
        });
        //去除App name中"+"影响
        String appName = getResources().getText(R.string.app_name).toString();
        // Strips a single trailing "+" so that "Name+" becomes "Name"; any earlier "+" characters
        // are kept.
        if (appName.endsWith("+")) {
            appName = appName.substring(0, appName.length() - 1);
        }

        PolicyParser parser = new PolicyParser(this, DEFAULT_PRIVACY_PATH, LATEST_PRIVACY_PATH, appName);
        String type = getIntent().getStringExtra(PARAM_TYPE);
        if (TYPE_POLICY.equals(type)) {
            mTitleTv.setText(parser.getPrivacyTitle());
            mContentTv.setText(parser.getPrivacyContent(0, -1));
        } else if (TYPE_AGREEMENT.equals(type)) {
            mTitleTv.setText(parser.getUserTitle());
            mContentTv.setText(parser.getUserContent(0, -1));
        } else {
            LogUtil.e(TAG, "initUi: wrong type::" + type);
            mTitleTv.setText("wrong type::" + type);
            mContentTv.setText("wrong type::" + type);
        }
    }

}
