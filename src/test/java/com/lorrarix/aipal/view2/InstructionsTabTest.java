package com.lorrarix.aipal.view2;

import static com.lorrarix.aipal.view2.HelpCentreTest.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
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
public class InstructionsTabTest {

    /**
     * Returns the view of the first child fragment of the given type and asserts it is not hidden;
     * if none exists it throws an AssertionError naming the type.
     */
    static View panel(CmdFragment cmd, Class<? extends Fragment> edition) {
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : cmd.getChildFragmentManager().getFragments()) {
            if (edition.isInstance(f)) {
                assertTrue(edition.getSimpleName() + " is shown", !f.isHidden());
                return f.requireView();
            }
        }
        throw new AssertionError(edition.getSimpleName() + " is missing");
    }

    /**
     * Visits every group and every child in order. Each child view is built fresh, with no view to
     * reuse and no parent. Each command's text is appended followed by a space.
     */
    static String children(ExpandableListAdapter adapter) {
        StringBuilder sb = new StringBuilder();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                View child = adapter.getChildView(g, c, false, null, null);
                sb.append(((TextView) child.findViewById(R.id.item_cmd_content_child_cmd)).getText()).append(' ');
            }
        }
        return sb.toString();
    }

    @Test
    public void commandListsStatesActivationKeywordInterestAndLanguage() throws Exception {
        AppRun run = new AppRun();
        // The guide event gives one navigation phrase, and allCmd maps two spoken phrases to
        // command keys. Both are sent before the screen is built.
        run.core.event("txz.event.guide.online", "{\"nav\":[\"go to work\"]}".getBytes());
        run.core.event("txz.event.wakeup.allCmd", "{\"play music\":\"RS_WAKEUP_CMD_MUSIC_PLAY\",\"go home\":\"RS_WAKEUP_CMD_NAVIGATION_OPEN\"}".getBytes());
        ActivityController<MainActivity2> screen = Robolectric.buildActivity(MainActivity2.class, new Intent().putExtra("index", 0)).setup();
        MainActivity2 activity = screen.get();
        CmdFragment cmd = HelpCentreTest.shown(activity, CmdFragment.class);
        // a paid sync comes from test code only: basic (1) is activated, standard (5) is supported, premium (7) is not
        run.sync(1, "u1", "[{\"id\":\"0\",\"ability\":1,\"version\":\"1.0.0\"},{\"id\":\"0\",\"ability\":5,\"version\":\"1.0.0\"}]");

        // With basic activated, the available layout is visible and its list holds both wake-up
        // phrases.
        View panel = panel(cmd, CmdBasicFragment.class);
        ExpandableListView list = panel.findViewById(R.id.cmd_content_list);
        assertEquals(View.VISIBLE, panel.findViewById(R.id.layout_fragment_cmd_content_available).getVisibility());
        String commands = children(list.getExpandableListAdapter());
        assertTrue(commands, commands.contains("\"play music\"") && commands.contains("\"go home\""));

        click(cmd.requireView().findViewById(R.id.cmd_tab_standard));
        TextView tips = panel(cmd, CmdStandardFragment.class).findViewById(R.id.cmd_content_tips);
        Spanned tip = (Spanned) tips.getText();
        // The tips must hold exactly one clickable span. Clicking it must make the core receive
        // showActivateDialog within 3000 ms.
        ClickableSpan[] keyword = tip.getSpans(0, tip.length(), ClickableSpan.class);
        assertEquals(1, keyword.length);
        keyword[0].onClick(tips);
        run.core.awaitReceived("txz.activate.showActivateDialog", 3000);

        click(cmd.requireView().findViewById(R.id.cmd_tab_premium));
        View premium = panel(cmd, CmdPremiumFragment.class);
        Button interested = premium.findViewById(R.id.layout_fragment_cmd_content_unavailable_btn);
        assertEquals("I'm interested", interested.getText().toString());
        click(interested);
        // The wait passes once the server records interest for uid "u1" and value 3; the button is
        // then selected.
        Await.until("the feedback server keeps the interest", () -> Boolean.TRUE.equals(com.lorrarix.stubs.Servers.interestedOf("u1", 3)));
        assertTrue(interested.isSelected());

        // the screen comes back: the panel keeps its wording and stays without the list, though
        // there are commands, and the server tells the interest again
        screen.pause().resume();
        assertEquals("I'm interested", interested.getText().toString());
        assertEquals(View.VISIBLE, premium.findViewById(R.id.cmd_content_unavailable).getVisibility());
        assertEquals(View.GONE, premium.findViewById(R.id.layout_fragment_cmd_content_available).getVisibility());
        Await.until("the interest from the server", interested::isSelected);

        click(cmd.requireView().findViewById(R.id.cmd_language_tv));
        Intent started = shadowOf(run.app).getNextStartedActivity();
        // The language control starts an activity in another package, named here by its full class
        // name.
        assertEquals("com.lorrarix.smartadapter.ui.model.LanguageManagerActivity", started.getComponent().getClassName());
    }
}
