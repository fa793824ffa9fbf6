/*
 * Shows three edition cards, each with feature rows, a video thumbnail and a status badge in its
 * title bar, and routes taps to a detail dialog, a video player or a QR-code dialog. onCreate
 * injects the views through xUtils, builds the cards, then subscribes to ActivateManager. Its
 * status callbacks replace the second child of each card's title layout with a badge for the under
 * development, to be activated, activating or activated state. Badges for the two pending states
 * open the QR-code dialog, whose UI also changes on a broadcast carrying a state extra. Card,
 * thumbnail and badge taps first pass through isInterceptClick, a shared flag that drops taps
 * arriving soon after an accepted one.
 */
package com.lorrarix.aipal.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.lorrarix.aipal.App;
import com.lorrarix.aipal.R;
import com.lorrarix.aipal.module.activate.ActivateManager;
import com.lorrarix.aipal.utils.Constants;
import com.lorrarix.aipal.utils.LanguageUtils;
import com.lorrarix.aipal.utils.LogUtil;
import com.lorrarix.aipal.utils.PackageUtils;
import com.lorrarix.aipal.utils.SPUtil;
import com.lorrarix.aipal.widget.QrCodeDialog;
import com.lorrarix.aipal.widget.SpecialTipDialog;

import java.io.IOException;
import java.util.Objects;

import org.xutils.common.Callback;
import org.xutils.image.ImageOptions;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * xUtils sets this layout when x.view().inject runs in onCreate, which also fills the ViewInject
 * fields and binds the Event method.
 */
@ContentView(R.layout.activity_edition)
public class EditionActivity extends AppCompatActivity implements ActivateManager.IStatusListener, ActivateManager.IActivateListener {
    /**
     * Delay passed to App.runOnUiGround before the shared click flag is cleared; see
     * isInterceptClick.
     */
    private static final long CLICK_DELAY = 200L;
    /**
     * Intent extra; when true, onCreate and onNewIntent start the looping screen-protector video.
     */
    public static final String EXTRA_START_SCREEN_PROTECTOR = "start_screen_protector";
    /**
     * Intent extra; when true, notifyCoreIfNeeded sends the protector-exit broadcast to the core
     * package.
     */
    public static final String EXTRA_SEND_BROADCAST_ON_CREATE = "send-broadcast-on-create";

    private final static String TAG = "EditionActivity";
    private LinearLayout basicTitleLayout;
    private LinearLayout standardTitleLayout;
    private LinearLayout premiumTitleLayout;
    /**
     * Title layouts of cards 0 to 2, built after initEditionCards has set the three fields; the
     * ActivateManager callbacks index into it with the card index they receive.
     */
    private LinearLayout[] layoutList;
    /**
     * On a language change, re-triggers ActivateManager's state notification.
     */
    LanguageUtils.ConfigChangeListener mConfigListener = new LanguageUtils.ConfigChangeListener() {
        @Override
        public void onLanguageModelChange() {
            ActivateManager.getInstance().notifyStateChange();
        }
    };

    /**
     * Video names from a string array; entries 0, 1 and 2 serve the three cards, both as thumbnail
     * base names in assets and as the player's video extra.
     */
    private String[] videoList;
    /**
     * Last card dialog opened; each card tap replaces it with a new one, and onStop dismisses the
     * current one.
     */
    private FloatCardDialog dialog;
    /**
     * Created once in initFields and reused for every QR request and every broadcast state change.
     */
    private QrCodeDialog mQrDialog;
    @ViewInject(R.id.edition_edition1)
    private ViewGroup mEdition1;
    @ViewInject(R.id.edition_edition2)
    private ViewGroup mEdition2;
    @ViewInject(R.id.edition_edition3)
    private ViewGroup mEdition3;

    @ViewInject(R.id.editions_activate_state)
    private TextView mTipsNotActivated;

