/*
 * Base activity for this package's screens. On creation it shows a version-mismatch dialog when
 * the activation version is not -1, the wake-up service reports a successful init, and the config
 * manager's version check fails. Earlier, in attachBaseContext, it overwrites the resources'
 * screen width and height in dp with ScreenUtils' values, skipping zero sizes and sizes that
 * already match.
 */
package com.lorrarix.aipal.view2;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.lorrarix.aipal.module.activate.ActivateManager;
import com.lorrarix.aipal.utils.LogUtil;
import com.lorrarix.sdk.TXZDialogManager;
import com.lorrarix.sdk.TxzConfigManager;
import com.lorrarix.sdk.TxzWakeUpAidlManager;
import com.lorrarix.util.ScreenUtils;

class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All three conditions must hold; a version of -1 alone is enough to skip the dialog.
        if(ActivateManager.getInstance().getVersion() != -1 && TxzWakeUpAidlManager.getInstance().isInitedSuccess()
                && !TxzConfigManager.INSTANCE.checkVersion()){
            LogUtil.i("BaseActivity","showVersionNotMatchDialog");
            TXZDialogManager.INSTANCE.showVersionNotMatchDialog();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);

        Configuration configuration = getResources().getConfiguration();
        int width = ScreenUtils.getScreenWidthDp();
        int height = ScreenUtils.getScreenHeightDp();
        // A zero width or height is rejected and the system configuration is left as is.
        if (width == 0 || height == 0) {
            LogUtil.e("attachBaseContext", String.format("updateResourceConfig: configuration not valid: %s x %s", width, height));
            return;
        }
        if (width == configuration.screenWidthDp && height == configuration.screenHeightDp) {
            LogUtil.e("attachBaseContext", "updateResourceConfig: configuration not changed");
            return;
        }
        LogUtil.d("attachBaseContext", String.format("updateResourceConfig: do update to: %s x %s", width, height));
        configuration = getResources().getConfiguration();
        configuration.screenWidthDp = width;
        configuration.screenHeightDp = height;
        // Changes the size this activity's resources report, e.g. ScreenUtils giving 1280 by 720
        // dp makes layouts resolve against 1280 by 720 whatever the system reported.
        getResources().updateConfiguration(configuration, getResources().getDisplayMetrics());
    }
}
