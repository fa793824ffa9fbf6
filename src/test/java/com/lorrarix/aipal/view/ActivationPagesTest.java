/*
 * Drives the activation-related screens under Robolectric at 1024×600 mdpi. It checks where
 * PolicyActivity takes its text from, how ActivationActivity behaves with and without a synced
 * uid, and when the idle screensaver starts. Each test first constructs an AppRun, whose app and
 * core fields it then drives. Pushing a uid through core.sync is what lets the activation page
 * show its QR code. Contact with the licence server is observed through the Servers.licenceQueries
 * count and the latest toast.
 */
package com.lorrarix.aipal.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrarix.Await;
import com.lorrarix.aipal.AppRun;
import com.lorrarix.aipal.R;
import com.lorrarix.stubs.Servers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-mdpi")
public class ActivationPagesTest {

    /**
     * Returns the current text of the view with this id; the cast throws ClassCastException if
     * that view is not a TextView.
     */
    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void policyPageReadsTheStoredFileBeforeTheAsset() throws Exception {
        // The instance is discarded at once; only the side effects of constructing it are needed
        // before the activity is built.
        new AppRun();
        PolicyActivity agreement = Robolectric.buildActivity(PolicyActivity.class, new Intent()
                .putExtra(PolicyActivity.PARAM_TYPE, PolicyActivity.TYPE_AGREEMENT)).setup().get();
        // No stored file exists yet, so this title comes from the bundled asset.
        assertEquals("User Agreement", text(agreement, R.id.activity_privacy_title_tv));
        // A file at /sdcard/txz/policy.json takes priority over the asset. It holds a default
        // language plus per-language title and content lists for both documents.
        File stored = new File("/sdcard/txz/policy.json");
        stored.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(stored)) {
            w.write("{\"default_lang\":\"en-US\",\"user_agreement\":[{\"lang\":\"en-US\",\"title\":\"Terms 2\",\"content\":\"t\"}],"
                    + "\"privacy_policy\":[{\"lang\":\"en-US\",\"title\":\"Privacy 2\",\"content\":\"<b>p</b>\"}]}");
        }
        // The finally block deletes the file so later tests see only the asset again, even if an
        // assertion fails.
        try {
            PolicyActivity policy = Robolectric.buildActivity(PolicyActivity.class, new Intent()
                    .putExtra(PolicyActivity.PARAM_TYPE, PolicyActivity.TYPE_POLICY)).setup().get();
            assertEquals("Privacy 2", text(policy, R.id.activity_privacy_title_tv));
            // The content "<b>p</b>" is rendered as HTML, so the visible text starts with "p", not
            // with the tag.
            assertTrue(text(policy, R.id.activity_privacy_content_tv).startsWith("p"));
        } finally {
            stored.delete();
        }
    }

    @Test
    public void activationPageClosesWithoutUidAndOtherwiseShowsQrPollsAndErrs() throws Exception {
        AppRun run = new AppRun();
        // No uid has been synced yet, so the page finishes straight away and shows a toast.
        ActivationActivity none = Robolectric.buildActivity(ActivationActivity.class).setup().get();
        assertTrue(none.isFinishing());
        assertEquals("NEXAI not found", ShadowToast.getTextOfLatestToast());

        // Gives the core uid "u11" with an empty support list. Idling the main looper delivers it
        // before the next page is built.
        run.core.sync("u11", "[]", 1L);
        shadowOf(Looper.getMainLooper()).idle();
        ActivationActivity page = Robolectric.buildActivity(ActivationActivity.class).setup().get();
        ImageView qr = page.findViewById(R.id.activation_qr_code);
        assertEquals(View.VISIBLE, qr.getVisibility());
        assertNotNull(((BitmapDrawable) qr.getDrawable()).getBitmap());

        // The count is taken before the click, so the wait below passes only on a new licence
        // request.
        int queries = Servers.licenceQueries();
        // The 350 ms pause matches HelpCentreTest.click, so the click falls outside the 300 ms
        // window that drops repeated clicks.
        Thread.sleep(350);
        page.findViewById(R.id.activation_next_button).performClick();
        // The loading text appears as soon as the button is clicked, before any server answer.
        assertEquals(View.VISIBLE, page.findViewById(R.id.activation_loading_text).getVisibility());
        // the activation server refuses: back to the QR page with the error
        Await.until("the refusal", () -> Servers.licenceQueries() > queries && qr.getVisibility() == View.VISIBLE);
        assertEquals("Activation failed", ShadowToast.getTextOfLatestToast());

        // A second pause keeps the contact click from being dropped as too close to the previous
        // one.
        Thread.sleep(350);
        page.findViewById(R.id.activation_service_contact).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ServiceContactDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void screensaverStartsAfterTheIdleTimeout() throws Exception {
        AppRun run = new AppRun();
        run.app.enableAutoPlay(true);
        // Earlier recorded starts are cleared, so only an activity launched after auto play is
        // enabled can match.
        shadowOf(run.app).clearNextStartedActivities();
        Intent started = null;
        // Each round waits 500 ms of real time and advances the looper clock by 500 ms. It stops
        // at the first recorded start, or after 70 s of real time.
        long end = System.currentTimeMillis() + 70_000;
        while (started == null && System.currentTimeMillis() < end) {
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            started = shadowOf(run.app).getNextStartedActivity();
        }
        assertNotNull("the screensaver started", started);
        assertEquals(EditionActivity.class.getName(), started.getComponent().getClassName());
        // The screensaver is the edition page started with the "start_screen_protector" flag set
        // to true.
        assertTrue(started.getBooleanExtra("start_screen_protector", false));
    }
}
