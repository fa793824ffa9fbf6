/*
 * Robolectric tests that start the real app with AppRun and send it the broadcasts and core events
 * it handles. They then check the state left in preferences, managers and utility classes, or the
 * intents and broadcasts the app sent. Each test builds its own AppRun, and broadcasts are
 * followed by a main-looper run so their receivers finish before the assertions.
 */
package com.lorrarix.aipal.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.lorrarix.Await;
import com.lorrarix.aipal.App;
import com.lorrarix.aipal.AppRun;
import com.lorrarix.aipal.module.activate.ActivateManager;
import com.lorrarix.aipal.module.cmd.CmdManager;
import com.lorrarix.aipal.utils.CommandUtils;
import com.lorrarix.aipal.utils.LanguageUtils;
import com.lorrarix.aipal.utils.SPUtil;
import com.lorrarix.aipal.view.EditionActivity;
import com.lorrarix.appupdatecenter.service.AppUpdateService;
import com.lorrarix.sdk.service.TXZService;
import com.lorrarix.util.SharedPreferenceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-mdpi")
public class CoreMessagesTest {

    /**
     * Runs every task queued on the main looper, where Robolectric delivers the broadcasts these
     * tests send.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void syncUpdatesTheEditionLanguagesCommandsAndPreferences() throws Exception {
        AppRun run = new AppRun();
        // The key is set to true first, so the last assertion proves the sync wrote false rather
        // than that the key was never set.
        SPUtil.putBoolean(run.app, "AutoPlay", true);
        // a paid sync comes from test code only
        run.app.sendBroadcast(new Intent("com.lorrarix.aipal.sync").putExtra("version", 2).putExtra("uid", "u3")
                .putExtra("languageSupport", "[{\"id\":\"1\",\"ability\":5,\"version\":\"3.2.1\"},{\"id\":\"1\",\"ability\":7,\"version\":\"3.2.10\"}]")
                .putExtra("wakeup", "{\"play music\":\"RS_WAKEUP_CMD_MUSIC_PLAY\"}").putExtra("language", 2L));
        idle();
        assertEquals(2, ActivateManager.getInstance().getVersion());
        assertEquals(2, SPUtil.getInt(run.app, "version", 0));
        assertEquals("u3", SPUtil.getString(run.app, "uid", ""));
        // Language 2L is 1 << 1, and bit 1 of LanguageUtil's table is ru-RU, the language the
        // support checks below read.
        assertEquals(5, SharedPreferenceUtil.getInt(run.app, "currentLanguageAbility", 0));
        assertEquals(2L, SharedPreferenceUtil.getLong(run.app, "currentLanguage", 0));
        assertTrue(LanguageUtils.getAbility("ru-RU").contains(5));
        // the installed core is 3.2.9: newer than 3.2.1, older than 3.2.10
        assertTrue(LanguageUtils.isSupport("ru-RU", 5));
        assertFalse(LanguageUtils.isSupport("ru-RU", 7));
        assertEquals("RS_WAKEUP_CMD_MUSIC_PLAY", CommandUtils.mWakeupCmd.get("play music"));
        assertFalse(SPUtil.getBoolean(run.app, "AutoPlay", true));
    }

    @Test
    public void showQrcodeOpensTheEditionsWithTheEditionToOffer() throws Exception {
        AppRun run = new AppRun();
        // Two entries for id 0, with abilities 1 and 5; the QR-code intent below is expected to
        // offer 5.
        run.core.sync("u4", "[{\"id\":\"0\",\"ability\":1,\"version\":\"1.0.0\"},{\"id\":\"0\",\"ability\":5,\"version\":\"1.0.0\"}]", 1L);
        idle();
        run.app.sendBroadcast(new Intent("com.lorrarix.aipal.show.qrcode"));
        idle();
        Intent started = shadowOf(run.app).getNextStartedActivity();
        assertEquals(EditionActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(5, started.getIntExtra("showqrcode", 0));
        // An activity started from a non-activity context needs FLAG_ACTIVITY_NEW_TASK, so the
        // flag must be set.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void startTxzServiceRunsTheServiceInTheForeground() throws Exception {
        AppRun run = new AppRun();
        run.app.sendBroadcast(new Intent("com.lorrarix.aipal.startTXZService"));
        idle();
        // Started services are queued in order, and the loop skips the others until it finds the
        // one with the TXZService action. If none matches, service ends as null and the next line
        // throws NullPointerException.
        Intent service = shadowOf(run.app).getNextStartedService();
        while (service != null && !"com.lorrarix.aipal.service.TXZService".equals(service.getAction())) {
            service = shadowOf(run.app).getNextStartedService();
        }
        // An implicit service intent must name a package, here the app's own.
        assertEquals(run.app.getPackageName(), service.getPackage());
        TXZService started = Robolectric.buildService(TXZService.class, service).create().get();
        // Creating the service lets the test read the notification it gave startForeground, which
        // must carry a small icon.
        assertNotNull(shadowOf(started).getLastForegroundNotification().getSmallIcon());
    }

    @Test
    public void coreEventsReachTheirModulesAndTheSelfMarketingAnswers() throws Exception {
        AppRun run = new AppRun();
        List<String> times = new ArrayList<>();
        // Collects each time string the app reports; one is expected after the activate event.
        run.app.setOnToppalTimeCallback(times::add);
        // No looper run follows these events, so the assertions rely on each event being handled
        // before core.event returns.
        run.core.event("txz.event.config", "{\"currentWakeupEngine\":8192,\"availableWakeupEngine\":8195}".getBytes());
        run.core.event("txz.event.guide.offline", "{\"call mom\":\"RS_ASR_CMD_PHONE\"}".getBytes());
        run.core.event("txz.event.languageAbility", "{\"languageAbility\":3}".getBytes());
        run.core.event("txz.event.activate.success", "{\"data\":{\"s_time\":\"1700000000\",\"e_time\":\"1731536000\"}}".getBytes());
        run.core.event("txz.event.wakeup.mainWk", "[\"Hello Car\"]".getBytes());
        run.core.event("txz.event.engineInfo", "oversea-2".getBytes());
        // 8192 is 1 << 13, and bit 13 of LanguageUtil's table is en-GB, the name expected under
        // KEY_CURRENT_LANGUAGE.
        assertEquals(8192L, LanguageUtils.getActivateLang());
        assertEquals("en-GB", SPUtil.getString(run.app, "KEY_CURRENT_LANGUAGE", ""));
        assertEquals(8192L, SharedPreferenceUtil.getLong(run.app, "currentLanguage", 0));
        assertEquals(7, SharedPreferenceUtil.getInt(run.app, "currentLanguageAbility", 0));
        assertEquals("oversea-2", SharedPreferenceUtil.getString(run.app, "engineType", ""));
        assertEquals("Hello Car", LanguageUtils.getMainWakeupWord()[0]);
        assertTrue(CommandUtils.mOfflineCmd.containsKey("call mom"));
        assertEquals(1, times.size());
        // Only a dash in the reported time is checked, not its format.
        assertTrue(times.get(0).contains("-"));
        // no QR dialog is open: the core's self-marketing dialogs are declined
        assertArrayEquals(new byte[]{0}, run.core.event("txz.selfMarketing.onShowOkDialog", null));
    }

    @Test
    public void weatherRelayAsksTheCoreDecodesLimitsAndResends() throws Exception {
        AppRun run = new AppRun();
        run.core.sync("u5", "[]", 1L);
        idle();
        run.core.weather = null;
        // The request counts are compared with this baseline, not with zero.
        int asked = run.core.weatherRequests;
        // Four requests, each handled by the looper run before the next one is sent.
        for (int i = 0; i < 4; i++) {
            run.app.sendBroadcast(new Intent("com.lorrarix.weather.get"));
            idle();
        }
        // a period holds at most three requests to the core; the fourth is refused
        assertEquals(asked + 3, run.core.weatherRequests);
        // The refused request is answered with this error text in a com.txz.weather.result
        // broadcast.
        assertEquals("Error! Please try again in ten minutes.", lastResult(run.app));

        // The Java literal sends a backslash, a u and 0053; 0x53 is S, so the decoded weather
        // reads Oslo Sunny.
        run.app.sendBroadcast(new Intent("com.lorrarix.txz.weatherData").putExtra("id", "1").putExtra("weather", "Oslo \\u0053unny"));
        idle();
        assertEquals("Oslo Sunny", lastResult(run.app));
        // a cut-off escape is passed on as it came
        run.app.sendBroadcast(new Intent("com.lorrarix.txz.weatherData").putExtra("id", "1").putExtra("weather", "Oslo \\u00"));
        idle();
        assertEquals("Oslo \\u00", lastResult(run.app));
        run.app.sendBroadcast(new Intent("com.lorrarix.txz.weatherData").putExtra("id", "1").putExtra("weather", "Oslo \\u0053unny"));
        idle();
        // This request leaves the core's count at asked + 3 and still gets the last decoded
        // weather, Oslo Sunny, as its answer.
        run.app.sendBroadcast(new Intent("com.lorrarix.weather.get"));
        idle();
        assertEquals(asked + 3, run.core.weatherRequests);
        assertEquals("Oslo Sunny", lastResult(run.app));
    }

    /**
     * Scans the sent broadcasts newest first, so the answer to the latest request is returned;
     * returns null if no result was sent.
     */
    private static String lastResult(App app) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if ("com.txz.weather.result".equals(sent.get(i).getAction())) {
                return sent.get(i).getStringExtra("weather");
            }
        }
        return null;
    }

    @Test
    public void bootStartsTheUpdateService() throws Exception {
        AppRun run = new AppRun();
        run.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        List<String> services = new ArrayList<>();
        Intent started;
        // Drains every queued service start; a start without a component is recorded as null.
        while ((started = shadowOf(run.app).getNextStartedService()) != null) {
            services.add(String.valueOf(started.getComponent()));
        }
        // The class name is searched for in the joined text, and the list itself serves as the
        // failure message.
        assertTrue(services.toString(), services.toString().contains(AppUpdateService.class.getName()));
    }
}
