/*
 * Shows a dialog of voice command examples in up to three tiers, picked by the integer type given
 * to the constructor: 1 or more shows the basic tier, 5 or more adds the standard tier, and 7 or
 * more adds the premium tier. onCreate inflates the layout, sets which tiers are visible and picks
 * the header image, then calls each enabled tier's init method. Each init method passes title and
 * content pairs from string resources and CommandUtils through a tier wrapper, which sets the
 * container, colours and alpha, into addTextView, which builds the rows.
 */
package com.lorrarix.aipal.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrarix.aipal.R;
import com.lorrarix.aipal.utils.CommandUtils;
import com.lorrarix.aipal.utils.LayoutHelper;

public class FloatCardDialog extends Dialog {
    private Context mContext;
    /**
     * Tier level; onCreate compares it against the thresholds 1, 5 and 7.
     */
    private int type;
    /**
     * The tier containers are kept in fields because the add helpers append rows to them after
     * onCreate looks them up.
     */
    private LinearLayout layoutPremium;
    private LinearLayout layoutStandard;
    private LinearLayout layoutBasic;

    /**
     * The context is kept so the helpers can create views and read string resources.
     */
    public FloatCardDialog(Context context, int type) {
        super(context);
        mContext = context;
        this.type = type;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below, or those lookups find
        // nothing.
        setContentView(R.layout.dialog_float_card);
        ImageView imgTitle = findViewById(R.id.float_card_image_title);
        ImageView imgCancel = findViewById(R.id.float_card_image_cancel);
        imgCancel.setOnClickListener((view) -> {
            dismiss();
        });

        TextView premiumTitle = findViewById(R.id.float_card_text_title_premium);
        TextView premiumContent = findViewById(R.id.float_card_text_subtitle_premium);
        TextView standardTitle = findViewById(R.id.float_card_text_title_standard);
        TextView standardContent = findViewById(R.id.float_card_text_subtitle_standard);
        TextView basicTitle = findViewById(R.id.float_card_text_title_basic);
        TextView basicContent = findViewById(R.id.float_card_text_subtitle_basic);
        layoutPremium = findViewById(R.id.float_card_layout_premium);
        layoutStandard = findViewById(R.id.float_card_layout_standard);
        layoutBasic = findViewById(R.id.float_card_layout_basic);
        // The thresholds stack, so higher tiers also show the lower ones. For example, type 5
        // shows standard and basic, while type 0 hides all three tiers.
        layoutPremium.setVisibility(type >= 7 ? View.VISIBLE : View.GONE);
        layoutStandard.setVisibility(type >= 5 ? View.VISIBLE : View.GONE);
        layoutBasic.setVisibility(type >= 1 ? View.VISIBLE : View.GONE);

        // The header image follows the highest tier reached. Any type below 5, including 0 or a
        // negative value, gets the basic image.
        if (type >= 7) {
            imgTitle.setBackgroundResource(R.drawable.premium);
        } else if (type >= 5) {
            imgTitle.setBackgroundResource(R.drawable.standard);
        } else {
            imgTitle.setBackgroundResource(R.drawable.basic);
        }

        // Hides the premium heading texts for every type up to 5; the premium container itself is
        // already gone for any type below 7.
        if (type <= 5) {
            premiumTitle.setVisibility(View.GONE);
            premiumContent.setVisibility(View.GONE);
        }

        if (type <= 1) {
            standardTitle.setVisibility(View.GONE);
            standardContent.setVisibility(View.GONE);
        }

        // Rows are added only to tiers that passed the same thresholds as the visibility settings
        // above. For example, type 5 fills standard and basic and skips premium.
        if (type >= 7) {
            initOnlineData();
        }
        if (type >= 5) {
            initOfflineData();
        }
        if (type >= 1) {
            initWakeupData();
        }
    }

    /**
     * Adds ten basic rows in a fixed order. Only the final help row is marked as last, so no
     * divider follows it.
     */
    private void initWakeupData() {
        addWakeupData(false, mContext.getResources().getString(R.string.basic_cmd_title_music), CommandUtils.getWakeupCmdTypeMusic());
        addWakeupData(false, mContext.getResources().getString(R.string.basic_cmd_title_nav), CommandUtils.getWakeupCmdTypeNav());
        addWakeupData(false, mContext.getResources().getString(R.string.basic_cmd_title_video), CommandUtils.getWakeupCmdTypeVideo());
        addWakeupData(false, mContext.getResources().getString(R.string.basic_cmd_title_radio), CommandUtils.getWakeupCmdTypeRadio());
        addWakeupData(false, mContext.getResources().getString(R.string.basic_cmd_title_volume), CommandUtils.getWakeupCmdTypeVolume());
        addWakeupData(false, mContext.getResources().getString(R.string.basic_cmd_title_screen), CommandUtils.getWakeupCmdTypeScreen());
        addWakeupData(false, mContext.getResources().getString(R.string.basic_cmd_title_wifi), CommandUtils.getWakeupCmdTypeWifi());
        addWakeupData(false, mContext.getResources().getString(R.string.basic_cmd_title_bluetooth), CommandUtils.getWakeupCmdTypeBluetooth());
        addWakeupData(false, mContext.getResources().getString(R.string.basic_cmd_title_home), CommandUtils.getWakeupCmdTypeHome());
        addWakeupData(true, mContext.getResources().getString(R.string.basic_cmd_title_help), CommandUtils.getWakeupCmdTypeHelp());
    }

