/*
 * Hosts the three command-tier pages behind a tab strip and keeps them in step with activation,
 * version, command and language events. onViewCreated wires the tabs and adds all three child
 * fragments to one container. It then registers this class with ActivateManager, CmdManager and
 * LanguageUtils, and onDestroyView undoes every registration. Listener callbacks post their work
 * through App.runOnUiGround before touching a child fragment or a tab view. Tab clicks restyle the
 * strip with selectTab and swap the visible child with showFragment, both indexed by the same
 * BASIC, STANDARD and PREMIUM constants.
 */
package com.lorrarix.aipal.view2;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.lorrarix.aipal.App;
import com.lorrarix.aipal.R;
import com.lorrarix.aipal.help.TxzRes;
import com.lorrarix.aipal.module.activate.ActivateManager;
import com.lorrarix.aipal.module.cmd.CmdManager;
import com.lorrarix.aipal.utils.LanguageUtils;
import com.lorrarix.aipal.utils.LogUtil;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.fragment_cmd)
public class CmdFragment extends Fragment implements ActivateManager.IActivateListener, ActivateManager.IStatusListener, ActivateManager.IVersionListener, CmdManager.CmdUpdateListener {
    private static final String TAG = "CmdFragment";
    /**
     * Indices into fragments and into the tab arrays built by initTab; both must keep the order
     * basic, standard, premium.
     */
    private static final int BASIC = 0;
    private static final int STANDARD = 1;
    private static final int PREMIUM = 2;

    /**
     * Created once per CmdFragment instance. Callbacks reach the children by tier index, so array
     * position must match the constants above.
     */
    private final CmdAbilityBaseFragment[] fragments = new CmdAbilityBaseFragment[]{
            new CmdBasicFragment(),
            new CmdStandardFragment(),
            new CmdPremiumFragment()
    };

    @ViewInject(R.id.cmd_language_tv)
    private TextView mLanguageTv;
    @ViewInject(R.id.cmd_tab_basic)
    private View mTabBasic;
    @ViewInject(R.id.cmd_tab_standard)
    private View mTabStandard;
    @ViewInject(R.id.cmd_tab_premium)
    private View mTabPremium;
    /**
     * Per-tab title, underline and icon views, filled by initTab in tab order; they are null until
     * onViewCreated runs.
     */
    private TextView[] mTitleList;
    private View[] mLineList;
    private ImageView[] mSymbolList;

    /**
     * Both config callbacks trigger the same full refresh of texts, tab widths and every attached
     * child's data.
     */
    private final LanguageUtils.ConfigChangeListener configListener = new LanguageUtils.ConfigChangeListener() {

        @Override
        public void onLanguageChange() {
            refreshUi();
        }

        @Override
        public void onMWkChange() {
            refreshUi();
        }
    };

    /**
     * Forwards one callback to all three children; nothing is kept on this fragment itself.
     */
    public void setOnFragmentEventCallback(OnFragmentEventCallback onFragmentEventCallback) {
        for (CmdAbilityBaseFragment fragment : fragments) {
            fragment.setOnFragmentEventCallback(onFragmentEventCallback);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // xUtils inflates the layout named by @ContentView and fills the @ViewInject fields, so
        // those fields are usable only after this returns.
        return x.view().inject(this, inflater, container);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initTab must run before refreshUi and selectTab, which index the tab arrays it creates.
        initTab();
        refreshUi();
        selectTab(BASIC);
        // All three children go into the same container in one transaction with none hidden. BASIC
        // is added last, and the first tab click hides the other two.
        getChildFragmentManager().beginTransaction()
                .add(R.id.cmd_content, fragments[PREMIUM])
                .add(R.id.cmd_content, fragments[STANDARD])
                .add(R.id.cmd_content, fragments[BASIC])
                .commit();
        // Registered only after the tab arrays exist, since several callbacks index them.
        ActivateManager.getInstance().registerActivateListener(this);
        ActivateManager.getInstance().setStatusListener(this);
        ActivateManager.getInstance().addVersionListener(this);
        CmdManager.getInstance().setCmdUpdateListener(this);
        LanguageUtils.registerConfigChangeListener(configListener);
    }

    private void refreshUi() {
        // Runs inline on the main thread and posts otherwise, so the language listener can call
        // this from any thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            refreshUIInner();
        } else {
            App.runOnUiGround(this::refreshUIInner);
        }
    }

