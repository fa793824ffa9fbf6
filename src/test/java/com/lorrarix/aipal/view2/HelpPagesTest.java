/*
 * Checks the content pages inside MainActivity2. These are the Q&A list and its answer page with
 * voting, and the About page's version, edition, network and update status. They also include the
 * policy page's stored-file-over-asset choice and back handling in the article web page. Each test
 * constructs AppRun, may sync an edition and uid, then opens the activity at a tab index through
 * the HelpCentreTest helpers. Results are checked in views and also outside them: the local Q&A
 * cache, SPUtil preferences and the votes recorded by Servers.
 */
package com.lorrarix.aipal.view2;

import static com.lorrarix.aipal.view2.HelpCentreTest.click;
import static com.lorrarix.aipal.view2.HelpCentreTest.open;
import static com.lorrarix.aipal.view2.HelpCentreTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorrarix.Await;
import com.lorrarix.aipal.App;
import com.lorrarix.aipal.AppRun;
import com.lorrarix.aipal.R;
import com.lorrarix.aipal.utils.QAUtil;
import com.lorrarix.aipal.utils.SPUtil;
import com.lorrarix.stubs.Servers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-mdpi")
public class HelpPagesTest {

    /**
     * Returns the text of the view with this id under root; the cast fails if that view is not a
     * TextView.
     */
    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void qaListIsCachedAndAnItemOpensItsAnswerWithTheVote() throws Exception {
        AppRun run = new AppRun();
        // Syncs edition 0 with uid "u7" and an empty support list.
        run.sync(0, "u7", "[]");
        MainActivity2 activity = open(1);
        QaFragment qa = shown(activity, QaFragment.class);
        RecyclerView list = qa.requireView().findViewById(R.id.qa_list);
        // The list is filled after the page opens, so the test waits for an adapter holding
        // exactly three items.
        Await.until("the Q&A list", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
        // The list is also cached locally under key 0, found here by the first question's text.
        assertTrue(QAUtil.getLocalQaList(0).contains("How do I wake up the assistant?"));
        assertEquals(View.GONE, qa.requireView().findViewById(R.id.qa_no_list_btn).getVisibility());

        // RecyclerView creates item views only after measure and layout; 800×500 gives position 0
        // a view holder to click.
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 500);
        click(list.findViewHolderForAdapterPosition(0).itemView);
        QaDetailFragment detail = shown(activity, QaDetailFragment.class);
        assertEquals("How do I wake up the assistant?", text(detail.requireView(), R.id.qa_detail_question_title));
        click(detail.requireView().findViewById(R.id.qa_detail_zan));
        // The vote is checked with Await.until until the server records 1 for uid "u7" on question
        // "1".
        Await.until("the vote reaches the server", () -> Integer.valueOf(1).equals(Servers.voteOf("u7", "1")));
        // The vote is also stored locally under "QA_Agree_1" with value 1.
        assertEquals(1, SPUtil.getInt(App.getInstance(), "QA_Agree_1", 0));
        activity.onBackPressed();
        shown(activity, QaFragment.class);
    }

    @Test
    public void aboutShowsTheCoreVersionUpdateEditionAndNetwork() throws Exception {
        // a paid edition (from test code only): the free one gets no upgrade description
        new AppRun().sync(1, "u8", "[]");
        MainActivity2 activity = open(2);
        View about = shown(activity, AboutFragment.class).requireView();
        assertEquals("3.2.9", text(about, R.id.about_version_value));
        assertEquals("Basic Version", text(about, R.id.about_toppal_version));
        // Network and update status are filled in after the page shows, so both are polled rather
        // than read at once.
        Await.until("the network check", () -> "Connected".equals(text(about, R.id.about_network_status_text)));
        Await.until("the update check", () -> "Upgrade".equals(text(about, R.id.about_version_status)));
        click(about.findViewById(R.id.about_version_status));
        Dialog upgrade = ShadowDialog.getLatestDialog();
        // The description is read from the dialog window's decor view, since the dialog holds its
        // own view tree.
        assertEquals("Faster wake-up and new voices.", text(upgrade.getWindow().getDecorView(), R.id.dialog_upgrade_desc));
    }

    @Test
    public void policyPageReadsTheStoredFileBeforeTheAsset() throws Exception {
        new AppRun();
        MainActivity2 activity = Robolectric.buildActivity(MainActivity2.class, new Intent()
                .putExtra("index", 4).putExtra(PolicyFragment.KEY_TYPE, PolicyFragment.VALUE_TYPE_PLAN)).setup().get();
        View policy = shown(activity, PolicyFragment.class).requireView();
        assertEquals("Privacy Policy", text(policy, R.id.fragment_privacy_title_tv));

        // This page reads policy2.json; the activity version in ActivationPagesTest reads
        // policy.json.
        File stored = new File("/sdcard/txz/policy2.json");
        stored.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(stored)) {
            w.write("{\"default_lang\":\"en-US\",\"user_agreement\":[{\"lang\":\"en-US\",\"title\":\"Terms 2\",\"content\":\"t\"}],"
                    + "\"privacy_policy\":[{\"lang\":\"en-US\",\"title\":\"Privacy 2\",\"content\":\"p\"}]}");
        }
        // The finally block removes the file so other tests see the asset again.
        try {
            MainActivity2 again = Robolectric.buildActivity(MainActivity2.class, new Intent()
                    .putExtra("index", 4).putExtra(PolicyFragment.KEY_TYPE, PolicyFragment.VALUE_TYPE_PLAN)).setup().get();
            assertEquals("Privacy 2", text(shown(again, PolicyFragment.class).requireView(), R.id.fragment_privacy_title_tv));
        } finally {
            stored.delete();
        }
    }

    @Test
    public void articleTabShowsTheArticleModulesPage() throws Exception {
        new AppRun();
        MainActivity2 activity = open(5);
        FrameLayout main = shown(activity, ArticleFragment.class).requireView().findViewById(R.id.fl_main);
        // The WebView is the first child of fl_main.
        WebView page = (WebView) main.getChildAt(0);
        assertEquals("file:///android_asset/article/index.html", shadowOf(page).getLastLoadedUrl());
        click(activity.findViewById(R.id.main2_tab_cmd));
        click(activity.findViewById(R.id.main2_tab_article));
        shadowOf(Looper.getMainLooper()).idle();
        // After switching to another tab and back, the same WebView instance is still in place, so
        // its page and history are kept.
        assertEquals(page, ((FrameLayout) shown(activity, ArticleFragment.class).requireView().findViewById(R.id.fl_main)).getChildAt(0));

        // Two history entries let the page go back once: the first back stays in the activity, and
        // the second, at the first entry, finishes it.
        shadowOf(page).pushEntryToHistory("file:///android_asset/article/index.html");
        shadowOf(page).pushEntryToHistory("file:///android_asset/article/index.html#news");
        activity.onBackPressed();
        assertFalse("back inside the page keeps the activity", activity.isFinishing());
        activity.onBackPressed();
        assertTrue("back at the first page closes the activity", activity.isFinishing());
    }
}
