/*
 * Hosts a four-button tab bar and six fragments in one container, and switches pages by hiding and
 * showing them rather than replacing them. Navigation goes through selectTab, which highlights a
 * tab icon, and then showFragment, which shows one fragment, hands it its arguments and records it
 * in the static currentIndex. The first page comes from the intent's "index" extra, both on
 * creation and in onNewIntent, and falls back to the remembered page. Fragments ask for navigation
 * through OnFragmentEventCallback subclasses set in handleFragmentEvent. onBackPressed returns
 * sub-pages to their parent tab before it leaves the activity.
 */
package com.lorrarix.aipal.view2;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.lorrarix.aipal.App;
import com.lorrarix.aipal.R;
import com.lorrarix.aipal.help.TxzRes;
import com.lorrarix.aipal.module.article.AndroidBug5497Workaround;
import com.lorrarix.aipal.utils.KeyBoardUtils;
import com.lorrarix.aipal.utils.LanguageUtils;
import com.lorrarix.aipal.utils.LayoutHelper;
import com.lorrarix.sdk.TxzWakeUpAidlManager;
import com.lorrarix.util.LogUtil;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_main2)
public class MainActivity2 extends BaseActivity {

    private final static String TAG = "MainActivity2";

    /**
     * Read by setFullScreen and by initTab to choose full-screen mode and the landscape tab
     * margins; setFullScreen assigns it first, and initTab runs after it, so initTab sees that
     * value.
     */
    private boolean showPodofo = false;

    /**
     * Positions in the fragments array. Pages 0, 1, 2 and 5 have tab buttons, while 3 and 4 are
     * sub-pages reached from the QA and About pages or from an intent, and they light their
     * parent's tab.
     */
    private static final int FRAGMENT_CMD = 0;
    private static final int FRAGMENT_QA = 1;
    private static final int FRAGMENT_ABOUT = 2;
    private static final int FRAGMENT_QA_DETAIL = 3;
    private static final int FRAGMENT_POLICY = 4;
    private static final int FRAGMENT_ARTICLE = 5;

    @ViewInject(R.id.main2_tab_cmd)
    View main2_tab_cmd;

    @ViewInject(R.id.main2_tab_qa)
    View main2_tab_qa;

    @ViewInject(R.id.main2_tab_about)
    View main2_tab_about;

    @ViewInject(R.id.main2_tab_article)
    View main2_tab_article;

    private TextView titleCmd;
    private TextView titleQa;
    private TextView titleAbout;
    private TextView titleArticle;
    private ImageView iconCmd;
    private ImageView iconQa;
    private ImageView iconAbout;
    private ImageView iconArticle;

    /**
     * Static, so the last shown page outlives this activity instance. It is the default whenever
     * an intent carries no "index" extra (in a new instance, a sub-page's parent tab).
     */
    private static int currentIndex = FRAGMENT_CMD;
    /**
     * The order must match the FRAGMENT_ constants, because showFragment and handleFragmentEvent
     * index this array with them; each activity instance creates its own six objects.
     */
    private final Fragment[] fragments = new Fragment[]{
            new CmdFragment(),
            new QaFragment(),
            new AboutFragment(),
            new QaDetailFragment(),
            new PolicyFragment(),
            new ArticleFragment()
    };

    /**
     * Set only when a policy page is opened by an intent carrying "backToActivate"; back then
     * shows the activation dialog and finishes instead of returning to About.
     */
    private boolean bBackToActivate = false;