    private void refreshUIInner() {
        mLanguageTv.setText(TxzRes.getRes("RES_LANGUAGE"));
        refreshTabUi();
        for (CmdAbilityBaseFragment fragment : fragments) {
            // A child without a context is not attached yet, for example while the add transaction
            // is still pending. It is skipped and gets no refresh from this call.
            if (fragment.getContext() != null) {
                fragment.refreshData();
            }
        }
    }

    @Override
    public void onDestroyView() {
        ActivateManager.getInstance().removeActivateListener();
        ActivateManager.getInstance().removeStatusListener();
        ActivateManager.getInstance().removeVersionListener(this);
        CmdManager.getInstance().removeUpdateListener();
        LanguageUtils.unRegisterConfigChangeListener(configListener);
        super.onDestroyView();
    }

    private void initTab() {
        // Tab views are listed in BASIC, STANDARD, PREMIUM order so each array slot lines up with
        // the index constants.
        View[] views = new View[]{mTabBasic, mTabStandard, mTabPremium};
        mTitleList = new TextView[views.length];
        mLineList = new View[views.length];
        mSymbolList = new ImageView[views.length];
        for (int i = 0; i < views.length; i++) {
            View tab = views[i];
            mTitleList[i] = tab.findViewById(R.id.item_cmd_tab_title);
            mLineList[i] = tab.findViewById(R.id.item_cmd_tab_line);
            mSymbolList[i] = tab.findViewById(R.id.item_cmd_tab_image);
            // Applies the core-init flag that onInitCore may have stored before the tab views
            // existed.
            mSymbolList[i].setActivated(bCoreInitSuccess);
        }
    }

