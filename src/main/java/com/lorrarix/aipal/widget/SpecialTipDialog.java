/*
 * Full-screen tip dialog whose body text links the privacy policy and user agreement phrases to
 * PolicyActivity, with a confirm button that closes it. All setup happens in onCreate: layout,
 * title, clickable spans, the confirm button and window sizing.
 */
package com.lorrarix.aipal.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.lorrarix.aipal.R;
import com.lorrarix.aipal.utils.LogUtil;
import com.lorrarix.aipal.utils.StringUtil;
import com.lorrarix.aipal.view.PolicyActivity;

import java.util.Objects;

public class SpecialTipDialog extends Dialog {
    private static final String TAG = "SpecialTipDialog";
    /**
     * Kept as an Activity so the links can start PolicyActivity and the window can be sized from
     * its display.
     */
    private Activity mContext;

    public SpecialTipDialog(@NonNull Activity context) {
        super(context, R.style.dialog_base);
        mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is inflated in onCreate, so none of the views exist until the dialog is first
        // shown.
        setContentView(R.layout.dialog_special_tip);
        TextView title = findViewById(R.id.dialog_special_tip_title);
        title.setText(R.string.policy_special_tip_title);
        TextView content = findViewById(R.id.dialog_special_tip_content);
        String content_str = getStringFromRes(R.string.policy_special_tip_content);
        String policy_str = getStringFromRes(R.string.policy_privacy_policy);
        String agreement_str = getStringFromRes(R.string.policy_user_agreement);
        // Spans are positioned against the text returned by autoWrapText, the exact string set on
        // the TextView.
        String txt = StringUtil.autoWrapText(content_str, content, policy_str, agreement_str);
        // Each range is start plus the phrase length: in "Read Privacy Policy", the phrase
        // "Privacy Policy" starts at 5 and ends at 19.
        final int startPolicy = txt.indexOf(policy_str);
        final int endPolicy = startPolicy + policy_str.length();
        final int startAgreement = txt.indexOf(agreement_str);
        final int endAgreement = startAgreement + agreement_str.length();
        SpannableString textSpan = new SpannableString(txt);
        // A span is added when indexOf finds the phrase, including at position 0; a result of -1
        // skips it.
        if (startPolicy >= 0) {
            textSpan.setSpan(new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    LogUtil.d(TAG, "onClick: privacy");
                    Intent intent = new Intent(mContext, PolicyActivity.class);
                    intent.putExtra(PolicyActivity.PARAM_TYPE, PolicyActivity.TYPE_POLICY);
                    // Each link opens PolicyActivity with the matching document type in
                    // PARAM_TYPE.
                    mContext.startActivity(intent);
                }

                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                    // Links are drawn in a fixed blue without an underline.
                    ds.setColor(0xFF198CFF);
                    ds.setUnderlineText(false);
                }
            }, startPolicy, endPolicy, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }
        if (startAgreement >= 0) {
            textSpan.setSpan(new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    LogUtil.d(TAG, "onClick: agreement");
                    Intent intent = new Intent(mContext, PolicyActivity.class);
                    intent.putExtra(PolicyActivity.PARAM_TYPE, PolicyActivity.TYPE_AGREEMENT);
                    mContext.startActivity(intent);
                }

                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                    ds.setColor(0xFF198CFF);
                    ds.setUnderlineText(false);
                }
            }, startAgreement, endAgreement, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }
        // LinkMovementMethod lets the ClickableSpans receive taps, and the transparent highlight
        // suppresses the tap background.
        content.setHighlightColor(Color.TRANSPARENT);
        content.setMovementMethod(LinkMovementMethod.getInstance());
        content.setText(textSpan);

        TextView confirm = findViewById(R.id.dialog_special_tip_confirm);
        confirm.setText(getStringFromRes(R.string.policy_conform));
        // Confirm only dismisses the dialog.
        confirm.setOnClickListener(view -> dismiss());

        WindowManager.LayoutParams params = Objects.requireNonNull(getWindow()).getAttributes();
        // Stretches the dialog window to the full display width and height.
        params.width = mContext.getWindowManager().getDefaultDisplay().getWidth();
        params.height = mContext.getWindowManager().getDefaultDisplay().getHeight();
        getWindow().setAttributes(params);
    }


    private String getStringFromRes(int resId) {
        // Converting with toString drops any styling in the string resource, so only plain text
        // reaches the span builder.
        return getContext().getResources().getText(resId).toString();
    }
}
