/*
 * Shows the privacy plan or the user agreement, with title and text read by PolicyParser from a
 * bundled file name and a file path. The type comes from the arguments MainActivity2 sets before
 * showing the fragment, and it is kept in a static field, so a later show without a type reuses
 * it. Content is redrawn when the view is created, on resume, when the fragment is unhidden and on
 * a language change. Back taps are passed to the activity's callback.
 */
package com.lorrarix.aipal.view2;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.lorrarix.aipal.App;
import com.lorrarix.aipal.R;
import com.lorrarix.aipal.privacy.PolicyParser;
import com.lorrarix.aipal.utils.LanguageUtils;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.fragment_privacy_policy)
public class PolicyFragment extends Fragment {
    private static final String TAG = "PolicyFragment";
    private static final String DEFAULT_PRIVACY_PATH = "policy.json";
    private static final String LATEST_PRIVACY_PATH = "/sdcard/txz/policy2.json";

    public static final String KEY_TYPE = "KEY_TYPE";
    public static final String VALUE_TYPE_PLAN = "VALUE_TYPE_PLAN";
    public static final String VALUE_TYPE_AGREEMENT = "VALUE_TYPE_AGREEMENT";

    @ViewInject(R.id.fragment_privacy_title_scroll)
    private ScrollView fragment_privacy_title_scroll;

    @ViewInject(R.id.fragment_privacy_title_tv)
    private TextView mTitleTv;
    @ViewInject(R.id.fragment_privacy_content_tv)
    private TextView mContentTv;

    /**
     * Static, so the last type outlives this instance; it stays empty until some arguments carry a
     * type, and while it is empty initUi draws nothing.
     */
    private static String type;
    private OnFragmentEventCallback callback;

    /**
     * Registered in onResume and removed in onStop, so language redraws happen only between those
     * two calls.
     */
    LanguageUtils.ConfigChangeListener listener = new LanguageUtils.ConfigChangeListener() {
        @Override
        public void onLanguageChange() {
            initUi();
        }
    };

    public void setOnFragmentEventCallback(OnFragmentEventCallback callback) {
        this.callback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return x.view().inject(this, inflater, container);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initUi();
    }

    @Override
    public void onResume() {
        super.onResume();
        initUi();
        LanguageUtils.registerConfigChangeListener(listener);
    }

    @Override
    public void onStop() {
        super.onStop();
        LanguageUtils.unRegisterConfigChangeListener(listener);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hiding needs no work. Showing redraws, which is how new arguments from showFragment take
        // effect on a fragment that is already added.
        if (hidden) {
            return;
        }
        initUi();
    }

    private void initUi() {

        // A non-empty type in the arguments wins and is remembered; otherwise the remembered type
        // is reused. For example, a plain tab switch leaves null arguments, so the static type is
        // shown.
        if (getArguments() != null && !TextUtils.isEmpty(getArguments().getString(KEY_TYPE))) {
            type = getArguments().getString(KEY_TYPE);
            updatePolicyContent();
        } else if (!TextUtils.isEmpty(type)) {
            updatePolicyContent();
        }
    }

    private void updatePolicyContent() {
        // Resets the scroll position so each document opens at its top.
        fragment_privacy_title_scroll.scrollTo(0, 0);
        String appName = getResources().getText(R.string.app_name).toString();
        // A trailing "+" is dropped from the app name before it goes to the parser; for example,
        // "Name+" becomes "Name".
        if (appName.endsWith("+")) {
            appName = appName.substring(0, appName.length() - 1);
        }
        PolicyParser parser = new PolicyParser(App.getInstance(), DEFAULT_PRIVACY_PATH, LATEST_PRIVACY_PATH, appName);
        // Any other type leaves the title and text unchanged.
        if (VALUE_TYPE_PLAN.equals(type)) {
            mTitleTv.setText(parser.getPrivacyTitle());
            mContentTv.setText(parser.getPrivacyContent(0, -1));
        } else if (VALUE_TYPE_AGREEMENT.equals(type)) {
            mTitleTv.setText(parser.getUserTitle());
            mContentTv.setText(parser.getUserContent(0, -1));
        }
    }

    @Event(R.id.fragment_privacy_title_back)
    private void onClickBack(View view) {
        if (callback != null)
            callback.onClickBack();
    }

}
