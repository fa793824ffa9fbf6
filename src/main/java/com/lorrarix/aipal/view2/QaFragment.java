/*
 * Lists help questions in a RecyclerView and hands the tapped question's id, title and answer to
 * the callback. They go in a Bundle under the keys QaDetailFragment reads from its arguments. Each
 * resume rebuilds the adapter over the field list. updateData then fills the list from the locally
 * stored JSON for the current language, and from the network reply when that one differs. toList
 * parses either source, and replace fills app names and the wake word into every title and answer.
 * A language-change listener, registered in onResume and removed in onStop, refreshes both the
 * texts and the data.
 */
package com.lorrarix.aipal.view2;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrarix.aipal.R;
import com.lorrarix.aipal.help.TxzRes;
import com.lorrarix.aipal.utils.LanguageUtils;
import com.lorrarix.aipal.utils.LogUtil;
import com.lorrarix.aipal.utils.NetworkUtils;
import com.lorrarix.aipal.utils.PackageUtils;
import com.lorrarix.aipal.utils.QAUtil;
import com.lorrarix.aipal.utils.SPUtil;
import com.lorrarix.util.ArrayUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * Question list. It shows the locally cached list first, then replaces it with the network list
 * when that differs and holds questions or nothing was cached.
 */
@ContentView(R.layout.fragment_qa)
public class QaFragment extends Fragment {
    private static final String TAG = "QaFragment";
    @ViewInject(R.id.qa_bottom_tips)
    TextView qa_bottom_tips;
    @ViewInject(R.id.qa_list)
    RecyclerView qa_list;
    @ViewInject(R.id.qa_no_list_btn)
    Button qa_no_list_btn;
    @ViewInject(R.id.qa_no_list_img)
    ImageView qa_no_list_img;
    @ViewInject(R.id.qa_no_list_text)
    TextView qa_no_list_text;
    private OnFragmentEventCallback callback;
    /**
     * Backs the adapter and the item-click lookup; updateData reassigns it rather than mutating
     * it, so clicks read whichever list was set last.
     */
    private List<QaAdapter.Question> list = new ArrayList<>();
    private QaAdapter adapter;
    /**
     * On a language change both the fixed texts and the question list are reloaded, since cached
     * and network lists are kept per language.
     */
    LanguageUtils.ConfigChangeListener listener =   new  LanguageUtils.ConfigChangeListener() {
        @Override
        public void onLanguageChange() {
            updateUI();
            updateData();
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
    public void onResume() {
        super.onResume();
        updateUI();
        // A fresh adapter on every resume wraps the current list field, so it starts with what was
        // shown before and is then refreshed by updateData.
        adapter = new QaAdapter(getActivity(), list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        qa_list.setLayoutManager(layoutManager);
        qa_list.setAdapter(adapter);
        adapter.setOnClickListener(position -> {
            if (callback != null) {
                Bundle bundle = new Bundle();
                bundle.putString("id", list.get(position).id);
                bundle.putString("title", list.get(position).title);
                bundle.putString("answer", list.get(position).answer);
                callback.onClickListItem(bundle);
            }
        });
        // The reload button, shown only when the list is empty, repeats the whole
        // cache-then-network load.
        qa_no_list_btn.setOnClickListener(v-> updateData());
        updateData();
        // Registered on every resume and removed on every stop, so the listener is active only
        // while the screen is at least started.
        LanguageUtils.registerConfigChangeListener(listener);
    }

    @Override
    public void onStop() {
        super.onStop();
        LanguageUtils.unRegisterConfigChangeListener(listener);
    }

    private void updateUI(){
        Objects.requireNonNull(getActivity()).runOnUiThread(() -> {
            qa_bottom_tips.setText(TxzRes.getRes("RES_GOTO_FEEDBACK_TIPS"));

            // A trailing "+" is cut from the app name before it fills %APP_NAME%; for example
            // "Name+" becomes "Name".
            String appName = getResources().getText(R.string.app_name).toString();
            if (appName.endsWith("+")) {
                appName = appName.substring(0, appName.length() - 1);
            }
            qa_no_list_text.setText(TxzRes.getRes("RES_NO_QA_LIST_TIPS").replace("%APP_NAME%", appName));
            qa_no_list_btn.setText(TxzRes.getRes("RES_RELOAD"));
            qa_no_list_btn.setAllCaps(false);
        });

    }

    private void updateData(){
        //先添加一个本地缓存好的问题,加快界面完成时间
        int lang = LanguageUtils.getTxzLanguageIdTrue();
        LogUtil.d(TAG,"updateData: lang="+String.valueOf(lang));
        String qa = QAUtil.getLocalQaList(lang);
        LogUtil.d(TAG,"updateData: qa="+String.valueOf(qa));
        // Nothing is shown from the store when it is empty; the screen waits for the network.
        if(!TextUtils.isEmpty(qa)){
            list = toList(qa);
            updateList(list);
        }

        NetworkUtils.getQaList(lang,(content -> {
            //对比content与qa是否一致，不一致的话直接刷新列表
            // An error or unreadable answer, which gives no questions, keeps the cached list.
            List<QaAdapter.Question> fresh = toList(content);
            // The reply is taken if it differs from the stored text and either yields questions or
            // nothing was stored. Stored 3 questions plus an error reply: fresh is empty, stored
            // is non-empty, the old list stays. Nothing stored plus an error reply: fresh is empty
            // but replaces it, shows the empty state and is saved.
            if (!content.equals(qa) && (!fresh.isEmpty() || TextUtils.isEmpty(qa))) {
                //不同的话保存到本地
                QAUtil.saveLocalQaList(lang, content);
                list = fresh;
                updateList(list);
            }
        }));
    }

    /**
     * The parameter shadows the field, so the list passed in is the one shown.
     */
    private void updateList(List<QaAdapter.Question> list){
        // a late answer finds the screen left: nothing to show it on
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() -> {
            // An empty list shows the image, the text and the reload button together; any question
            // hides all three.
            if (list.isEmpty()) {
                qa_no_list_img.setVisibility(View.VISIBLE);
                qa_no_list_text.setVisibility(View.VISIBLE);
                qa_no_list_btn.setVisibility(View.VISIBLE);
            }else{
                qa_no_list_img.setVisibility(View.GONE);
                qa_no_list_text.setVisibility(View.GONE);
                qa_no_list_btn.setVisibility(View.GONE);
            }
            adapter.updateData(list);
        });
    }

    /**
     * Returns an empty list when the text is not JSON, err is missing or not 0, or content is
     * absent. If an element lacks a key, the questions parsed before it are returned.
     */
    public static List<QaAdapter.Question> toList(String content){
        List<QaAdapter.Question> list = new ArrayList<>();
        try {
            JSONObject object = new JSONObject(content);
            if (object.has("err") && object.getInt("err") == 0) {
                if (object.has("content")) {
                    JSONArray array = object.getJSONArray("content");
                    for (int i = 0; i < array.length(); i++) {
                        QaAdapter.Question question = new QaAdapter.Question();
                        question.id = array.getJSONObject(i).getString("id");
                        question.title = replace(array.getJSONObject(i).getString("question"));
                        question.answer = replace(array.getJSONObject(i).getString("answer"));
                        list.add(question);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Runs for every title and answer, so the wake word and app labels are looked up each time.
     * The first main wake word is used when one exists, else the resource default.
     */
    private static String replace(String content){
        String RES_DEFAULT_KEY_WORD = TxzRes.getRes("RES_DEFAULT_KEY_WORD");
        String keyword;
        String[] mainWakeupWord = LanguageUtils.getMainWakeupWord();
        if(!ArrayUtils.isEmpty(mainWakeupWord)){
            keyword = mainWakeupWord[0];
        }else{
            keyword = RES_DEFAULT_KEY_WORD;
        }

        // The pattern "\\n" is a backslash followed by n, the escaped newline left in the text,
        // not a real newline; it becomes "<br>" for the HTML rendering in the detail screen.
        return content.replace("\\n", "<br>")
                .replace("%TOPPAL_VOICE%", PackageUtils.getAppLabel("com.lorrarix.smartadapter"))
                .replace("%TOPPAL_SELF%", PackageUtils.getAppLabel("com.lorrarix.aipal"))
                .replace("%TOPPAL_NAME%", SPUtil.getRemoteString("TOPPAL_NAME", "Toppal"))
                .replace("%TOPPAL_EMAIL%", SPUtil.getRemoteString("TOPPAL_EMAIL", "support@vendor.example"))
                .replace("%KEYWORD%", keyword)
                ;
    }
    /**
     * xUtils binds this private method to clicks on the tips view.
     */
    @Event(R.id.qa_bottom_tips)
    private void onClickBottomTips(View view) {
        if (callback != null) {
            callback.onClickBottomTips();
        }
    }

}