    /**
     * Reapplies the layout direction and tab titles on a language change; registered in onCreate
     * and removed in onDestroy.
     */
    LanguageUtils.ConfigChangeListener listener = new LanguageUtils.ConfigChangeListener() {
        @Override
        public void onLanguageChange() {
            updateUI();
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);
        // Runs before initTab because initTab reads the showPodofo value assigned here.
        setFullScreen();
        // Fills the @ViewInject tab views and binds the @Event click handlers; initTab needs these
        // views before it can look up the titles and icons that selectTab later uses.
        x.view().inject(this);
        initTab();

        // All six are added once and then only hidden or shown, so each fragment keeps its state
        // across tab switches. The selection right after this hides all but one. Fragments the
        // manager restored after a recreation go first, before they make their views: these six
        // are the ones with the callbacks.
        FragmentTransaction restored = getSupportFragmentManager().beginTransaction();
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            restored.remove(fragment);
        }
        restored.commitNow();
        // The fragments are added in reverse index order, so CMD is added last. The later hide and
        // show commit is queued behind this one on the same manager, so it runs after the adds.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.main2_content, fragments[FRAGMENT_ARTICLE])
                .add(R.id.main2_content, fragments[FRAGMENT_POLICY])
                .add(R.id.main2_content, fragments[FRAGMENT_QA_DETAIL])
                .add(R.id.main2_content, fragments[FRAGMENT_ABOUT])
                .add(R.id.main2_content, fragments[FRAGMENT_QA])
                .add(R.id.main2_content, fragments[FRAGMENT_CMD])
                .commit();
        if (getIntent() != null) {
            // Without an "index" extra, the page that was last shown comes back; a sub-page comes
            // back as its parent tab, since its data went with the old instance.
            int last = currentIndex == FRAGMENT_QA_DETAIL ? FRAGMENT_QA
                    : currentIndex == FRAGMENT_POLICY ? FRAGMENT_ABOUT : currentIndex;
            // getIntExtra returns last only when "index" is absent; an explicit 3 or 4 still opens
            // the sub-page. For example, a remembered page of 4 with no extra gives last = 2, the
            // About tab.
            int index = getIntent().getIntExtra("index", last);
            if(index == FRAGMENT_POLICY){
                bBackToActivate = getIntent().getBooleanExtra("backToActivate",false);
            }
            // The policy type is copied for every page; a missing extra stores null, which
            // PolicyFragment treats as empty, and it then keeps the type it last used.
            Bundle args = new Bundle();
            args.putString(PolicyFragment.KEY_TYPE, getIntent().getStringExtra(PolicyFragment.KEY_TYPE));
            selectTab(index);
            showFragment(index, args);
        } else {
            // Here the raw currentIndex is used, without mapping a sub-page to its parent tab.
            selectTab(currentIndex);
            showFragment(currentIndex);
        }

        // Registers the navigation callbacks on this instance's fragments; the instanceof checks
        // only guard the casts.
        handleFragmentEvent();
        // Starts with the About tab's new-version badge hidden until AboutFragment reports one
        // through hasNewVersion.
        updateNewVersionTips(false);
        LanguageUtils.registerConfigChangeListener(listener);

