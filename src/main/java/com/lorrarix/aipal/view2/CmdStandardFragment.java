/*
 * Builds the standard tier's command page from four offline command lists in CmdManager: phone,
 * music, app and radio. Each is shown as one AsrCmdAdapter entry, and the not-supported view
 * appears only when all four lists are empty. The free state shows the shared activation prompt
 * and the basic state a standard-specific prompt. The standard and premium states show the
 * activated tip.
 */
package com.lorrarix.aipal.view2;

import android.util.ArrayMap;

import com.lorrarix.aipal.R;
import com.lorrarix.aipal.help.TxzRes;
import com.lorrarix.aipal.module.cmd.CmdManager;

import java.util.ArrayList;
import java.util.List;

public class CmdStandardFragment extends CmdAbilityBaseFragment {

    @Override
    public void refreshData() {
        super.refreshData();
        List<AsrCmdAdapter.AsrCmdData> cmdList = new ArrayList<>();
        // Arguments are icon, title key, heading key and the CmdManager type key; the type keys
        // must match those checked in isEmptyCmd. The order here is the display order.
        cmdList.add(genCmdData(R.drawable.phone, "RES_PHONE", "RES_PHONE_CALL", "phone"));
        cmdList.add(genCmdData(R.drawable.music, "RES_MUSIC", "RES_PLAY_MUSIC", "music"));
        cmdList.add(genCmdData(R.drawable.apps_719, "RES_APPS", "RES_APPCONTROL", "app"));
        cmdList.add(genCmdData(R.drawable.frequency, "RES_FREQUENCY", "RES_FMAMFREQUENCY", "radio"));
        setAdapter(new AsrCmdAdapter(getActivity(), cmdList));
        setNotSupportUiVisibility(isEmptyCmd());
    }

    private boolean isEmptyCmd() {
        return (CmdManager.getInstance().getOfflineCmdList("phone").isEmpty() &&
                CmdManager.getInstance().getOfflineCmdList("music").isEmpty() &&
                CmdManager.getInstance().getOfflineCmdList("app").isEmpty() &&
                CmdManager.getInstance().getOfflineCmdList("radio").isEmpty());
    }

    /**
     * Same shape as the premium page but read from getOfflineCmdList: one localized heading mapped
     * to that type's list.
     */
    private AsrCmdAdapter.AsrCmdData genCmdData(int iconRes, String titleRes, String cmdRes, String type) {
        AsrCmdAdapter.AsrCmdData data = new AsrCmdAdapter.AsrCmdData();
        data.iconRes = iconRes;
        data.title = TxzRes.getRes(titleRes);
        data.cmds = new ArrayMap<>();
        data.cmds.put(TxzRes.getRes(cmdRes), CmdManager.getInstance().getOfflineCmdList(type));
        return data;
    }

    @Override
    public int getAbility() {
        // Ability value 2; the basic page returns 1 and the premium page 3.
        return 2;
    }

    @Override
    public String getVersionName() {
        return TxzRes.getRes("RES_STANDARD");
    }

    @Override
    public void onFreeVersion() {
        String appName = getResources().getText(R.string.app_name).toString();
        // Drops one trailing plus, so "X+" becomes "X" before it fills %APP_NAME%.
        if (appName.endsWith("+")) {
            appName = appName.substring(0, appName.length() - 1);
        }
        String activate = TxzRes.getRes("RES_TIP_ALL_INACTIVATE_KEY").replace("%APP_NAME%", appName);
        String shortText = TxzRes.getRes("RES_TIP_ALL_INACTIVATE").replace("%KEY%", activate);
        setText(shortText, activate);
    }

    @Override
    public void onBasicVersion() {
        // The standard-specific key phrase goes into the %KEY% slot and also to setText on its
        // own.
        String shortKey = TxzRes.getRes("RES_TIP_STANDARD_INACTIVATE_KEY");
        String shortText = TxzRes.getRes("RES_TIP_STANDARD_INACTIVATE").replace("%KEY%", shortKey);
        setText(shortText, shortKey);
    }

    @Override
    public void onStandardVersion() {
        String shortText = TxzRes.getRes("RES_TIP_ACTIVATE");
        setText(shortText);
    }

    @Override
    public void onPremiumVersion() {
        // The premium state shows the same activated tip as the standard state on this page.
        String shortText = TxzRes.getRes("RES_TIP_ACTIVATE");
        setText(shortText);
    }

    @Override
    public String getLogTag() {
        return "CmdStandardFragment";
    }
}
