/*
 * Shows the about screen: the installed core version with an upgrade button, the activation tier
 * and its end time, network reachability, and links to the agreement and experience plan. onResume
 * fills the views through updateUI, registers the tier and language listeners that onStop removes,
 * and wires the two click handlers. Version checks, end-time lookups, connection checks and the
 * update service answer on their own callbacks, which all go through the private runOnUiThread, so
 * results that arrive while the fragment is not resumed are dropped rather than queued. The
 * version row is drawn from one of four status codes by updateVersionUI, and isUpdating and
 * isConnected are static so a recreated fragment still sees them.
 */
package com.lorrarix.aipal.view2;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.lorrarix.aipal.App;
import com.lorrarix.aipal.R;
import com.lorrarix.aipal.help.TxzRes;
import com.lorrarix.aipal.module.activate.ActivateManager;
import com.lorrarix.aipal.utils.Constants;
import com.lorrarix.aipal.utils.LanguageUtils;
import com.lorrarix.aipal.utils.LayoutHelper;
import com.lorrarix.aipal.utils.LogUtil;
import com.lorrarix.aipal.utils.NetworkUtils;
import com.lorrarix.aipal.utils.PackageUtils;
import com.lorrarix.appupdatecenter.manager.AppUpdateServiceManager;
import com.lorrarix.sdk.TxzWakeUpAidlManager;

import java.util.Objects;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.fragment_about)
public class AboutFragment extends Fragment {
    private static final String TAG = "AboutFragment";
    @ViewInject(R.id.about_version_title)
    TextView about_version_title;
    @ViewInject(R.id.about_version_value)
    TextView about_version_value;
    @ViewInject(R.id.about_version_new)
    ImageView about_version_new;
    @ViewInject(R.id.about_version_status)
    TextView about_version_status;
    @ViewInject(R.id.about_version_error)
    ImageView about_version_error;
    @ViewInject(R.id.about_toppal_title)
    TextView about_toppal_title;
    @ViewInject(R.id.about_toppal_version)
    TextView about_toppal_version;
    @ViewInject(R.id.about_toppal_time)
    TextView about_toppal_time;
    @ViewInject(R.id.about_toppal_more)
    TextView about_toppal_more;
    @ViewInject(R.id.about_network_title)
    TextView about_network_title;

    @ViewInject(R.id.about_network_status_img)
    ImageView about_network_status_img;
    @ViewInject(R.id.about_network_status_text)
    TextView about_network_status_text;
    @ViewInject(R.id.fragment_about_agreement)
    TextView fragment_about_agreement;
    @ViewInject(R.id.fragment_about_plan)
    TextView fragment_about_plan;
    @ViewInject(R.id.about_network_query)
    TextView about_network_query;
    @ViewInject(R.id.about_network_querying)
    ImageView about_network_querying;

    /**
     * Spinner rotation for the network query icon, rebuilt on each onResume; the query button's
     * listener is also attached in onResume, so a tap can never reach startAnimation before it
     * exists.
     */
    private RotateAnimation ani;
    /**
     * Gate for runOnUiThread: true from onResume until onStop, and any update posted while it is
     * false is discarded.
     */
    private boolean isResumed = false;
    /**
     * Receives the new-version flag and policy clicks; every use checks it for null, so the
     * fragment also works with no host callback set.
     */
    private OnFragmentEventCallback callback;
    public void setOnFragmentEventCallback(OnFragmentEventCallback callback) {
        this.callback = callback;
    }