    /**
     * True while taps are being suppressed; set by isInterceptClick and cleared on the UI thread
     * after CLICK_DELAY.
     */
    private boolean bClick = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Start time in nanoseconds; dividing the elapsed time by 1000000 logs it in milliseconds.
        long t = System.nanoTime();
        App.setCustomDensityByHeight(this);
        super.onCreate(savedInstanceState);
        // Sets the ContentView layout and fills the ViewInject fields, so mEdition1 to mEdition3
        // and mTipsNotActivated are null before this call.
        x.view().inject(this);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setKeepScreenOn(true);
        videoList = getResources().getStringArray(R.array.editions_video_list);
        // At least three entries are required because initImageView reads indices 0, 1 and 2.
        if (videoList == null || videoList.length < 3) {
            LogUtil.e("Unable to find video list in Editions");
            finish();
        }
        // Shows the tip dialog only when the stored privacy flag is not yet set; see
        // showTipDialog.
        showTipDialog();
        LogUtil.d("before load cards: " + (System.nanoTime() - t) / 1000000 + "ms");
        if (getIntent().getBooleanExtra(EXTRA_START_SCREEN_PROTECTOR, false)) {
            startScreenProtector();
        }
        // Same intent handling as in onNewIntent, applied to the launch intent.
        notifyCoreIfNeeded(getIntent());

        // mQrDialog must exist before createQrcode below and before onResume calls refreshUi.
        initFields();

        if (getIntent().hasExtra("showqrcode")) {
            String lang = SPUtil.getString(EditionActivity.this, "KEY_CURRENT_LANGUAGE", "en-US");
            // The extra's int value is the edition type given to the QR dialog; 7 is used if the
            // extra is present but not an int.
            createQrcode(lang, getIntent().getIntExtra("showqrcode", 7));
        }

        // Sets the three title layout fields that layoutList is built from on the next line, so
        // this call must come first.
        initEditionCards();

        layoutList = new LinearLayout[]{basicTitleLayout, standardTitleLayout, premiumTitleLayout};

        // 刷新右上角状态view
        ActivateManager.getInstance().setStatusListener(this);
        // Both listeners are removed in onStop and added again in onResume.
        ActivateManager.getInstance().registerActivateListener(this);
        LanguageUtils.registerConfigChangeListener(mConfigListener);

