/*
 * Shows a feedback screen. Each resume attaches a fresh FeedbackAdapter to the injected
 * RecyclerView and, when a language id is available, fetches question categories over HTTP.
 * parseData turns a successful reply into a question row of category words, followed by a
 * user-message row and a text-message row. It then hands the shared list to the adapter on the UI
 * thread. Every adapter created here wraps the same list field, so parseData changes the object
 * the current adapter displays.
 */
package com.lorrarix.aipal.view2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrarix.aipal.R;
import com.lorrarix.aipal.utils.LanguageUtils;
import com.lorrarix.aipal.utils.LogUtil;
import com.lorrarix.aipal.view2.FeedbackAdapter.FeedbackItem;
import com.lorrarix.aipal.view2.FeedbackAdapter.ITEM_TYPE;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.fragment_feedback)
public class FeedbackFragment extends Fragment {
    private static final String TAG = "FeedbackFragment";

    @ViewInject(R.id.feedback_listview)
    private RecyclerView feedbackRecycleView;
    /**
     * Kept across resumes, so rows from an earlier reply show at once while a new request is in
     * flight.
     */
    private List<FeedbackItem> list = new ArrayList<>();
    private FeedbackAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // xUtils inflates the layout named in @ContentView and fills the @ViewInject fields, so
        // feedbackRecycleView is set only after this returns.
        return x.view().inject(this, inflater, container);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new adapter is built on each resume, but it wraps the same list as before.
        adapter = new FeedbackAdapter(getActivity(), list);
        LinearLayoutManager layout = new LinearLayoutManager(getActivity());
        layout.setOrientation(LinearLayoutManager.VERTICAL);
        feedbackRecycleView.setLayoutManager(layout);
        feedbackRecycleView.setAdapter(adapter);

        int lang = LanguageUtils.getTxzLanguageIdTrue();
        LogUtil.d(TAG, "onResume: lang=" + lang);
        // A negative id skips the request, leaving whatever rows the list already holds.
        if (lang >= 0) {
            RequestParams params = new RequestParams();
            params.setUri("http://api.example/app/module/application/QuestionCategory");
            params.addParameter("language_id", lang);
            x.http().get(params, new Callback.CommonCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    LogUtil.d(TAG, "onSuccess: feedback=" + result);
                    //解析数据
                    parseData(result);
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    LogUtil.d(TAG, "onError: feedback=" + ex.toString());
                }

                @Override
                public void onCancelled(CancelledException cex) {
                }

                @Override
                public void onFinished() {
                }
            });
        }
    }

    private void parseData(String result) {
        try {
            JSONObject root = new JSONObject(result);
            // An err field equal to 0 is required; if it is missing or holds any other value, the
            // list is left unchanged. The expected shape is
            // {"err":0,"content":[{"languageText":"..."}]}.
            if (!root.has("err") || root.getInt("err") != 0) {
                return;
            }
            if (!root.has("content")) {
                return;
            }
            JSONArray content = root.getJSONArray("content");
            String[] keywords = new String[content.length()];
            // Every element must carry languageText. A missing key throws JSONException before
            // list.clear(), so a malformed reply keeps the earlier rows.
            for (int i = 0; i < content.length(); i++) {
                keywords[i] = content.getJSONObject(i).getString("languageText");
            }
            FeedbackItem question = new FeedbackItem();
            question.type = ITEM_TYPE.TYPE_QUESTION;
            question.quesionType = keywords;
            // Each successful reply replaces the three items, so a second resume shows them once.
            list.clear();
            list.add(question);

            FeedbackAdapter.FeedbackItem user = new FeedbackAdapter.FeedbackItem();
            user.type = ITEM_TYPE.TYPE_USER_MSG;
            user.pcmPath = "/sdcard/txz";
            user.pcmLength = "10";
            list.add(user);

            FeedbackAdapter.FeedbackItem txz = new FeedbackAdapter.FeedbackItem();
            txz.type = ITEM_TYPE.TYPE_TXZ_MSG;
            txz.txzMsg = "testtesttest";
            list.add(txz);

            // Adapter notifications touch views, so they are posted to the UI thread. Once the
            // fragment is detached, getActivity() returns null and requireNonNull throws
            // NullPointerException, which the catch below absorbs, so a late reply is dropped.
            Objects.requireNonNull(getActivity()).runOnUiThread(() -> adapter.updateData(list));

        } catch (Exception e) {
            // Failures are only printed; nothing is shown to the user.
            e.printStackTrace();
        }
    }
}
