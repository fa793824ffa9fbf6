/*
 * Builds the basic tier's command page. It has six categories, and each pairs an icon, a localized
 * title and the wake-up command list that CmdManager holds for it. They are fed into a
 * WakeupCmdAdapter, and the not-supported view is switched on when all six lists are empty. The
 * version callbacks pick the tip text: the free state asks for activation, and every paid state
 * shows the same activated tip.
 */
package com.lorrarix.aipal.view2;

import com.lorrarix.aipal.R;
import com.lorrarix.aipal.help.TxzRes;
import com.lorrarix.aipal.module.cmd.CmdManager;

import java.util.ArrayList;
import java.util.List;

public class CmdBasicFragment extends CmdAbilityBaseFragment {

    @Override
    public void refreshData() {
        super.refreshData();
        // A fresh list and adapter are built on every refresh, so the entries reflect CmdManager
        // at the moment of the call. The order of the add calls is the display order.
        List<WakeupCmdAdapter.WakeupCmdData> cmdList = new ArrayList<>();
        cmdList.add(addCmd(R.drawable.item_cmd_content_icon_help_new, "RES_CMD_BASIC_HELP", CmdManager.getInstance().getHelpCommand()));
        cmdList.add(addCmd(R.drawable.item_cmd_content_icon_music_new, "RES_CMD_BASIC_MUSIC", CmdManager.getInstance().getMusicCommand()));
        cmdList.add(addCmd(R.drawable.item_cmd_content_icon_radio_new, "RES_CMD_BASIC_RADIO", CmdManager.getInstance().getRadioCommand()));
        cmdList.add(addCmd(R.drawable.item_cmd_content_icon_nav_new, "RES_CMD_BASIC_NAV", CmdManager.getInstance().getNavCommand()));
        cmdList.add(addCmd(R.drawable.item_cmd_content_icon_video_new, "RES_CMD_BASIC_VIDEO", CmdManager.getInstance().getVideoCommand()));
        cmdList.add(addCmd(R.drawable.item_cmd_content_icon_system_new, "RES_CMD_BASIC_SYSTEM", CmdManager.getInstance().getSystemCommand()));
        setAdapter(new WakeupCmdAdapter(getActivity(), cmdList));
        // Reads CmdManager again rather than the list just built, so the flag is true only when
        // all six getters return empty lists.
        setNotSupportUiVisibility(isEmptyCmd());
    }

    private boolean isEmptyCmd() {
        return (CmdManager.getInstance().getHelpCommand().isEmpty() &&
                CmdManager.getInstance().getMusicCommand().isEmpty() &&
                CmdManager.getInstance().getRadioCommand().isEmpty() &&
                CmdManager.getInstance().getNavCommand().isEmpty() &&
                CmdManager.getInstance().getVideoCommand().isEmpty() &&
                CmdManager.getInstance().getSystemCommand().isEmpty());
    }

    /**
     * The title is resolved through TxzRes at call time, so a refresh after a language change
     * picks up the new text. The list passed in is stored as is and is not copied here.
     */
    private WakeupCmdAdapter.WakeupCmdData addCmd(int iconRes, String res, List<String> cmd) {
        WakeupCmdAdapter.WakeupCmdData data = new WakeupCmdAdapter.WakeupCmdData();
        data.iconRes = iconRes;
        data.title = TxzRes.getRes(res);
        data.cmds = cmd;
        return data;
    }

    @Override
    public int getAbility() {
        // Ability value for this tier is 1, against 2 in the standard fragment and 3 in the
        // premium one.
        return 1;
    }

    @Override
    public String getVersionName() {
        return TxzRes.getRes("RES_BASIC");
    }

    @Override
    public void onFreeVersion() {
        String appName = getResources().getText(R.string.app_name).toString();
        // Drops a single trailing plus from the app name before it goes into the tip, e.g. "X+"
        // becomes "X" while "X++" becomes "X+".
        if (appName.endsWith("+")) {
            appName = appName.substring(0, appName.length() - 1);
        }
        // The key phrase is built first so that it can be spliced into the %KEY% slot of the full
        // tip and also handed to setText on its own.
        String activate = TxzRes.getRes("RES_TIP_ALL_INACTIVATE_KEY").replace("%APP_NAME%", appName);
        String shortText = TxzRes.getRes("RES_TIP_ALL_INACTIVATE").replace("%KEY%", activate);
        setText(shortText, activate);
    }

    @Override
    public void onBasicVersion() {
        String appName = getResources().getText(R.string.app_name).toString();
        if (appName.endsWith("+")) {
            appName = appName.substring(0, appName.length() - 1);
        }
        // Basic, standard and premium states all show this same basic-activated tip; the standard
        // and premium callbacks below repeat this body.
        String shortText = TxzRes.getRes("RES_TIP_BASIC_ACTIVATE").replace("%APP_NAME%", appName);
        setText(shortText);
    }

    @Override
    public void onStandardVersion() {
        String appName = getResources().getText(R.string.app_name).toString();
        if (appName.endsWith("+")) {
            appName = appName.substring(0, appName.length() - 1);
        }
        String shortText = TxzRes.getRes("RES_TIP_BASIC_ACTIVATE").replace("%APP_NAME%", appName);
        setText(shortText);
    }

    @Override
    public void onPremiumVersion() {
        String appName = getResources().getText(R.string.app_name).toString();
        if (appName.endsWith("+")) {
            appName = appName.substring(0, appName.length() - 1);
        }
        String shortText = TxzRes.getRes("RES_TIP_BASIC_ACTIVATE").replace("%APP_NAME%", appName);
        setText(shortText);
    }

    @Override
    public String getLogTag() {
        return "CmdBasicFragment";
    }
}