        // Each card opens its detail dialog with its edition type: 1, 5 and 7 for cards one to
        // three, the same values the status callbacks map indices 0, 1 and 2 to.
        mEdition1.setOnClickListener((v -> {
            if (isInterceptClick()) {
                return;
            }
            createCardDialog(1);
        }));
        mEdition2.setOnClickListener((v -> {
            if (isInterceptClick()) {
                return;
            }
            createCardDialog(5);
        }));
        mEdition3.setOnClickListener((v -> {
            if (isInterceptClick()) {
                return;
            }
            createCardDialog(7);
        }));
        // The receiver stored by this call is unregistered in onDestroy.
        registerTestBroadcast();
    }

    private void initFields() {
        mQrDialog = new QrCodeDialog(this);
        // Cancelable, so the back key closes the QR dialog.
        mQrDialog.setCancelable(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the QR dialog each time the activity returns to the foreground.
        mQrDialog.refreshUi();
        // Listeners are registered again because onStop removed them; between onStop and here no
        // status callbacks reach this activity.
        LanguageUtils.registerConfigChangeListener(mConfigListener);
        ActivateManager.getInstance().setStatusListener(this);
        ActivateManager.getInstance().registerActivateListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Dismisses the last card dialog when the activity stops; null until a card has been
        // tapped.
        if (dialog != null) {
            dialog.dismiss();
        }
        LanguageUtils.unRegisterConfigChangeListener(mConfigListener);
        ActivateManager.getInstance().removeActivateListener();
        ActivateManager.getInstance().removeStatusListener();
    }

    private void createCardDialog(int edition) {
        // A new dialog is built on every tap, carrying the edition type 1, 5 or 7.
        dialog = new FloatCardDialog(this, edition);
        dialog.show();
        // Sizes the shown dialog to 90% of the display in each dimension, truncated: a 1920 by
        // 1080 display gives 1728 by 972; requireNonNull throws if the dialog has no window.
        WindowManager.LayoutParams wl = Objects.requireNonNull(dialog.getWindow()).getAttributes();
        wl.width = (int) (getWindowManager().getDefaultDisplay().getWidth() * 0.9);
        wl.height = (int) (getWindowManager().getDefaultDisplay().getHeight() * 0.9);
        dialog.getWindow().setAttributes(wl);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent() returning the latest intent for later reads.
        setIntent(intent);
        if (intent.getBooleanExtra(EXTRA_START_SCREEN_PROTECTOR, false)) {
            startScreenProtector();
        }
        notifyCoreIfNeeded(intent);
        if (intent.hasExtra("showqrcode")) {
            String lang = SPUtil.getString(EditionActivity.this, "KEY_CURRENT_LANGUAGE", "en-US");
            createQrcode(lang, intent.getIntExtra("showqrcode", 7));
        }
    }

    private void notifyCoreIfNeeded(Intent intent) {
        // Sends ACTION_PROTECTOR_EXIT, restricted to the core package, only when the intent asks
        // for it.
        if (intent.getBooleanExtra(EXTRA_SEND_BROADCAST_ON_CREATE, false)) {
            LogUtil.d("Notify Core TTS");
            Intent i = new Intent(Constants.ACTION_PROTECTOR_EXIT);
            i.setPackage(Constants.CORE_PACKAGE);
            sendBroadcast(i);
        }
    }

    private void startScreenProtector() {
        LogUtil.d("Start Player");
        // Plays the screen-protector video looping in protector mode; playVideo uses the same
        // player with both flags false.
        Intent i = new Intent(this, VideoPlayerActivity.class);
        i.putExtra(VideoPlayerActivity.EXTRA_VIDEO, getResources().getString(R.string.screen_protector_video));
        i.putExtra(VideoPlayerActivity.EXTRA_LOOP, true);
        i.putExtra(VideoPlayerActivity.EXTRA_SCREEN_PROTECTOR_MODE, true);
        startActivity(i);
    }

    @Event(R.id.edition_back)
    private void onClickBack(View view) {
        // Starts MainActivity without finishing this activity.
        startActivity(new Intent(EditionActivity.this, MainActivity.class));
    }

    private void showNetworkUnavailableDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The only button is cancel, which dismisses the dialog.
        builder.setTitle(R.string.network_dialog_title)
                .setMessage(R.string.network_dialog_content)
                .setNegativeButton(R.string.literal_cancel, (dialog, which) -> dialog.dismiss());
        builder.create().show();
    }

    private void initEditionCards() {
        // Falls back to en-US when no language is stored.
        String lang = SPUtil.getString(EditionActivity.this, "KEY_CURRENT_LANGUAGE", "en-US");
        LogUtil.d("initEditionCards language: " + lang);
        // 计算耗时
        long t = System.nanoTime();
        initBasicEditionView(lang);
        initStandardEditionView(lang);
        initPremiumEditionView(lang);
        LogUtil.d("Total time spent: " + (System.nanoTime() - t) / 1000000);
    }

    private void initBasicEditionView(String lang) {
        mEdition1.setBackgroundResource(R.drawable.base_edition_bg);
        // Removing child 1 clears a status badge left from an earlier build; the title stays at
        // index 0 so a new badge can go to index 1.
        basicTitleLayout = mEdition1.findViewById(R.id.edition_item_title_layout);
        basicTitleLayout.setBackgroundResource(R.drawable.base_edition_title_bg);
        if (basicTitleLayout.getChildCount() > 1) {
            basicTitleLayout.removeViewAt(1);
        }
        TextView title = mEdition1.findViewById(R.id.edition_item_title);
        title.setText(R.string.basic_edition_title);
        title.setTextColor(color(R.color.text_edition1_title));
        // Basic card: only feature 1 is marked available, thumbnail from video 0.
        initEditionView(mEdition1, false, false, 0);
    }

    private void initStandardEditionView(String lang) {
        mEdition2.setBackgroundResource(R.drawable.base_edition_bg);
        standardTitleLayout = mEdition2.findViewById(R.id.edition_item_title_layout);
        standardTitleLayout.setBackgroundResource(R.drawable.standard_edition_title_bg);
        if (standardTitleLayout.getChildCount() > 1) {
            standardTitleLayout.removeViewAt(1);
        }
        TextView title = mEdition2.findViewById(R.id.edition_item_title);
        title.setText(R.string.standard_edition_title);
        title.setTextColor(color(R.color.text_edition1_title));
        // Standard card: features 1 and 2 available, thumbnail from video 1.
        initEditionView(mEdition2, true, false, 1);
    }

    private void initPremiumEditionView(String lang) {
        mEdition3.setBackgroundResource(R.drawable.base_edition_bg);
        premiumTitleLayout = mEdition3.findViewById(R.id.edition_item_title_layout);
        premiumTitleLayout.setBackgroundResource(R.drawable.premium_edition_title_bg);
        if (premiumTitleLayout.getChildCount() > 1) {
            premiumTitleLayout.removeViewAt(1);
        }
        TextView title = mEdition3.findViewById(R.id.edition_item_title);
        title.setText(R.string.premium_edition_title);
        title.setTextColor(color(R.color.text_edition3_title));
        // Premium card: all three features available, thumbnail from video 2.
        initEditionView(mEdition3, true, true, 2);
    }

    private void initEditionView(ViewGroup view,
                                 boolean feature2Available, boolean feature3Available, int videoIndex) {
        // Feature 1 is marked available on every card; features 2 and 3 follow the flags.
        genFeature1(view);
        genFeature2(view, feature2Available);
        genFeature3(view, feature3Available);
        initImageView(view, videoIndex);
    }

    private void genFeature1(ViewGroup view) {
        genFeature(view, true, R.id.edition_item_feature1,
                R.string.feature1_title, R.string.feature1_description);
    }

    private void genFeature2(ViewGroup view, boolean available) {
        genFeature(view, available, R.id.edition_item_feature2,
                R.string.feature2_title, R.string.feature2_description);
    }

    private void genFeature3(ViewGroup view, boolean available) {
        genFeature(view, available, R.id.edition_item_feature3,
                R.string.feature3_title, R.string.feature3_description);
    }

    private void genFeature(ViewGroup view, boolean available,
                            int featureId, int titleId, int descriptionId) {
        ViewGroup feature = view.findViewById(featureId);
        ImageView tick = feature.findViewById(R.id.feature_item_tick);
        TextView title = feature.findViewById(R.id.feature_item_title);
        TextView description = feature.findViewById(R.id.feature_item_description);

        title.setText(titleId);
        description.setText(descriptionId);
        // Only the available branch sets the tick image, so an unavailable row keeps the tick the
        // layout defines.
        if (available) {
            tick.setImageResource(R.drawable.basic_tick);
            description.setTextColor(color(R.color.text_edition1_description));
            title.setTextColor(color(R.color.text_edition1_feature));
        } else {
            description.setTextColor(color(R.color.text_edition1_unavailable_feature));
            title.setTextColor(color(R.color.text_edition1_unavailable_feature));
        }
    }

    private void initImageView(ViewGroup view, final int videoIndex) {
        final ImageView image = view.findViewById(R.id.edition_item_image);
        // videoIndex must be below videoList.length; onCreate checks for at least three entries.
        loadThumbnail(image, videoList[videoIndex]);
        ImageView imgPlay = view.findViewById(R.id.edition_item_play_icon);
        image.setOnClickListener(v -> {
            if (isInterceptClick()) {
                return;
            }
            playVideo(videoIndex);
        });
        imgPlay.setOnClickListener(v -> {
            if (isInterceptClick()) {
                return;
            }
            playVideo(videoIndex);
        });
    }

    /**
     * Probes assets for filename.jpg, then filename.png, by opening and closing a file descriptor;
     * the first that opens is loaded, so for a name intro, intro.jpg wins over intro.png. If
     * neither opens, the placeholder is set and nothing is loaded. openFd also throws for
     * compressed assets, so such a file counts as missing.
     */
    private void loadThumbnail(final ImageView image, String filename) {
        String resolvedName;
        try {
            resolvedName = filename + ".jpg";
            getAssets().openFd(resolvedName).close();
        } catch (IOException e) {
            try {
                resolvedName = filename + ".png";
                getAssets().openFd(resolvedName).close();
            } catch (IOException e1) {
                LogUtil.e("Cannot find thumbnail file for " + filename, e1);
                image.setImageResource(R.drawable.shape_image_loading);
                return;
            }
        }
        // Copied into a final local so the anonymous callback can capture it.
        final String finalImageFileName = resolvedName;
        // 统一处理加载图片
        ImageOptions options = new ImageOptions.Builder()
                .setLoadingDrawableId(R.drawable.shape_image_loading)
                .setFailureDrawableId(R.drawable.shape_image_loading)
                .build();
        x.image().loadDrawable("assets://" + resolvedName, options, new Callback.CommonCallback<Drawable>() {
            @Override
            public void onSuccess(Drawable result) {
                image.setImageDrawable(result);
                LogUtil.d("image loaded for " + finalImageFileName);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                LogUtil.d("image error loading " + finalImageFileName);
                LogUtil.e("", ex);
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    private void playVideo(int videoIndex) {
        // Plays the card's video once, outside screen-protector mode.
        Intent i = new Intent(this, VideoPlayerActivity.class);
        i.putExtra(VideoPlayerActivity.EXTRA_VIDEO, videoList[videoIndex]);
        i.putExtra(VideoPlayerActivity.EXTRA_SCREEN_PROTECTOR_MODE, false);
        i.putExtra(VideoPlayerActivity.EXTRA_LOOP, false);
        startActivity(i);
    }

    private int color(int res) {
        return getResources().getColor(res);
    }

    /**
     * Badge for the under-development state: plain text with no click handler.
     */
    private View createUnderDevelopmentView() {
        TextView textView = new TextView(this);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(16);
        textView.setAlpha(0.6f);
        textView.setGravity(Gravity.CENTER);
        textView.setText(getString(R.string.edition_title_under_development));
        textView.setPadding(0,3,0,0);
        return textView;
    }

    private View createActivatedView() {
        // Badge for the activated state: a 24 by 24 pixel icon followed by text at wrap-content
        // size, where -2 is LayoutParams.WRAP_CONTENT.
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER);
        ImageView imageView = new ImageView(this);
        imageView.setBackgroundResource(R.drawable.edition_title_success);
        layout.addView(imageView, 24, 24);
        TextView textView = new TextView(this);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(16);
        textView.setAlpha(0.6f);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setText(getString(R.string.edition_title_activated));
        textView.setPadding(3,3,0,0);
        layout.addView(textView, -2, -2);
        return layout;
    }

    private View createActivatingView(String lang, int editionType) {
        // Badge for the activating state: a rounded button coloured by edition type that opens the
        // QR dialog for that type; a type other than 1, 5 or 7 leaves the drawable without a set
        // colour.
        GradientDrawable gd = new GradientDrawable();
        gd.setCornerRadius(20);
        if (editionType == 1) {
            gd.setColor(Color.parseColor("#1D293B"));
        } else if (editionType == 5) {
            gd.setColor(Color.parseColor("#0099E6"));
        } else if (editionType == 7) {
            gd.setColor(Color.parseColor("#571F06"));
        }
        TextView textView = new TextView(this);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(16);
        textView.setGravity(Gravity.CENTER);
        textView.setText(getString(R.string.edition_title_activating));
        textView.setPadding(15, 7, 15, 7);
        textView.setBackground(gd);
        textView.setOnClickListener((v -> {
            if (isInterceptClick()) {
                return;
            }
            createQrcode(lang, editionType);
        }));
        // 未安装谷歌时 需要灰化按钮且不可点击
        if (editionType == 7 &&
                !PackageUtils.isAppInstalled(this, "com.google.android.googlequicksearchbox")) {
            gd.setColor(Color.parseColor("#808080"));
            textView.setClickable(false);
        }

        return textView;
    }

    private View createTobeactivatedView(String lang, int editionType) {
        // Same construction as createActivatingView except for the text, used for the
        // to-be-activated state.
        GradientDrawable gd = new GradientDrawable();
        gd.setCornerRadius(20);
        if (editionType == 1) {
            gd.setColor(Color.parseColor("#1D293B"));
        } else if (editionType == 5) {
            gd.setColor(Color.parseColor("#0099E6"));
        } else if (editionType == 7) {
            gd.setColor(Color.parseColor("#571F06"));
        }
        TextView textView = new TextView(this);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(16);
        textView.setGravity(Gravity.CENTER);
        textView.setText(getString(R.string.edition_title_to_be_activated));
        textView.setPadding(15, 7, 15, 7);
        textView.setBackground(gd);
        textView.setOnClickListener((v -> {
            if (isInterceptClick()) {
                return;
            }
            createQrcode(lang, editionType);
        }));
        // 未安装谷歌时 需要灰化按钮且不可点击
        if (editionType == 7 &&
                !PackageUtils.isAppInstalled(this, "com.google.android.googlequicksearchbox")) {
            gd.setColor(Color.parseColor("#808080"));
            textView.setClickable(false);
        }

        return textView;
    }

    /**
     *
     * @return 是否需要拦截按钮点击事件
     */
    private boolean isInterceptClick() {
        // Returns false for the first tap and arms the flag, then true for every tap until the
        // delayed task clears it; with CLICK_DELAY 200, a second tap 50 later is dropped and one
        // after the reset passes.
        LogUtil.d(TAG, "isInterceptClick: bClick=" + bClick);
        if (bClick) {
            return true;
        }
        bClick = true;
        // The flag is shared, so an accepted tap on any card, thumbnail or badge blocks taps on
        // all of them until the reset runs.
        App.runOnUiGround(() -> { bClick = false; }, CLICK_DELAY);
        return false;
    }

    /**
     * 创建二维码对话框
     * @param lang 语言
     * @param value 版本类型
     */
    private void createQrcode(String lang, int value) {
        LogUtil.d(TAG, "createQrcode() called with: language = [" + lang + "], type = [" + value + "]");
        // No QR dialog without a stored uid; an empty or missing uid returns before
        // ActivateManager is told the type.
        if (TextUtils.isEmpty(SPUtil.getString(this, "uid", ""))) {
            return;
        }

        // The dialog gets its language and type, and ActivateManager is told the type, before
        // show().
        mQrDialog.setParam(lang, value);
        ActivateManager.getInstance().notifyDialogType(value);
        mQrDialog.show();
    }

    private BroadcastReceiver mTestReceiver;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in registerTestBroadcast, called from onCreate.
        unregisterReceiver(mTestReceiver);
    }

    private void registerTestBroadcast() {
        // Listens for the action com.lorrarix.aipal; a state extra of 0 or more goes to the QR
        // dialog, while a missing extra or a negative or non-int value does nothing.
        registerReceiver(mTestReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.hasExtra("state")) {
                    int st = intent.getIntExtra("state", -1);
                    LogUtil.d(TAG, "onReceive: state = " + st);
                    if (st < 0) {
                        return;
                    }
                    changeQrcodeUI(st);
                }
            }
        }, new IntentFilter("com.lorrarix.aipal"));
    }

    private void changeQrcodeUI(int state) {
        LogUtil.d(TAG, "changeQrcodeUI() called with: state = [" + state + "]");
        mQrDialog.changeQrcodeUI(state);
    }

    private void showTipDialog() {
        // The flag is stored before the dialog is shown, so the dialog appears at most once while
        // the stored preferences last, however it is closed.
        if (SPUtil.getBoolean(this, "privacy", false)) {
            LogUtil.d(TAG, "showPrivacyDialog: privacy dialog already showed");
            return;
        }

        SPUtil.putBoolean(this, "privacy", true);
        SpecialTipDialog dialog = new SpecialTipDialog(this);
        dialog.show();
    }

    // region IStatusListener、IActivateListener
    @Override
    public void onUnderDevelopment(int index) {
        // Each callback swaps the badge at child index 1 of a title layout, keeping the title at
        // index 0; index must be 0 to 2 or the array access throws.
        LinearLayout layout = layoutList[index];
        if (layout.getChildCount() == 2) {
            layout.removeViewAt(1);
        }
        layout.addView(createUnderDevelopmentView(), -2, -2);
    }

    @Override
    public void onToBeActivated(int index) {
        // Maps card index to edition type: 0 gives 1, 1 gives 5, any other index gives 7.
        int type = (index == 0) ? 1 : (index == 1) ? 5 : 7;
        // Reads the language through the application context.
        String lang = SPUtil.getString(App.getInstance(), "KEY_CURRENT_LANGUAGE", "en-US");
        LinearLayout layout = layoutList[index];
        if (layout.getChildCount() == 2) {
            layout.removeViewAt(1);
        }
        layout.addView(createTobeactivatedView(lang, type), -2, -2);
    }

    @Override
    public void onActivating(int index) {
        // Same index-to-type mapping as onToBeActivated.
        int type = (index == 0) ? 1 : (index == 1) ? 5 : 7;
        String lang = SPUtil.getString(App.getInstance(), "KEY_CURRENT_LANGUAGE", "en-US");
        LinearLayout layout = layoutList[index];
        if (layout.getChildCount() == 2) {
            layout.removeViewAt(1);
        }
        layout.addView(createActivatingView(lang, type), -2, -2);
    }

    @Override
    public void onActivated(int index) {
        // No type is needed here since the activated badge has no click action.
        LinearLayout layout = layoutList[index];
        if (layout.getChildCount() == 2) {
            layout.removeViewAt(1);
        }
        layout.addView(createActivatedView(), -2, -2);
    }

    // boolean connected true表示初始化成功
    @Override
    public void onInitCore(boolean connected) {
        // Hides the not-activated tip when the core connected and shows it otherwise.
        mTipsNotActivated.setVisibility(connected ? View.GONE : View.VISIBLE);
    }
    // endregion
}
