/*
 * Shows one question's answer as a scrolling column of text blocks and images, followed by a row
 * of thumbs-up and thumbs-down buttons. Each time the fragment is shown, it reads the id, title
 * and answer from its arguments. It rebuilds the column from the answer's JSON array, then asks
 * the server whether this question was already rated. The rating lives in the shared field
 * opinion: 0 for none, 1 for up, 2 for down. It is seeded from a stored value, overwritten by the
 * server reply, and flipped by taps, and initZanCai redraws both icons from it. Taps on the tips
 * and back views are forwarded to the callback.
 */
package com.lorrarix.aipal.view2;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.lorrarix.aipal.App;
import com.lorrarix.aipal.R;
import com.lorrarix.aipal.help.TxzRes;
import com.lorrarix.aipal.utils.LayoutHelper;
import com.lorrarix.aipal.utils.NetworkUtils;
import com.lorrarix.aipal.utils.SPUtil;

import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.fragment_qa_detail)
public class QaDetailFragment extends Fragment {
    /**
     * Log tag used when each image URL is loaded.
     */
    private static final String TAG = "QaDetailFragment";
    @ViewInject(R.id.qa_detail_question_title)
    TextView questionTitle;//问题题目
    @ViewInject(R.id.qa_detail_question_layout)
    LinearLayout qa_detail_question_layout;

    @ViewInject(R.id.qa_detail_question_scroll)
    ScrollView qa_detail_question_scroll;

    /**
     * Receiver for the back and bottom-tips taps; both handlers do nothing while it is null.
     */
    private OnFragmentEventCallback callback;
    private String questionId;//问题id 用于点赞、点踩
    private ImageView imgZan;//点赞图标
    private ImageView imgCai;//点踩
    private int opinion = 0; //该问题是否已点赞/踩 0:未做任何操作，1:点了赞，2:点了踩

    public void setOnFragmentEventCallback(OnFragmentEventCallback callback) {
        this.callback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // xUtils inflates the @ContentView layout and fills every @ViewInject field before the
        // view is returned, so the fields are usable from onResume on.
        return x.view().inject(this, inflater, container);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((TextView) Objects.requireNonNull(getView()).findViewById(R.id.qa_detail_bottom_tips)).setText(TxzRes.getRes("RES_GOTO_FEEDBACK_TIPS"));
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if(hidden){

        }else{
            // Cleared first so that a show without arguments does not keep the previous id.
            questionId = "";
            Bundle data = getArguments();
            if (data != null) {
                // The same scroll view is reused for each question, so it is reset to the top
                // before the new content goes in.
                qa_detail_question_scroll.scrollTo(0,0);
                questionId = data.getString("id");
                String title = data.getString("title");
                String answer = data.getString("answer");
                questionTitle.setText(title);

                //设置赞/踩数据,先从SP中取，再从网络接口获取
                opinion = SPUtil.getInt(App.getInstance(), "QA_Agree_" + questionId, 0);
                //设置答案数据
                parseQuestionDetail(answer);

                //获取本问题是否点过赞/踩
                // a reply that comes after another question was opened belongs to the old one
                final String asked = questionId;
                // The reply lambda compares the id captured at call time with the current field
                // and drops the reply if they differ.
                NetworkUtils.getAgree(questionId, (content -> {if (asked.equals(questionId)) parseResponse(content); }));
            }
        }
    }