    /**
     * Basic rows use single-line content, white text and a title alpha of 0.6.
     */
    private void addWakeupData(boolean isLastItem, String title, String content) {
        addTextView(true, isLastItem, layoutBasic, "#ffffff", "#ffffff", 0.6f, 1.0f, title, content);
    }

    /**
     * Adds four standard rows, with the app row last.
     */
    private void initOfflineData() {
        addOfflineData(false, mContext.getResources().getString(R.string.standard_cmd_title_phone), CommandUtils.getOfflineCmdTypePhone());
        addOfflineData(false, mContext.getResources().getString(R.string.standard_cmd_title_music), CommandUtils.getOfflineCmdTypeMusic());
        addOfflineData(false, mContext.getResources().getString(R.string.standard_cmd_title_radio), CommandUtils.getOfflineCmdTypeRadio());
        addOfflineData(true, mContext.getResources().getString(R.string.standard_cmd_title_app), CommandUtils.getOfflineCmdTypeApp());
    }

    private void addOfflineData(boolean isLastItem, String title, String content) {
        addTextView(true, isLastItem, layoutStandard, "#8495B3", "#B9C5DA", 1.0f, 1.0f, title, content);
    }

    /**
     * Adds two premium rows, with music last.
     */
    private void initOnlineData() {
        addOnlineData(false, mContext.getResources().getString(R.string.premium_cmd_title_nav), CommandUtils.getOnlineCmdTypeNav());
        addOnlineData(true, mContext.getResources().getString(R.string.premium_cmd_title_music), CommandUtils.getOnlineCmdTypeMusic());
    }


    /**
     * Premium is the only tier whose content may wrap over several lines, because isMaxOneLine is
     * false here.
     */
    private void addOnlineData(boolean isLastItem, String title, String content) {
        addTextView(false, isLastItem, layoutPremium, "#CE9A76", "#F6DEC5", 1.0f, 1.0f, title, content);
    }

    /**
     * Appends a bold title, then the content text, then a divider unless isLastItem is set. The
     * whole row is skipped when content is null or empty, so a command with no text leaves no
     * trace. Text sizes 22 and 18 are in sp, and colours are hex strings that go through
     * Color.parseColor.
     */
    private void addTextView(boolean isMaxOneLine, boolean isLastItem, LinearLayout layoutGroup, String titleColor, String contentColor, float titleAlpha, float contentAlpha, String title, String content) {
        if (!TextUtils.isEmpty(content)) {
            TextView tvTitle = new TextView(mContext);
            tvTitle.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            tvTitle.setTextSize(22);
            tvTitle.setTextColor(Color.parseColor(titleColor));
            tvTitle.setAlpha(titleAlpha);
            tvTitle.setText(title);
            layoutGroup.addView(tvTitle);

            TextView tvContent = new TextView(mContext);
            // Aligns the content to the reading direction that LayoutHelper reports.
            tvContent.setGravity(LayoutHelper.isRTL() ? Gravity.RIGHT : Gravity.LEFT);
            if (isMaxOneLine) {
                tvContent.setSingleLine();
            }
            // Ends truncated text with an ellipsis. For single-line rows this cuts off the
            // overflow; wrapping premium rows are left as they are.
            tvContent.setEllipsize(TextUtils.TruncateAt.END);
            tvContent.setTextSize(18);
            tvContent.setTextColor(Color.parseColor(contentColor));
            tvContent.setAlpha(contentAlpha);
            tvContent.setText(content);
            layoutGroup.addView(tvContent);

            if (!isLastItem) {
                View line = new View(mContext);
                line.setBackgroundColor(Color.parseColor("#ffffff"));
                line.setAlpha(0.2f);
                // The divider is 1 px high, spans the container's width and sits 8 px below the
                // content.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
                layoutParams.topMargin = 8;
                layoutGroup.addView(line, layoutParams);
            }
        }
    }
}