    private void refreshTabUi() {
        mTitleList[0].setText(TxzRes.getRes("RES_BASIC"));
        mTitleList[1].setText(TxzRes.getRes("RES_STANDARD"));
        mTitleList[2].setText(TxzRes.getRes("RES_PREMIUM"));
        // A throwaway TextView with the selected landscape style (m28, fake bold) measures each
        // title. Each width is pinned so a tab does not resize when selectTab changes its text
        // size and weight.
        TextView textView = new TextView(getContext());
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.m28));
        textView.getPaint().setFakeBoldText(true);
        for (TextView textView1 : mTitleList) {
            textView1.setWidth((int) textView.getPaint().measureText(textView1.getText().toString()));
        }
    }

    // 设置指定的选项卡样式
    private void selectTab(int i) {
        // Every other tab gets the unselected style first, then the chosen one is styled; i must
        // be 0 to 2.
        for (int j = 0; j < mTitleList.length; j++) {
            if (i != j) {
                // App.isVerticalScreen picks m24 over m26 for unselected titles here, and m26 over
                // m28 for the selected one below.
                mTitleList[j].setTextSize(TypedValue.COMPLEX_UNIT_PX, App.isVerticalScreen ?
                        getResources().getDimension(R.dimen.m24) : getResources().getDimension(R.dimen.m26));
                mTitleList[j].setTextColor(Color.parseColor("#7fffffff"));
                mTitleList[j].getPaint().setFakeBoldText(false);
                mLineList[j].setVisibility(View.GONE);
                mSymbolList[j].setSelected(false);
            }
        }
        mTitleList[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, App.isVerticalScreen ?
                getResources().getDimension(R.dimen.m26) : getResources().getDimension(R.dimen.m28));
        mTitleList[i].setTextColor(Color.parseColor("#00aaff"));
        mTitleList[i].getPaint().setFakeBoldText(true);
        mLineList[i].setVisibility(View.VISIBLE);
        mSymbolList[i].setSelected(true);
    }

    // 切换页面至指定选项卡
    private void showFragment(int i) {
        // One transaction hides the others and shows the target, so the swap commits as a unit.
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        for (int j = 0; j < fragments.length; j++) {
            if (i != j) {
                transaction.hide(fragments[j]);
            }
        }
        transaction.show(fragments[i]).commit();
    }

    @Event(R.id.cmd_language_tv)
    private void onClickLanguage(View view) {
        LogUtil.d(TAG, "onClickLanguage: ");
        Intent intent = new Intent();
        intent.setClassName("com.lorrarix.smartadapter", "com.lorrarix.smartadapter.ui.model.LanguageManagerActivity");
        // setComponent names the same target as the setClassName call above, so the intent carries
        // that single component.
        intent.setComponent(new ComponentName("com.lorrarix.smartadapter", "com.lorrarix.smartadapter.ui.model.LanguageManagerActivity"));
        intent.putExtra("lang", 0);
        intent.putExtra("startDownload", false);
        intent.putExtra("availableLangList", 0);
        startActivity(intent);
    }

    @Event(R.id.cmd_tab_basic)
    private void onClickTabBasic(View view) {
        clickTab(BASIC);
    }

    @Event(R.id.cmd_tab_standard)
    private void onClickTabStandard(View view) {
        clickTab(STANDARD);
    }

    @Event(R.id.cmd_tab_premium)
    private void onClickTabPremium(View view) {
        clickTab(PREMIUM);
    }

    /**
     * Style first, then content; both use the same index so the highlighted tab and the visible
     * page stay matched.
     */
    private void clickTab(int i) {
        selectTab(i);
        showFragment(i);
    }

    /**
     * Last core-init result, written on the UI thread by onInitCore and read by initTab; it is
     * false until a callback arrives.
     */
    private boolean bCoreInitSuccess = false;

    @Override
    public void onInitCore(boolean success) {
        App.runOnUiGround(() -> {
            bCoreInitSuccess = success;
            // If the tab views are not created yet, only the flag is kept and no child hears of
            // this result.
            if (mSymbolList != null) {
                // Loops over the tab icons and uses the same index for fragments, relying on both
                // having three entries.
                for (int i = 0; i < mSymbolList.length; i++) {
                    mSymbolList[i].setActivated(success);
                    fragments[i].onInitCore(success);
                }
            }
        });
    }

    @Override
    public void onUnderDevelopment(int level) {
        App.runOnUiGround(() -> {
            // level is used directly as an index, so it must be 0, 1 or 2. The tier's icon is
            // disabled here, and onActivated re-enables it.
            fragments[level].onUnderDevelopment(level);
            mSymbolList[level].setEnabled(false);
        });
    }

    @Override
    public void onToBeActivated(int level) {
        App.runOnUiGround(() -> {
            fragments[level].onToBeActivated(level);
            // Only the icon's activated state is cleared; its enabled state is left as it was.
            mSymbolList[level].setActivated(false);
        });
    }

    @Override
    public void onActivating(int level) {
        App.runOnUiGround(() -> fragments[level].onActivating(level));
    }

    @Override
    public void onActivated(int level) {
        App.runOnUiGround(() -> {
            fragments[level].onActivated(level);
            mSymbolList[level].setEnabled(true);
        });
    }

    @Override
    public void onFreeVersion() {
        // Version callbacks go to every child, since each page shows its own tip for every license
        // state.
        App.runOnUiGround(() -> {
            for (CmdAbilityBaseFragment fragment : fragments) {
                fragment.onFreeVersion();
            }
        });
    }

    @Override
    public void onBasicVersion() {
        App.runOnUiGround(() -> {
            for (CmdAbilityBaseFragment fragment : fragments) {
                fragment.onBasicVersion();
            }
            // After the tips are set, the child for this tier is told its core is ready, whatever
            // the last onInitCore value was.
            fragments[BASIC].onInitCore(true);
        });
    }

    @Override
    public void onStandardVersion() {
        App.runOnUiGround(() -> {
            for (CmdAbilityBaseFragment fragment : fragments) {
                fragment.onStandardVersion();
            }
            // Same pattern for the standard tier; the basic child is not re-notified here.
            fragments[STANDARD].onInitCore(true);
        });
    }

    @Override
    public void onPremiumVersion() {
        App.runOnUiGround(() -> {
            for (CmdAbilityBaseFragment fragment : fragments) {
                fragment.onPremiumVersion();
            }
            fragments[PREMIUM].onInitCore(true);
        });
    }

    @Override
    public void onCmdUpdate(int ability) {
        // ability indexes fragments directly, so it must be 0 to 2 here. Only that one child
        // rebuilds its list, and unlike refreshUIInner there is no attached-context check.
        App.runOnUiGround(() -> fragments[ability].refreshData());
    }
}
