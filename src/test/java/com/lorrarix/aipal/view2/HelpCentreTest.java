/*
 * Tests the tabbed help centre in MainActivity2. Its static helpers open, shown and click are
 * reused by HelpPagesTest and InstructionsTabTest. open starts the activity at a tab index and
 * waits until six fragments exist. shown idles the main looper and returns the visible fragment of
 * a given type. click waits past the click window before clicking. The test walks the tabs, a
 * sub-page and back, then recreates the activity to check no fragment is added twice.
 */
package com.lorrarix.aipal.view2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lorrarix.Await;
import com.lorrarix.aipal.AppRun;
import com.lorrarix.aipal.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-mdpi")
public class HelpCentreTest {

    public static MainActivity2 open(int index) throws InterruptedException {
        MainActivity2 activity = Robolectric.buildActivity(MainActivity2.class,
                new Intent().putExtra("index", index)).setup().get();
        // The count is polled with Await.until because the fragments are not all present right
        // after setup.
        Await.until("fragments", () -> activity.getSupportFragmentManager().getFragments().size() >= 6);
        return activity;
    }

    public static <T extends Fragment> T shown(MainActivity2 activity, Class<T> type) {
        // Idling first runs pending fragment transactions, so each hidden flag is current.
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // Several fragments of one type may exist; the first one that is not hidden is
            // returned.
            if (type.isInstance(f) && !f.isHidden()) {
                return type.cast(f);
            }
        }
        // On failure, the message lists every fragment's simple name with hidden ones marked, e.g.
        // "QaFragment(hidden) AboutFragment ".
        StringBuilder all = new StringBuilder();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            all.append(f.getClass().getSimpleName()).append(f.isHidden() ? "(hidden) " : " ");
        }
        throw new AssertionError(type.getSimpleName() + " is not shown: " + all);
    }

    /** xUtils drops a click that comes within 300 ms of the one before. */
    public static void click(android.view.View view) throws InterruptedException {
        // 350 ms is 50 ms beyond that window.
        Thread.sleep(350);
        view.performClick();
    }

    /**
     * Returns the resource id the tab icon's drawable was created from, which tells the pressed
     * icon from the plain one.
     */
    static int icon(MainActivity2 activity, int tab) {
        ImageView icon = activity.findViewById(tab).findViewById(R.id.item_main2_tab_icon);
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void tabsSwitchAndSubPagesGoBackToTheirParent() throws Exception {
        new AppRun();
        // Index 1 opens on the Q&A tab with its pressed icon.
        MainActivity2 activity = open(1);
        shown(activity, QaFragment.class);
        assertEquals(R.drawable.item_main2_icon_qa_press, icon(activity, R.id.main2_tab_qa));

        click(activity.findViewById(R.id.main2_tab_about));
        AboutFragment about = shown(activity, AboutFragment.class);
        assertEquals(R.drawable.item_main2_icon_about_press, icon(activity, R.id.main2_tab_about));
        assertEquals(R.drawable.item_main2_icon_qa, icon(activity, R.id.main2_tab_qa));

        click(about.requireView().findViewById(R.id.fragment_about_agreement));
        PolicyFragment policy = shown(activity, PolicyFragment.class);
        assertEquals("User Agreement", ((TextView) policy.requireView().findViewById(R.id.fragment_privacy_title_tv)).getText().toString());
        // Back from a sub-page returns to its parent tab instead of leaving the activity.
        activity.onBackPressed();
        shown(activity, AboutFragment.class);

        click(activity.findViewById(R.id.main2_tab_article));
        shown(activity, ArticleFragment.class);
        click(activity.findViewById(R.id.main2_tab_cmd));
        shown(activity, CmdFragment.class);
        assertFalse(activity.isFinishing());

        // recreated, as after the process was let go: each page is there once, and works
        ActivityController<MainActivity2> again = Robolectric.buildActivity(MainActivity2.class, new Intent().putExtra("index", 2)).setup();
        // After recreate the manager must hold exactly six fragments, so restored pages are not
        // added a second time.
        again.recreate();
        assertEquals(6, again.get().getSupportFragmentManager().getFragments().size());
        click(again.get().findViewById(R.id.main2_tab_qa));
        shown(again.get(), QaFragment.class);
    }
}
