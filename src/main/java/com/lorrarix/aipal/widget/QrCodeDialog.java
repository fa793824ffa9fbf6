/*
 * Full-screen dialog that shows an activation QR code for an edition type, then switches between
 * QR, loading and model-download panels as ActivateManager reports state. The constructor inflates
 * the layout, builds the loading spin and registers for state callbacks. setParam stores the
 * language and type, draws the title, success icon and QR image, shows the panel for the current
 * state and starts a query. onState feeds changeQrcodeUI, which ignores repeated states and posts
 * the shared panel runnable through App's UI callbacks, while refreshUi reposts it
 * unconditionally. onCreate builds the policy links and sizes the window, and onStart and onStop
 * report the dialog's visibility to ActivateManager.
 */
package com.lorrarix.aipal.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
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
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.Group;

import com.lorrarix.aipal.App;
import com.lorrarix.aipal.R;
import com.lorrarix.aipal.module.activate.ActivateManager;
import com.lorrarix.aipal.utils.AESUtils;
import com.lorrarix.aipal.utils.LanguageUtils;
import com.lorrarix.aipal.utils.LogUtil;
import com.lorrarix.aipal.utils.QRCodeUtils;
import com.lorrarix.aipal.utils.SPUtil;
import com.lorrarix.aipal.utils.StringUtil;
import com.lorrarix.aipal.view.PolicyActivity;

import java.util.Objects;

public class QrCodeDialog extends Dialog implements ActivateManager.IDialogStatusListener {
    private static final String TAG = "QrCodeDialog";
    private Activity mActivity;
    private RotateAnimation ani;
    /**
     * Panel selector: 1 loading, 2 language change, 3 download, 4 downloaded; the initial 0 and
     * any other value show the QR code.
     */
    private int mCurrentState;
    /**
     * Edition type: 5 and 7 get their own icon and title, 1 gets the basic title, and every other
     * value gets the basic icon and an empty title.
     */
    private int type;
    private String language;
    private TextView downloadContentTv, button;

    public QrCodeDialog(@NonNull Activity context) {
        super(context, R.style.dialog_base);
        mActivity = context;
        init();
    }

    private void init() {
        setContentView(R.layout.dialog_qrcode);
        // One full turn about the view's centre every 2000 ms at constant speed, restarting
        // forever; it is started and cleared by the panel runnable.
        ani = new RotateAnimation(0.00f, 360.00f,
                RotateAnimation.RELATIVE_TO_SELF, 0.50f,
                RotateAnimation.RELATIVE_TO_SELF, 0.50f);

        ani.setDuration(2000);
        ani.setFillAfter(true);
        ani.setInterpolator(new LinearInterpolator());
        ani.setRepeatCount(Animation.INFINITE);
        ani.setRepeatMode(Animation.RESTART);
        initView();

        // Registration is what routes ActivateManager state changes into onState.
        ActivateManager.getInstance().registerDialogListener(this);
    }

    private void initView() {
        downloadContentTv = findViewById(R.id.edition_qrcode_download_content_tv);
        button = findViewById(R.id.edition_qrcode_download_button_tv);
    }