        //Facebook 初始化
        if(App.getInstance().getIArticle() != null){
            App.getInstance().getIArticle().initFacebook(this);
        }
    }

    /**
     * Full screen needs showPodofo and a screen that is not vertical; it then passes the activity
     * to AndroidBug5497Workaround before setting the window flag.
     */
    private void setFullScreen() {
        showPodofo = false;
        LogUtil.i(TAG, "showPodofo:" + showPodofo+" isVerticalScreen:"+App.isVerticalScreen);
        if (showPodofo && !App.isVerticalScreen) {
            // 全屏展示
            AndroidBug5497Workaround.assistActivity(MainActivity2.this);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the listener added in onCreate, so language changes no longer reach this
        // activity's views.
        LanguageUtils.unRegisterConfigChangeListener(listener);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            // Unlike onCreate, the fallback is the raw currentIndex, so a sub-page stays open when
            // "index" is absent. For example, with 4 current and no extra, the policy page is
            // shown again with the new intent's type.
            int index = intent.getIntExtra("index", currentIndex);
            if(index == FRAGMENT_POLICY){
                bBackToActivate = intent.getBooleanExtra("backToActivate",false);
            }
            Bundle bundle = new Bundle();
            bundle.putString(PolicyFragment.KEY_TYPE, intent.getStringExtra(PolicyFragment.KEY_TYPE));
            selectTab(index);
            showFragment(index, bundle);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A back-to-activate request lasts only while the activity is visible; after a stop, back
        // from the policy page returns to About.
        bBackToActivate = false;
    }

    private void handleFragmentEvent() {
        // Each callback maps fragment events to a selectTab and showFragment pair. Back events
        // from the two sub-pages go through onBackPressed so they follow its rules. Any event a
        // callback does not override falls to the empty base method.
        if (fragments[FRAGMENT_CMD] instanceof CmdFragment) {
            ((CmdFragment) fragments[FRAGMENT_CMD]).setOnFragmentEventCallback(new OnFragmentEventCallback() {
                @Override
                void onClickQA() {
                    selectTab(FRAGMENT_QA);
                    showFragment(FRAGMENT_QA);
                }
            });
        }
        if (fragments[FRAGMENT_QA] instanceof QaFragment) {
            ((QaFragment) fragments[FRAGMENT_QA]).setOnFragmentEventCallback(new OnFragmentEventCallback() {
                @Override
                void onClickBottomTips() {
                    selectTab(FRAGMENT_ABOUT);
                    showFragment(FRAGMENT_ABOUT);
                }

                @Override
                void onClickListItem(Bundle bundle) {
                    selectTab(FRAGMENT_QA_DETAIL);
                    // The bundle from the tapped QA item becomes QaDetailFragment's arguments.
                    showFragment(FRAGMENT_QA_DETAIL, bundle);
                }
            });
        }
        if (fragments[FRAGMENT_ABOUT] instanceof AboutFragment) {
            ((AboutFragment) fragments[FRAGMENT_ABOUT]).setOnFragmentEventCallback(new OnFragmentEventCallback() {
                @Override
                void onClickPolicy(String type) {
                    // The type chosen on the About page goes to PolicyFragment as its argument and
                    // selects the plan or the agreement text.
                    Bundle bundle = new Bundle();
                    bundle.putString(PolicyFragment.KEY_TYPE, type);
                    selectTab(FRAGMENT_POLICY);
                    showFragment(FRAGMENT_POLICY, bundle);
                }

                @Override
                void hasNewVersion(boolean has) {
                    updateNewVersionTips(has);
                }
            });
        }
        if (fragments[FRAGMENT_QA_DETAIL] instanceof QaDetailFragment) {
            ((QaDetailFragment) fragments[FRAGMENT_QA_DETAIL]).setOnFragmentEventCallback(new OnFragmentEventCallback() {
                @Override
                void onClickBottomTips() {
                    selectTab(FRAGMENT_ABOUT);
                    showFragment(FRAGMENT_ABOUT);
                }

                @Override
                void onClickBack() {
                    onBackPressed();
                }
            });
        }
        if (fragments[FRAGMENT_POLICY] instanceof PolicyFragment) {
            ((PolicyFragment) fragments[FRAGMENT_POLICY]).setOnFragmentEventCallback(new OnFragmentEventCallback() {
                @Override
                void onClickBack() {
                    onBackPressed();
                }
            });
        }
    }

    /**
     * Looks up the title and icon inside each included tab view. updateUI runs before the icons
     * are looked up and touches only the titles.
     */
    private void initTab() {
        titleCmd = main2_tab_cmd.findViewById(R.id.item_main2_tab_title);
        titleQa = main2_tab_qa.findViewById(R.id.item_main2_tab_title);
        titleAbout = main2_tab_about.findViewById(R.id.item_main2_tab_title);
        titleArticle = main2_tab_article.findViewById(R.id.item_main2_tab_title);
        updateUI();

        iconCmd = main2_tab_cmd.findViewById(R.id.item_main2_tab_icon);
        iconQa = main2_tab_qa.findViewById(R.id.item_main2_tab_icon);
        iconAbout = main2_tab_about.findViewById(R.id.item_main2_tab_icon);
        iconArticle = main2_tab_article.findViewById(R.id.item_main2_tab_icon);



        // In vertical layout, icon margins are cleared, each icon's layout width is copied into
        // its height, and each title gets a bottom margin of R.dimen.y62.
        if (App.isVerticalScreen) {
            ConstraintLayout.LayoutParams iconLayoutParams = (ConstraintLayout.LayoutParams) iconCmd.getLayoutParams();
            iconLayoutParams.setMargins(0, 0, 0, 0);
            iconLayoutParams.height = iconLayoutParams.width;

            ConstraintLayout.LayoutParams iconQaLayoutParams = (ConstraintLayout.LayoutParams) iconQa
                    .getLayoutParams();
            iconQaLayoutParams.setMargins(0, 0, 0, 0);
            iconQaLayoutParams.height = iconQaLayoutParams.width;


            ConstraintLayout.LayoutParams iconAboutLayoutParams = (ConstraintLayout.LayoutParams) iconAbout
                    .getLayoutParams();
            iconAboutLayoutParams.setMargins(0, 0, 0, 0);
            iconAboutLayoutParams.height = iconAboutLayoutParams.width;

            ConstraintLayout.LayoutParams iconArticleLayoutParams = (ConstraintLayout.LayoutParams) iconArticle
                    .getLayoutParams();
            iconArticleLayoutParams.setMargins(0, 0, 0, 0);
            iconArticleLayoutParams.height = iconArticleLayoutParams.width;


            ((ConstraintLayout.LayoutParams) titleCmd.getLayoutParams()).setMargins(1, 1, 1,
                    (int) getResources().getDimension(R.dimen.y62));

            ((ConstraintLayout.LayoutParams) titleQa.getLayoutParams()).setMargins(1, 1, 1,
                    (int) getResources().getDimension(R.dimen.y62));

            ((ConstraintLayout.LayoutParams) titleAbout.getLayoutParams()).setMargins(1, 1, 1,
                    (int) getResources().getDimension(R.dimen.y62));

            ((ConstraintLayout.LayoutParams) titleArticle.getLayoutParams()).setMargins(1, 1, 1,
                    (int) getResources().getDimension(R.dimen.y62));
        } else {
            // In other orientations, margins change only when showPodofo is set; otherwise the
            // layout's own margins stay.
            if (showPodofo) {
                ((ConstraintLayout.LayoutParams) iconCmd.getLayoutParams()).setMargins(0,
                        (int) getResources().getDimension(R.dimen.y32), 0, (int) getResources().getDimension(R.dimen.y56));

                ((ConstraintLayout.LayoutParams) iconQa.getLayoutParams()).setMargins(0,
                        (int) getResources().getDimension(R.dimen.y38), 0, (int) getResources().getDimension(R.dimen.y54));

                ((ConstraintLayout.LayoutParams) iconAbout.getLayoutParams()).setMargins(0,
                        (int) getResources().getDimension(R.dimen.y30), 0, (int) getResources().getDimension(R.dimen.y60));

                ((ConstraintLayout.LayoutParams) iconArticle.getLayoutParams()).setMargins(0,
                        (int) getResources().getDimension(R.dimen.y30), 0, (int) getResources().getDimension(R.dimen.y60));


                ((ConstraintLayout.LayoutParams) titleCmd.getLayoutParams()).setMargins(0,
                        (int) getResources().getDimension(R.dimen.y2), 0, 0);

                ((ConstraintLayout.LayoutParams) titleQa.getLayoutParams()).setMargins(0,
                        (int) getResources().getDimension(R.dimen.y2), 0, 0);


                ((ConstraintLayout.LayoutParams) titleAbout.getLayoutParams()).setMargins(0,
                        (int) getResources().getDimension(R.dimen.y2), 0, 0);


                ((ConstraintLayout.LayoutParams) titleArticle.getLayoutParams()).setMargins(0,
                        (int) getResources().getDimension(R.dimen.y2), 0, 0);
            }
        }

        // These are the unpressed images; selectTab swaps in the pressed image for the chosen tab.
        iconCmd.setImageResource(R.drawable.item_main2_icon_cmd);
        iconQa.setImageResource(R.drawable.item_main2_icon_qa);
        iconAbout.setImageResource(R.drawable.item_main2_icon_about);
        iconArticle.setImageResource(R.drawable.item_main2_icon_article);

        // 调试入口
        main2_tab_article.setOnLongClickListener((View view) -> {
            // Acts only while the article page is showing. Returning true consumes the long press,
            // so no click follows it.
            if(currentIndex == FRAGMENT_ARTICLE){
                if(App.getInstance().getIArticle() != null)
                    App.getInstance().getIArticle().loadTest();
            }
            return true;
        });
    }

    private void updateUI() {
        // Posted through runOnUiThread so the language listener can call it from any thread; the
        // article title is a fixed string, not a localized resource.
        runOnUiThread(() -> {
            boolean isRTL = LayoutHelper.isRTL2();
            getWindow().getDecorView().setLayoutDirection(isRTL ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
            titleCmd.setText(TxzRes.getRes("RES_INSTRUCTION"));
            titleQa.setText(TxzRes.getRes("RES_QA"));
            titleAbout.setText(TxzRes.getRes("RES_ABOUT"));
            titleArticle.setText("Podofo");
        });
    }

    private void updateNewVersionTips(boolean show) {
        // Looks up the badge inside the About tab on each call, and changes it on the UI thread.
        runOnUiThread(() -> {
            ImageView newVersion = main2_tab_about.findViewById(R.id.item_main2_tab_new);
            newVersion.setVisibility(show ? View.VISIBLE : View.GONE);
        });
    }

    private void selectTab(int index) {
        // The modulo keeps non-negative indices within 0..5; for example, 7 becomes 1, the QA tab.
        // All four icons and the article title's styling are reset first, so exactly the chosen
        // tab is highlighted. Sub-pages 3 and 4 light QA and About.
        int i = index % fragments.length;
        iconCmd.setImageResource(R.drawable.item_main2_icon_cmd);
        iconQa.setImageResource(R.drawable.item_main2_icon_qa);
        iconAbout.setImageResource(R.drawable.item_main2_icon_about);
        iconArticle.setImageResource(R.drawable.item_main2_icon_article);
        titleArticle.setTextColor(Color.WHITE);
        titleArticle.setAlpha(0.5f);
        switch (i) {
            case FRAGMENT_CMD:
                iconCmd.setImageResource(R.drawable.item_main2_icon_cmd_press);
                break;
            case FRAGMENT_QA:
            case FRAGMENT_QA_DETAIL:
                iconQa.setImageResource(R.drawable.item_main2_icon_qa_press);
                break;
            case FRAGMENT_ABOUT:
            case FRAGMENT_POLICY:
                iconAbout.setImageResource(R.drawable.item_main2_icon_about_press);
                break;
            case FRAGMENT_ARTICLE:
                iconArticle.setImageResource(R.drawable.item_main2_icon_article_press);
                titleArticle.setTextColor(Color.parseColor("#00B2FF"));
                titleArticle.setAlpha(1);
                break;
        }
    }

    private void showFragment(int index) {
        showFragment(index, null);
    }

    private void showFragment(int index, Bundle bundle) {
        // For example, index 9 shows fragments[3]. All other fragments are hidden and the chosen
        // one is shown in one transaction.
        int i = index % fragments.length;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (int j = 0; j < fragments.length; j++) {
            if (i != j) {
                transaction.hide(fragments[j]);
            }
        }
        // Arguments are replaced on every call. The one-argument form passes null and clears them,
        // which makes PolicyFragment fall back to its remembered type.
        fragments[i].setArguments(bundle);
        transaction.show(fragments[i]).commit();
        // commit() runs later, but currentIndex changes at once, so a back press or tab tap right
        // after this already sees the new page. Being static, it also sets the default page for
        // the next instance.
        currentIndex = i;
    }

    @Event(R.id.main2_tab_cmd)
    private void onClickTabCmd(View view) {
        selectTab(FRAGMENT_CMD);
        showFragment(FRAGMENT_CMD);
    }

    @Event(R.id.main2_tab_qa)
    private void onClickTabQa(View view) {
        selectTab(FRAGMENT_QA);
        showFragment(FRAGMENT_QA);
    }

    @Event(R.id.main2_tab_about)
    private void onClickTabAbout(View view) {
        selectTab(FRAGMENT_ABOUT);
        showFragment(FRAGMENT_ABOUT);
    }

    @Event(R.id.main2_tab_article)
    private void onClickArticle(View view) {
        // A second tap on the article tab while it is showing asks the article module to refresh
        // before the tab is selected again.
        if(currentIndex == FRAGMENT_ARTICLE) {
            if(App.getInstance().getIArticle() != null)
                App.getInstance().getIArticle().refresh();
        }
        selectTab(FRAGMENT_ARTICLE);
        showFragment(FRAGMENT_ARTICLE);
    }

    @Override
    public void onBackPressed() {
        // Sub-pages go back to their parent tab. On the article page, back first closes the soft
        // keyboard, and then the activity is left only if the article module is absent or its
        // back() returns true. The other tabs leave normally.
        if (currentIndex == FRAGMENT_QA_DETAIL) {
            selectTab(FRAGMENT_QA);
            showFragment(FRAGMENT_QA);
        } else if (currentIndex == FRAGMENT_POLICY) {
            if(bBackToActivate){
                // Cleared before it is used, so the activation dialog path runs once per request.
                bBackToActivate = false;
                TxzWakeUpAidlManager.getInstance().showActivateDialogDirectly();
                finish();
            }else {
                selectTab(FRAGMENT_ABOUT);
                showFragment(FRAGMENT_ABOUT);
            }
        } else if(currentIndex == FRAGMENT_ARTICLE){
            if(KeyBoardUtils.isSoftShowing(this)) {
                KeyBoardUtils.hideInput(this);
            } else {
                if(App.getInstance().getIArticle() != null) {
                    if(App.getInstance().getIArticle().back()) {
                        super.onBackPressed();
                    }
                } else {
                    super.onBackPressed();
                }
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        // LanguageUtils may in turn call this activity's listener and refresh the titles.
        super.onConfigurationChanged(newConfig);
        LanguageUtils.notifyConfigurationChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded to the article module only when it exists.
        if(App.getInstance().getIArticle() != null)
            App.getInstance().getIArticle().onActivityResult(requestCode, resultCode, data);
    }
}