    /**
     * Parses the rating reply and keeps it only when err is 0 and content is present; any other
     * reply leaves opinion untouched.
     */
    private void parseResponse(String content){
        try {
            JSONObject object = new JSONObject(content);
            if (object.has("err") && object.getInt("err") == 0) {
                if (object.has("content")) {
                    // A missing agree or oppose key throws; the catch below swallows it and
                    // opinion stays as it was.
                    boolean agree = object.getJSONObject("content").getBoolean("agree");
                    boolean oppose = object.getJSONObject("content").getBoolean("oppose");

                    // agree is checked first, so a reply with both true gives 1, not 2.
                    if (agree) {
                        //点过赞
                        opinion = 1;
                    } else {
                        if (oppose) {
                            //点过踩
                            opinion = 2;
                        } else {
                            opinion = 0;
                        }
                    }
                    // Stores the server's answer under the same per-question key that
                    // onHiddenChanged reads, so the next opening starts from it.
                    SPUtil.putInt(App.getInstance(), "QA_Agree_" + questionId, opinion);
                    // Only the icon redraw is posted to the UI thread; opinion and the stored
                    // value are set where this method runs.
                    Objects.requireNonNull(getActivity()).runOnUiThread(() -> initZanCai());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //解析并创建问题的详细信息
    private void parseQuestionDetail(String content) {
        try {
            // Removing earlier children keeps one question's blocks from piling up under the next
            // one's.
            if(qa_detail_question_layout.getChildCount()>0){
                qa_detail_question_layout.removeAllViews();
            }

            // Each element must hold a "text" string and an "img" array. A missing key throws,
            // which ends the loop, keeps the blocks already added and skips the rating row.
            JSONArray jsonArray = new JSONArray(content);
            if (content != null && jsonArray.length() != 0) {
                for(int i= 0;i<jsonArray.length();i++){
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    String text = jsonObject.getString("text");
                    if(!TextUtils.isEmpty(text)){

                        // isRuiDa returns false, so the else branch runs and the text is shown
                        // unchanged.
                        if(isRuiDa()){
                            //从答案中去除联系邮箱
                            text = removeTxzUrlFromText(text);
                            if(!TextUtils.isEmpty(text)){
                                createTextView(text);
                            }
                        }else{
                            createTextView(text);
                        }
                    }

                    JSONArray img = jsonObject.getJSONArray("img");
                    if(img !=null && img.length() > 0){
                        createImgView(img);
                    }
                }
                // Added only after every element parsed and only for a non-empty array; an empty
                // answer gets no rating row.
                createZanCaiView();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    //从答案中去除包含联系邮箱的行；没有换行时整段答案置空
    private String removeTxzUrlFromText(String text) {
        // Lines that contain this address are dropped from the answer.
        String txzEmail = "support@vendor.example";
        if(text.contains(txzEmail)){
            // With "<br>" present, every segment without the address is kept and followed by
            // "<br>". For example "a<br>mail x<br>b" becomes "a<br>b<br>". With no break, the
            // whole text holds the address, so "" is returned.
            if(text.contains("<br>")){
                String[] split = text.split("<br>");
                StringBuffer buffer = new StringBuffer();
                for(String s :split){
                    if(!s.contains(txzEmail)){
                        buffer.append(s);
                        buffer.append("<br>");
                    }

                }
                return buffer.toString();
            }else{
                return "";
            }
        }
        return text;
    }

    //图文混排 的文字显示
    private void createTextView(String text){
        TextView textView = new TextView(App.getInstance());
        // Text direction follows LayoutHelper.isRTL2 rather than the parent's direction.
        textView.setTextDirection(LayoutHelper.isRTL2()?View.TEXT_DIRECTION_RTL:View.TEXT_DIRECTION_LTR);
        textView.setTextColor(0xffffffff);
        // White at 60% alpha gives the dimmed body text colour.
        textView.setAlpha(0.6f);
        textView.setLineSpacing(6f, 1.0f);
        // The dimen is already in pixels, so the size is set in PX units to avoid scaling it a
        // second time.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.m22));
        // Parsed as HTML, so the "<br>" markers that QaFragment.replace puts in for escaped
        // newlines become line breaks.
        textView.setText(Html.fromHtml(text));
        qa_detail_question_layout.addView(textView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

    }

    //图文混排 图片
    private void createImgView(JSONArray img){
        // Each URL in the array gets its own image view. The width is fixed to the x700 dimen and
        // the height follows the image, capped at that same dimen.
        for(int m = 0; m<img.length();m++){
            Log.d(TAG, "createImgView: "+img.optString(m));
            ImageView imageView = new ImageView(App.getInstance());
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setAdjustViewBounds(true);
            imageView.setMaxHeight((int) App.getInstance().getResources().getDimension(R.dimen.x700));
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int) App.getInstance().getResources().getDimension(R.dimen.x700), LinearLayout.LayoutParams.WRAP_CONTENT);
            // The margins are raw pixels, not dimens, so they do not scale with screen density.
            layoutParams.topMargin = 15;
            layoutParams.bottomMargin = 30;
            qa_detail_question_layout.addView(imageView,layoutParams);

            //设置圆角
            RequestOptions options = new RequestOptions();
            options.placeholder(R.drawable.img_qa_loading);
            options.error(R.drawable.img_qa_load_error);
            // DATA caches the downloaded source bytes on disk, so later visits decode from disk
            // instead of fetching again.
            options.diskCacheStrategy(DiskCacheStrategy.DATA);
            // Rounds each loaded bitmap's corners by a radius of 4 pixels.
            options.apply(RequestOptions.bitmapTransform(new RoundedCorners(4)));
            //加载圆角图片
            Glide.with(App.getInstance()).load(img.optString(m)).apply(options).into(imageView);
        }
    }

    //添加赞/踩视图
    private void createZanCaiView(){
        // Both button groups in this row reuse the ids item_zan_icon and item_zan_word, so each
        // lookup is scoped to its own container.
        View layout = LayoutInflater.from(App.getInstance()).inflate(R.layout.fragment_qa_detail_zancai, null);
        View detail_zan = layout.findViewById(R.id.qa_detail_zan);
        View detail_cai = layout.findViewById(R.id.qa_detail_cai);
        imgZan = detail_zan.findViewById(R.id.item_zan_icon);
        imgCai = detail_cai.findViewById(R.id.item_zan_icon);
        // Draws the stored rating right away; imgZan and imgCai must be set before this call or it
        // does nothing.
        initZanCai();
        TextView tvZanWord = detail_zan.findViewById(R.id.item_zan_word);
        TextView tvCaiWord = detail_cai.findViewById(R.id.item_zan_word);
        tvZanWord.setText(TxzRes.getRes("RES_SOLVED"));
        tvCaiWord.setText(TxzRes.getRes("RES_UNSOLVED"));
        qa_detail_question_layout.addView(layout, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // Tapping up while already up clears the rating; otherwise it sets 1, which also switches
        // a down vote to up. Taps do not write the stored value, which changes only when a later
        // server reply arrives.
        detail_zan.setOnClickListener(v->{
            if (opinion == 1) {
                //原本点了赞，此时取消赞
                opinion = 0;
            } else {
                //原本未点赞
                opinion = 1;
            }
            initZanCai();
            //更改服务端数据
            NetworkUtils.setAgree(questionId, opinion);
        });
        // Mirror of the up handler: 2 becomes 0, and 0 or 1 becomes 2.
        detail_cai.setOnClickListener(v->{
            if (opinion == 2) {
                //原本点了踩，此时取消踩
                opinion = 0;
            } else {
                //原本未点踩
                opinion = 2;
            }
            initZanCai();
            //更改服务端数据
            NetworkUtils.setAgree(questionId, opinion);
        });
    }

    /**
     * Draws the pressed image only on the chosen side. The guard covers the time before the first
     * rating row exists, such as when an answer is empty; after that the fields point at the most
     * recent row.
     */
    private void initZanCai() {
        if(imgCai!=null && imgZan!=null){
            if (opinion == 1) {
                //用户已点赞
                imgZan.setImageResource(R.drawable.zan_press);
                imgCai.setImageResource(R.drawable.cai);
            } else if (opinion == 2) {
                imgZan.setImageResource(R.drawable.zan);
                imgCai.setImageResource(R.drawable.cai_press);
            } else {
                imgZan.setImageResource(R.drawable.zan);
                imgCai.setImageResource(R.drawable.cai);
            }
        }
    }

    /**
     * xUtils binds this private method to clicks on the view with this id.
     */
    @Event(R.id.qa_detail_bottom_tips)
    private void onClickBottomTips(View view) {
        if (callback != null) {
            callback.onClickBottomTips();
        }
    }

    @Event(R.id.qa_detail_top_back)
    private void onClickBack(View view) {
        if (callback != null) {
            callback.onClickBack();
        }
    }

    /**
     * Always false.
     */
    private boolean isRuiDa(){
        return false;
    }
}