    /**
     * Must be called before the QR image and title mean anything, because refreshView reads
     * language and type from the fields set here.
     */
    public void setParam(String lang, int type) {
        language = lang;
        this.type = type;
        refreshView();
    }
    private void refreshView() {
        TextView mTvTitle = findViewById(R.id.edition_qrcode_title);
        mTvTitle.setText(getQrcodeTitle(language, type));


        ImageView mSuccessIcon = findViewById(R.id.edition_qrcode_success_icon);
        switch (type) {
            case 5:
                mSuccessIcon.setImageResource(R.drawable.ic_success_standard);
                break;

            case 7:
                mSuccessIcon.setImageResource(R.drawable.ic_success_premium);
                break;

            default:
                mSuccessIcon.setImageResource(R.drawable.ic_success_basic);
                break;
        }
        ImageView imageView = findViewById(R.id.edition_qrcode_img);
        try {
            // The payload is uid, language id and type joined by '#'. For example, uid "abc",
            // language id 3 and type 5 give "abc#3#5", and a missing uid gives "#3#5".
            String info = SPUtil.getString(mActivity, "uid", "") + "#" + LanguageUtils.getId(language) + "#" + type;
            LogUtil.d(TAG, "createQrcode: info = " + info);
            // The payload is encrypted before encoding, and the bitmap is sized to the image
            // view's layout width and height.
            imageView.setImageBitmap(QRCodeUtils.createQRCodeBitmap(AESUtils.encrypt(info), imageView.getLayoutParams().width,
                    imageView.getLayoutParams().height, "UTF-8", "M", "1", Color.BLACK, Color.WHITE));
        } catch (Exception e) {
            // A failure in encryption or encoding leaves the image view showing whatever it had
            // before.
            e.printStackTrace();
        }
        // Runs the panel update directly rather than posting it, so the visible panel matches
        // mCurrentState before the query starts.
        mChangeQrCodeUiRunnable.run();

        ActivateManager.getInstance().startQuery(type);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tapping anywhere on the root layout closes the dialog.
        findViewById(R.id.dialog_qrcode_root).setOnClickListener(view -> dismiss());
        TextView content = findViewById(R.id.edition_qrcode_tip);
        String content_str = getStringFromRes(R.string.policy_activate_tip);
        String policy_str = getStringFromRes(R.string.policy_privacy_policy);
        String agreement_str = getStringFromRes(R.string.policy_user_agreement);
        String txt = StringUtil.autoWrapText(content_str, content, policy_str, agreement_str);
        // Link ranges are located in the text returned by autoWrapText, so the offsets match
        // exactly what the TextView displays.
        final int startPolicy = txt.indexOf(policy_str);
        final int endPolicy = startPolicy + policy_str.length();
        final int startAgreement = txt.indexOf(agreement_str);
        final int endAgreement = startAgreement + agreement_str.length();
        SpannableString textSpan = new SpannableString(txt);
        // A span is added only when indexOf returns a position greater than 0; a result of -1 (not
        // found) skips it.
        if (startPolicy > 0) {
            textSpan.setSpan(new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    LogUtil.d(TAG, "onClick: privacy");
                    Intent intent = new Intent(mActivity, PolicyActivity.class);
                    intent.putExtra(PolicyActivity.PARAM_TYPE, PolicyActivity.TYPE_POLICY);
                    mActivity.startActivity(intent);
                }

                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                    // Links are drawn in a fixed blue without an underline.
                    ds.setColor(0xFF00aaff);
                    ds.setUnderlineText(false);
                }
            }, startPolicy, endPolicy, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }
        if (startAgreement > 0) {
            textSpan.setSpan(new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    LogUtil.d(TAG, "onClick: agreement");
                    Intent intent = new Intent(mActivity, PolicyActivity.class);
                    intent.putExtra(PolicyActivity.PARAM_TYPE, PolicyActivity.TYPE_AGREEMENT);
                    mActivity.startActivity(intent);
                }

                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                    ds.setColor(0xFF00aaff);
                    ds.setUnderlineText(false);
                }
            }, startAgreement, endAgreement, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }
        // Without LinkMovementMethod the ClickableSpans would not receive taps, and the
        // transparent highlight stops a tapped link from showing a background flash.
        content.setHighlightColor(Color.TRANSPARENT);
        content.setMovementMethod(LinkMovementMethod.getInstance());
        content.setText(textSpan);

        WindowManager.LayoutParams params = Objects.requireNonNull(getWindow()).getAttributes();
        // Stretches the dialog window to the full display width and height.
        params.width = mActivity.getWindowManager().getDefaultDisplay().getWidth();
        params.height = mActivity.getWindowManager().getDefaultDisplay().getHeight();
        getWindow().setAttributes(params);

        // Uses whatever type is set at first show; before setParam runs, type is still 0.
        ActivateManager.getInstance().startQuery(type);
    }

    /**
     * The lang argument has no effect on the result; the title comes only from the type.
     */
    private String getQrcodeTitle(String lang, int licenseType) {
        String resTitle = "";
        switch (licenseType) {
            case 1:
                resTitle = App.getInstance().getResources().getString(R.string.basic_edition_title);
                break;
            case 7:
                resTitle = App.getInstance().getResources().getString(R.string.premium_edition_title);
                break;
            case 5:
                resTitle = App.getInstance().getResources().getString(R.string.standard_edition_title);
                break;
            default:
        }
        return resTitle;
    }

    private String getStringFromRes(int resId) {
        return getContext().getResources().getText(resId).toString();
    }

    private final Runnable mChangeQrCodeUiRunnable = () -> {
        Group mQrcodeGroup = findViewById(R.id.edition_qrcode_qrcode_group);
        ImageView mLoadingAnimation = findViewById(R.id.edition_qrcode_loading_animation);
        TextView mLoadingText = findViewById(R.id.edition_qrcode_loading_text);
        Group mSuccessGroup = findViewById(R.id.edition_qrcode_success_group);
        Group mDownloadGroup = findViewById(R.id.edition_qrcode_download_group);
        TextView mTvTitle = findViewById(R.id.edition_qrcode_title);
        // 先关闭所有View
        mTvTitle.setVisibility(View.GONE);
        mQrcodeGroup.setVisibility(View.GONE);
        mLoadingAnimation.setVisibility(View.GONE);
        mLoadingAnimation.clearAnimation();
        mLoadingText.setVisibility(View.GONE);
        mSuccessGroup.setVisibility(View.GONE);
        mDownloadGroup.setVisibility(View.GONE);

        // Tells ActivateManager about the type on every run, whichever panel is then chosen.
        ActivateManager.getInstance().notifyStateChange(type);

		if (mCurrentState == 1) {
			// Loading
            mTvTitle.setVisibility(View.VISIBLE);
			mLoadingAnimation.setVisibility(View.VISIBLE);
			mLoadingText.setVisibility(View.VISIBLE);
			mLoadingAnimation.startAnimation(ani);
		} else if (mCurrentState == 2) {
			// language change
			button.setOnClickListener(v -> {
                LogUtil.e(TAG, "start adapter language interface");
                Intent intent = new Intent();
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setComponent(new ComponentName("com.lorrarix.smartadapter", "com.lorrarix.smartadapter.ui.model.LanguageManagerActivity"));
                intent.putExtra("startDownload", false);
                mActivity.startActivity(intent);
                dismiss();
            });
			button.setText(R.string.model_download_change_btn);
			String str = downloadContentTv.getContext().getResources().getString(R.string.model_download_change_content);
            // The language is taken from LanguageUtils.getActivateLang here, but from
            // ActivateManager's download language in the downloading state.
            downloadContentTv.setText(str.replaceAll("%LANGUAGE%", LanguageUtils.getNativeName(LanguageUtils.getActivateLang())));
			mDownloadGroup.setVisibility(View.VISIBLE);
		} else if (mCurrentState == 3) {
			// download
			button.setOnClickListener(v -> {
                LogUtil.e(TAG, "download now!!!");
                ActivateManager.getInstance().startAdapterDownloadInterface(mActivity);
                dismiss();
            });
			String str = downloadContentTv.getContext().getResources().getString(R.string.model_download_downloading_content);
            downloadContentTv.setText(str.replaceAll("%LANGUAGE%", LanguageUtils.getNativeName(ActivateManager.getInstance().getDownloadLang())));
			button.setText(R.string.model_download_downloading_btn);
			mDownloadGroup.setVisibility(View.VISIBLE);
		} else if (mCurrentState == 4) {
			// downloaded
			button.setOnClickListener(v -> {
                LogUtil.e(TAG, "start adapter language interface");
                dismiss();
            });
			button.setText(R.string.model_download_ok_btn);
			String str = downloadContentTv.getContext().getResources().getString(R.string.model_download_ok_content);
            downloadContentTv.setText(str.replaceAll("%LANGUAGE%", LanguageUtils.getNativeName(LanguageUtils.getActivateLang())));
			mDownloadGroup.setVisibility(View.VISIBLE);
		} else {
            mTvTitle.setVisibility(View.VISIBLE);
			mQrcodeGroup.setVisibility(View.VISIBLE);
		}
	};

	public void changeQrcodeUI(int state) {
		LogUtil.d(TAG, "changeQrcodeUI: " + state + ", mCurrentState = " + mCurrentState);
		// Repeated states are ignored, so a second report of state 3 does not rebuild the panel.
		if (mCurrentState == state) {
			return;
		}
		mCurrentState = state;
		// Any pending post is removed before reposting, so at most one queued run of the runnable
		// exists.
		App.removeUiGroundCallback(mChangeQrCodeUiRunnable);
		App.runOnUiGround(mChangeQrCodeUiRunnable, 0);
	}

	public void refreshUi() {
	    LogUtil.d(TAG, "refreshUi: ");
        App.removeUiGroundCallback(mChangeQrCodeUiRunnable);
        App.runOnUiGround(mChangeQrCodeUiRunnable, 0);
    }

    @Override
    public void onState(int state) {
        changeQrcodeUI(state);
    }

    @Override
    protected void onStart() {
        // Visibility is reported before the superclass handles start and stop.
        ActivateManager.getInstance().notifyDialogState(true);
        super.onStart();
    }

    @Override
    protected void onStop() {
        ActivateManager.getInstance().notifyDialogState(false);
        super.onStop();
    }
}
