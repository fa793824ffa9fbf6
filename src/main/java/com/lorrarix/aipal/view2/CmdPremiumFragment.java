/*
 * Builds the premium tier's command page from CmdManager's online command lists for navigation and
 * music, each shown as one AsrCmdAdapter entry. The not-supported view is switched on only when
 * both lists are empty. The version callbacks show the shared activation prompt in the free state
 * and a premium-specific prompt in the basic and standard states. The premium state shows the
 * activated tip.
 */
package com.lorrarix.aipal.view2;

import android.util.ArrayMap;

import com.lorrarix.aipal.R;
import com.lorrarix.aipal.help.TxzRes;
import com.lorrarix.aipal.module.cmd.CmdManager;

import java.util.ArrayList;
import java.util.List;

public class CmdPremiumFragment extends CmdAbilityBaseFragment {

    @Override
    public void refreshData() {
        super.refreshData();
        List<AsrCmdAdapter.AsrCmdData> cmdList = new ArrayList<>();
        // Arguments are icon, title key, heading key and the CmdManager type key; the type keys
        // must match those checked in isEmptyCmd.
        cmdList.add(genCmdData(R.drawable.maps, "RES_NAVIGATION", "RES_NAVIGATION", "nav"));
        cmdList.add(genCmdData(R.drawable.music, "RES_MUSIC", "RES_PLAY_MUSIC", "music"));
        setAdapter(new AsrCmdAdapter(getActivity(), cmdList));
        setNotSupportUiVisibility(isEmptyCmd());
    }

    private boolean isEmptyCmd() {
        return (CmdManager.getInstance().getOnlineCmdList("nav").isEmpty() &&
                CmdManager.getInstance().getOnlineCmdList("music").isEmpty());
    }

    /**
     * Each entry's command map holds exactly one pair: the heading resolved through TxzRes, mapped
     * to the online list of the given type.
     */
    private AsrCmdAdapter.AsrCmdData genCmdData(int iconRes, String titleRes, String cmdRes, String type) {
        AsrCmdAdapter.AsrCmdData data = new AsrCmdAdapter.AsrCmdData();
        data.iconRes = iconRes;
        data.title = TxzRes.getRes(titleRes);
        data.cmds = new ArrayMap<>();
        data.cmds.put(TxzRes.getRes(cmdRes), CmdManager.getInstance().getOnlineCmdList(type));
        return data;
    }

    @Override
    public int getAbility() {
        return 3;
    }

    @Override
    public String getVersionName() {
        return TxzRes.getRes("RES_PREMIUM");
    }

    @Override
    public void onFreeVersion() {
        String appName = getResources().getText(R.string.app_name).toString();
        // Strips one trailing plus from the app name, as the other tier fragments do.
        if (appName.endsWith("+")) {
            appName = appName.substring(0, appName.length() - 1);
        }
        String activate = TxzRes.getRes("RES_TIP_ALL_INACTIVATE_KEY").replace("%APP_NAME%", appName);
        String shortText = TxzRes.getRes("RES_TIP_ALL_INACTIVATE").replace("%KEY%", activate);
        setText(shortText, activate);
    }

    @Override
    public void onBasicVersion() {
        // The key phrase is resolved once, used inside the %KEY% slot and also passed separately
        // to setText.
        String shortKey = TxzRes.getRes("RES_TIP_PREMIUM_INACTIVATE_KEY");
        String shortText = TxzRes.getRes("RES_TIP_PREMIUM_INACTIVATE").replace("%KEY%", shortKey);
        setText(shortText, shortKey);
    }

    @Override
    public void onStandardVersion() {
        String shortKey = TxzRes.getRes("RES_TIP_PREMIUM_INACTIVATE_KEY");
        String shortText = TxzRes.getRes("RES_TIP_PREMIUM_INACTIVATE").replace("%KEY%", shortKey);
        setText(shortText, shortKey);
    }

    @Override
    public void onPremiumVersion() {
        // Only the premium state shows the activated tip on this page.
        String shortText = TxzRes.getRes("RES_TIP_ACTIVATE");
        setText(shortText);
    }

    @Override
    public String getLogTag() {
        return "CmdPremiumFragment";
    }
}
