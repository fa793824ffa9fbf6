/*
 * Covers the edition page: the status badge on each of three cards, the card dialog, the notice
 * shown once, and the back button to home. It also covers the QR dialog, which polls the licence
 * server and answers the core's dialog events. open() sends the core a config event and runs both
 * sync paths before building EditionActivity, so each test starts with a synced uid and support
 * list. Badge text is read from views, and dialogs through ShadowDialog.
 */
package com.lorrarix.aipal.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrarix.Await;
import com.lorrarix.aipal.AppRun;
import com.lorrarix.aipal.R;
import com.lorrarix.aipal.widget.QrCodeDialog;
import com.lorrarix.aipal.widget.SpecialTipDialog;
import com.lorrarix.stubs.Servers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-mdpi")
public class EditionsTest {
    /**
     * Two support entries, abilities 1 and 5, both version 1.0.0. With these, the first two cards
     * read "To be activated" and the third reads "Under development".
     */
    static final String SUPPORT = "[{\"id\":\"0\",\"ability\":1,\"version\":\"1.0.0\"},{\"id\":\"0\",\"ability\":5,\"version\":\"1.0.0\"}]";

    /**
     * The badge is the child at index 1 of the card's title layout; the cast fails if that child
     * is not a TextView.
     */
    static TextView badge(EditionActivity activity, int card) {
        ViewGroup title = activity.findViewById(card).findViewById(R.id.edition_item_title_layout);
        return (TextView) title.getChildAt(1);
    }

    static EditionActivity open(AppRun run, String support) {
        // The current and available wake-up engine are both set to 1 before any edition data
        // arrives.
        run.core.event("txz.event.config", "{\"currentWakeupEngine\":1,\"availableWakeupEngine\":1}".getBytes());
        // ActivateManager outlives a test: a version change (paid, from test code) makes it recompute the cards
        run.sync(1, "u9", support);
        // The core's sync then pushes the same uid and support with 1L. Idling the main looper
        // delivers both before the activity is built.
        run.core.sync("u9", support, 1L);
        shadowOf(Looper.getMainLooper()).idle();
        return Robolectric.buildActivity(EditionActivity.class).setup().get();
    }

    @Test
    public void cardsShowTheirStatusOpenTheirCommandsTheNoticeOnceAndGoHome() throws Exception {
        AppRun run = new AppRun();
        EditionActivity editions = open(run, SUPPORT);
        // The looper is idled again so the notice dialog posted during setup is showing before it
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof SpecialTipDialog);
        assertEquals("To be activated", badge(editions, R.id.edition_edition1).getText().toString());
        assertEquals("To be activated", badge(editions, R.id.edition_edition2).getText().toString());
        assertEquals("Under development", badge(editions, R.id.edition_edition3).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();

        editions.findViewById(R.id.edition_edition2).performClick();
        Dialog card = ShadowDialog.getLatestDialog();
        assertTrue(card instanceof FloatCardDialog);
        assertTrue(card.isShowing());
        card.dismiss();

        // A second EditionActivity opens no new dialog, so the latest dialog is still the
        // dismissed card: the notice is not shown again.
        EditionActivity again = Robolectric.buildActivity(EditionActivity.class).setup().get();
        assertSame(card, ShadowDialog.getLatestDialog());
        // Waits past the 300 ms click window so the back click is not dropped.
        Thread.sleep(350);
        again.findViewById(R.id.edition_back).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(run.app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void badgeOpensTheQrThatPollsTheLicenceAndFollowsTheCore() throws Exception {
        AppRun run = new AppRun();
        // Only ability 5 is supported in this test.
        EditionActivity editions = open(run, "[{\"id\":\"0\",\"ability\":5,\"version\":\"1.0.0\"}]");
        ShadowDialog.getLatestDialog().dismiss();
        // The count is taken before the badge click, so the wait needs a fresh query.
        int queries = Servers.licenceQueries();
        badge(editions, R.id.edition_edition2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        QrCodeDialog qr = (QrCodeDialog) ShadowDialog.getLatestDialog();
        assertTrue(qr.isShowing());
        ImageView code = qr.findViewById(R.id.edition_qrcode_img);
        assertNotNull(((BitmapDrawable) code.getDrawable()).getBitmap());
        assertEquals(View.VISIBLE, code.getVisibility());

        // the licence server is polled, and refuses
        Await.until("a licence query", () -> Servers.licenceQueries() > queries, 12000);
        // the open dialog answers the core's dialogs; with no card activating it stays on the QR
        assertArrayEquals(new byte[]{1}, run.core.event("txz.selfMarketing.onShowChangeLangDialog", null));
        // Idling runs anything the event posted. The QR stays visible and the badge is unchanged,
        // since no card is activating.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, code.getVisibility());
        assertEquals("To be activated", badge(editions, R.id.edition_edition2).getText().toString());
        qr.dismiss();
        // Once the dialog is dismissed, the same kind of core event is answered with 0 instead of
        // 1.
        assertArrayEquals(new byte[]{0}, run.core.event("txz.selfMarketing.onShowOkDialog", null));
    }
}