    /**
     * Release notes from the last version check, shown in the upgrade dialog with square brackets
     * removed.
     */
    private String mUpgradeDetail = "";
    private boolean mHasNewVersion = false;
    /**
     * Static so an update started from one instance still blocks a second tap and still shows as
     * in progress after the fragment is recreated; set in the OK handler and cleared only by the
     * update result.
     */
    private static boolean isUpdating = false;
    /**
     * Last known connectivity, static so a new instance can show it at once, through updateUI,
     * before its own check returns.
     */
    private static boolean isConnected = false;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // After this call the injected fields are set, so the rest of the class can use them from
        // onResume onwards.
        return x.view().inject(this, inflater, container);
    }

    @Override
    public void onResume() {
        super.onResume();
        isResumed = true;
        // updateUI runs before ani is built, which works because nothing in updateUI touches ani.
        updateUI();
        // One full turn around the view's own centre (0.5 of its width and height), 2000 ms per
        // turn at constant speed, repeating until clearAnimation is called.
        ani = new RotateAnimation(0f, 360f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        ani.setDuration(2000);
        ani.setFillAfter(true);
        ani.setInterpolator(new LinearInterpolator());
        ani.setRepeatCount(Animation.INFINITE);
        ani.setRepeatMode(Animation.RESTART);
        // Added here and removed in onStop, so tier and language changes redraw the screen only
        // while it is started.
        ActivateManager.getInstance().addVersionListener(listener);
        LanguageUtils.registerConfigChangeListener(langListener);
        // End times pushed through App reach onGetToppalTimeResult, which drops them while the
        // fragment is not resumed.
        App.getInstance().setOnToppalTimeCallback((o) -> this.onGetToppalTimeResult(o));
        // setOnClickListener replaces any earlier listener, so running this on every resume does
        // not stack handlers.
        handleClickEvent();
    }

    /**
     * Shared by all instances; false while a version check started by the query button is
     * outstanding, so repeated taps start at most one such check, while updateUI's checks ignore
     * it.
     */
    private static volatile boolean versionCheckIdle = true;
    private void handleClickEvent() {
        about_version_status.setOnClickListener((v) -> {
            // The status button only acts when it shows the upgrade label: taps during an update
            // or with no new version found return at once.
            if (isUpdating) {
                return;
            }
            if (!mHasNewVersion) {
                return;
            }

            // An offline tap only shows a toast and never opens the dialog.
            if (!NetworkUtils.isNetworkAvailable(App.getInstance())) {
                Toast.makeText(App.getInstance(), TxzRes.getRes("RES_TIP_UPGRADE_NET_ERROR"), Toast.LENGTH_SHORT).show();
                return;
            }

            @SuppressLint("InflateParams")
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_upgrade, null);
            TextView tv_title = view.findViewById(R.id.dialog_upgrade_title);
            TextView tv_desc = view.findViewById(R.id.dialog_upgrade_desc);
            TextView tv_ok = view.findViewById(R.id.dialog_upgrade_ok);
            TextView tv_cancel = view.findViewById(R.id.dialog_upgrade_cancel);

            tv_title.setText(TxzRes.getRes("RES_ABOUT_NEW_VERSION_FOUND"));
            // Turns a list-style detail such as "[fix a, fix b]" into "fix a, fix b".
            tv_desc.setText(mUpgradeDetail.replace("[", "").replace("]", ""));
            tv_ok.setText(TxzRes.getRes("RES_ABOUT_UPGRADE"));
            tv_cancel.setText(TxzRes.getRes("RES_ABOUT_LATER"));
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.dialog_base);
            builder.setView(view);
            builder.setCancelable(true);
            builder.create();
            // The dialog window exists only once show() has run, so the width is set afterwards:
            // 35% of the display width, e.g. 1920 px gives 672 px.
            Dialog dialog = builder.show();
            WindowManager.LayoutParams attributes = Objects.requireNonNull(dialog.getWindow()).getAttributes();
            attributes.width = (int) (Objects.requireNonNull(getActivity()).getWindowManager().getDefaultDisplay().getWidth() * 0.35);
            dialog.getWindow().setAttributes(attributes);
            tv_cancel.setOnClickListener((View vv) -> dialog.dismiss());
            tv_ok.setOnClickListener((View vv) -> {
                dialog.dismiss();
                // Set before the service call so further taps return early and later version
                // checks leave the "updating" look in place.
                isUpdating = true;
                updateVersionUI(2);
                Log.i(TAG, "set updateResult listener");
                // The result lambda clears isUpdating directly, even when the fragment is no
                // longer resumed, while the redraw to status 0 on success or 3 on failure goes
                // through runOnUiThread and may be dropped.
                AppUpdateServiceManager.getInstance().update((result) -> {
                    LogUtil.d(TAG, "onComplete: " + result.isUpdateSuccess());
                    Log.d(TAG, "onComplete: " + result.isUpdateSuccess());
                    isUpdating = false;
                    updateVersionUI(result.isUpdateSuccess() ? 0 : 3);
                    if (callback != null) {
                        //更新完成并成功才需要隐藏
                        callback.hasNewVersion(!result.isUpdateSuccess());
                    }
                });
            });
        });

        about_network_query.setOnClickListener((v) -> {
            // The spinner stays until onConnectionResult restores the button; the version and time
            // results do not stop it.
            about_network_query.setVisibility(View.GONE);
            about_network_querying.setVisibility(View.VISIBLE);
            about_network_querying.clearAnimation();
            about_network_querying.startAnimation(ani);
            // The flag is set false after the if, so it is false on both paths; the completion
            // lambda sets it back. Trace: first tap starts a check, a second tap before the result
            // skips it, and the result re-enables the next tap.
            if (versionCheckIdle) {
                NetworkUtils.checkNewVersion((a, b) -> {
                    versionCheckIdle = true;
                    onVersionCheckResult(a, b);
                });
            }
            versionCheckIdle = false;
            // End-time and connection checks are started on every tap, with no such guard.
            NetworkUtils.getToppalTime((time) -> onGetToppalTimeResult(time));
            NetworkUtils.checkNetworkConnection((b) -> onConnectionResult(b));
        });
    }

    @Override
    public void onStop() {
        super.onStop();
        // From here on runOnUiThread drops any result still arriving for this screen.
        isResumed = false;
        ActivateManager.getInstance().removeVersionListener(listener);
        LanguageUtils.unRegisterConfigChangeListener(langListener);
    }

    /**
     * Posts only while resumed and attached to an activity, otherwise silently discards the
     * runnable, so callers need no lifecycle checks of their own.
     */
    private void runOnUiThread(Runnable runnable) {
        if (isResumed && getActivity() != null) {
            getActivity().runOnUiThread(runnable);
        }
    }

    /**
     * Reloads every localized label, redraws from cached state, then starts fresh version and
     * connection checks whose answers redraw again; called on resume and on language change.
     */
    public void updateUI() {

        runOnUiThread(() -> {
            about_version_title.setText(TxzRes.getRes("RES_ABOUT_VERSION"));
            String name = PackageUtils.getVersionName(App.getInstance(), Constants.CORE_PACKAGE);
            about_version_value.setText(name);
            // An update in progress (2) wins over a known new version (1); otherwise the
            // latest-version look (0) is shown.
            updateVersionUI(isUpdating ? 2 : mHasNewVersion ? 1 : 0);
            // This check does not consult versionCheckIdle, so it can run alongside one started by
            // the query button.
            NetworkUtils.checkNewVersion((a, b) -> onVersionCheckResult(a, b));
            about_toppal_title.setTextDirection(LayoutHelper.isRTL2() ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);

            // strip the " Service" suffix and a trailing '+' from the app name
            String txt = getContext().getResources().getText(R.string.app_name).toString().replace(" Service","");
            // e.g. an app name "Demo Service+" becomes "Demo+" and then "Demo".
            if (txt.endsWith("+")) {
                txt = txt.substring(0, txt.length()-1);
            }
            about_toppal_title.setText(txt);
            updateToppalUI();
            about_toppal_more.setText(TxzRes.getRes("RES_MORE_ABILITY"));
            about_network_title.setText(TxzRes.getRes("RES_ABOUT_NETWORK"));
            // Shows the cached state at once so the row is never blank; this also restores the
            // query button and stops any running spinner.
            onConnectionResult(isConnected);
            NetworkUtils.checkNetworkConnection((b) -> onConnectionResult(b));
            fragment_about_agreement.setText(TxzRes.getRes("RES_TOPPAL_USER_AGREEMENT"));
            fragment_about_plan.setText(TxzRes.getRes("RES_USER_EXPERIENCE_PLAN"));
        });
    }

    /**
     * @param status 0:最新 1:有新版本 2:更新中 3:更新失败
     */
    private void updateVersionUI(int status) {
        // Every call first reloads the version name and hides the error icon, so only code 3
        // leaves it visible; any code outside 1 to 3 gets the code 0 look.
        runOnUiThread(() -> {
            String name = PackageUtils.getVersionName(App.getInstance(), Constants.CORE_PACKAGE);
            about_version_value.setText(name);
            about_version_error.setVisibility(View.GONE);
            switch (status) {
                case 1:
                    about_version_new.setVisibility(View.VISIBLE);
                    about_version_status.setBackgroundResource(R.drawable.selector_about_button);
                    about_version_status.setTextColor(Color.parseColor("#00AAFF"));
                    about_version_status.setAlpha(1);
                    about_version_status.setText(TxzRes.getRes("RES_ABOUT_UPGRADE"));
                    break;
                case 2:
                    about_version_new.setVisibility(View.VISIBLE);
                    about_version_status.setBackgroundResource(R.drawable.bg_button_grey);
                    about_version_status.setTextColor(Color.WHITE);
                    about_version_status.setAlpha(1);
                    about_version_status.setText(TxzRes.getRes("RES_ABOUT_UPDATING"));
                    break;
                case 3:
                    about_version_new.setVisibility(View.VISIBLE);
                    about_version_error.setVisibility(View.VISIBLE);
                    about_version_status.setBackgroundResource(R.drawable.selector_about_button);
                    about_version_status.setTextColor(Color.parseColor("#00AAFF"));
                    about_version_status.setAlpha(1);
                    about_version_status.setText(TxzRes.getRes("RES_ABOUT_REINSTALL"));
                    break;
                case 0:
                default:
                    about_version_new.setVisibility(View.GONE);
                    about_version_status.setBackground(null);
                    about_version_status.setTextColor(Color.WHITE);
                    about_version_status.setAlpha(0.6f);
                    about_version_status.setText(TxzRes.getRes("RES_ABOUT_LATEST_VERSION"));
                    break;
            }
        });
    }

    private void updateToppalUI() {
        runOnUiThread(() -> {
            // Values 1, 2 and 3 get their own tier labels; every other value falls back to the
            // free label.
            int version = ActivateManager.getInstance().getVersion();
            if (version == 1) {
                about_toppal_version.setText("Basic Version");
            } else if (version == 2) {
                about_toppal_version.setText("Standard Version");
            } else if (version == 3) {
                about_toppal_version.setText("Pro Version");
            } else {
                about_toppal_version.setText("Free Version");
            }
            // Only tier 3 has an end time: it shows the unknown text until getToppalTime answers
            // through onGetToppalTimeResult; other tiers show the forever text.
            if (version == 3) {
                about_toppal_time.setText(TxzRes.getRes("RES_ABOUT_UNKNOWN"));
                NetworkUtils.getToppalTime((time) -> onGetToppalTimeResult(time));
            } else {
                about_toppal_time.setText(TxzRes.getRes("RES_FOREVER"));
            }
        });
    }

    private void onVersionCheckResult(boolean hasNewVersion, String content) {
        runOnUiThread(() -> {
            // State is written inside the posted runnable, so a result arriving while not resumed
            // is lost entirely and the button keeps its old state until the next check.
            mHasNewVersion = hasNewVersion;
            mUpgradeDetail = content;
            if (callback != null) {
                callback.hasNewVersion(mHasNewVersion);
            }

            // During an update the cached flag and notes still change and the host is still told,
            // but the status button keeps showing "updating".
            if (isUpdating) {
                return;
            }
            if (mHasNewVersion) {
                updateVersionUI(1);
            } else {
                updateVersionUI(0);
            }
        });


    }

    private void onGetToppalTimeResult(String endTime) {
        runOnUiThread(() -> about_toppal_time.setText(endTime));
    }

    private void onConnectionResult(boolean b) {
        runOnUiThread(() -> {
            // The cache only changes when the runnable actually runs, that is while resumed.
            isConnected = b;
            if (isConnected) {
                about_network_status_text.setText(TxzRes.getRes("RES_ABOUT_NETWORK_CONNECTED"));
                about_network_status_img.setImageResource(R.drawable.feedback_user_msg_status_success);
            } else {
                about_network_status_text.setText(TxzRes.getRes("RES_ABOUT_NETWORK_DISCONNECTED"));
                about_network_status_img.setImageResource(R.drawable.feedback_user_msg_status_error);
            }
            // Every result, connected or not, brings the query button back and stops the spinner
            // that the query tap started.
            about_network_query.setText(TxzRes.getRes("RES_ABOUT_NETWORK_QUERY"));
            about_network_query.setVisibility(View.VISIBLE);
            about_network_querying.clearAnimation();
            about_network_querying.setVisibility(View.GONE);
        });
    }

    /**
     * Bound by the xUtils inject call; asks the host to open the agreement page.
     */
    @Event(R.id.fragment_about_agreement)
    private void onClickAgreement(View v) {
        if (callback != null) {
            callback.onClickPolicy(PolicyFragment.VALUE_TYPE_AGREEMENT);
        }
    }

    @Event(R.id.fragment_about_plan)
    private void onClickPlan(View v) {
        if (callback != null) {
            callback.onClickPolicy(PolicyFragment.VALUE_TYPE_PLAN);
        }
    }

    /**
     * Each tier change redraws only the tier name and end-time row.
     */
    ActivateManager.IVersionListener listener = new ActivateManager.IVersionListener() {
        @Override
        public void onFreeVersion() {
            updateToppalUI();
        }

        @Override
        public void onBasicVersion() {
            updateToppalUI();
        }

        @Override
        public void onStandardVersion() {
            updateToppalUI();
        }

        @Override
        public void onPremiumVersion() {
            updateToppalUI();
        }
    };
    /**
     * A language change reruns updateUI, which reloads every localized label and also starts new
     * version and connection checks.
     */
    LanguageUtils.ConfigChangeListener langListener = new LanguageUtils.ConfigChangeListener() {
        @Override
        public void onLanguageChange() {
            updateUI();
        }
    };

    @Event(R.id.about_toppal_more)
    private void onClickToppalMore(View v) {
        LogUtil.d(TAG, "onClickToppalMore: ");
        // True when the other package's installed version name sorts before "3.2.8" by
        // String.compareTo; then a tip dialog at 45% of the display width asks for an upgrade,
        // otherwise the wake-up manager shows its activation dialog.
        boolean shouldShowActivateDialog = "3.2.8".compareTo(PackageUtils.getVersionName(App.getInstance(), "com.lorrarix.txz")) > 0;

        if (shouldShowActivateDialog) {
            @SuppressLint("InflateParams")
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_tips, null);
            TextView tv_title = view.findViewById(R.id.dialog_tips_title);
            TextView tv_ok = view.findViewById(R.id.dialog_tips_ok);
            tv_title.setText(TxzRes.getRes("RES_TIP_NEED_UPGRADE_VERSION"));
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.dialog_base);
            builder.setView(view);
            builder.setCancelable(true);
            builder.create();
            Dialog dialog = builder.show();
            WindowManager.LayoutParams attributes = Objects.requireNonNull(dialog.getWindow()).getAttributes();
            attributes.width = (int) (Objects.requireNonNull(getActivity()).getWindowManager().getDefaultDisplay().getWidth() * 0.45);
            dialog.getWindow().setAttributes(attributes);
            tv_ok.setOnClickListener((View vv) -> {
                dialog.dismiss();
            });

        } else {
            TxzWakeUpAidlManager.getInstance().showActivateDialog();
        }
    }
}
