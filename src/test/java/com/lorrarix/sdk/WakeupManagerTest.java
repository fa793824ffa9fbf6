/*
 * Checks the wakeup manager's connect, init and settings replay against VoiceCoreStandIn.
 * Initialising sends an init carrying the app's package name and reports success to onInit.
 * Settings made afterwards are sent at once and kept. After core.restart() the manager initialises
 * again and resends every stored setting, which the test detects by counting how often each action
 * was received.
 */
package com.lorrarix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.ArrayList;
import java.util.Arrays;

import com.lorrarix.Await;
import com.lorrarix.sdk.bean.InitParam;
import com.lorrarix.stubs.VoiceCoreStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WakeupManagerTest {

    @Test
    public void initializeConnectsInitsAndReplaysSettingsAfterCoreRestart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TxzWakeUpAidlManager manager = TxzWakeUpAidlManager.getInstance();
        // the manager outlives a test: an earlier initialisation is ended first
        manager.exit();
        VoiceCoreStandIn core = VoiceCoreStandIn.install(app);
        boolean[] inited = {false};
        manager.initialize(app, new InitParam(), new BaseWakeupManager.OnWakeupListener() {
            @Override
            public void onInit(boolean isSuccess) {
                inited[0] = isSuccess;
            }

            @Override
            public void onWakeUp(String keyword, String doWhat) {
            }
        });
        Await.until("onInit(true)", () -> inited[0]);
        // The init payload names the calling app's package.
        assertTrue(new String(core.awaitReceived("txz.sdk.init.oversea", 1000)).contains(app.getPackageName()));
        assertTrue(manager.isInitedSuccess());

        manager.setWakeupThreshold(-27);
        // The threshold is sent as decimal text, "-27".
        assertEquals("-27", new String(core.awaitReceived("txz.wakeup.setThreshold", 2000)));

        manager.addConfigPathList(new ArrayList<>(Arrays.asList("/oem/car/")));
        TxzUiConfigManager ui = TxzUiConfigManager.getInstance();
        // Each setting is made once with a null page type and once for the POI list, so two of
        // each are sent before the restart.
        ui.setPagingBenchmarkCount(null, 4);
        ui.setPagingBenchmarkCount(TxzUiConfigManager.PageType.PAGE_TYPE_POI_LIST, 6);
        ui.setSelectDelay(null, 100);
        ui.setSelectDelay(TxzUiConfigManager.PageType.PAGE_TYPE_POI_LIST, 200);
        // Waits for the config path to arrive, so all settings are sent before the counts are
        // taken.
        core.awaitReceived("txz.sdk.addConfigPathList", 2000);

        // The init count before the restart; a higher count afterwards shows the manager
        // initialised again.
        int inits = core.count("txz.sdk.init.oversea");
        core.restart();
        // A second threshold message shows the replay has happened.
        Await.until("settings replayed", () -> core.count("txz.wakeup.setThreshold") >= 2);
        assertTrue(core.count("txz.sdk.init.oversea") > inits);
        // each replay sends them all again
        assertTrue(core.count("txz.sdk.addConfigPathList") >= 2);
        // At least 4: two page counts sent before the restart and two again in the replay; the
        // same holds for the select delays.
        assertTrue(core.count(TxzUiConfigManager.SET_PAGE_COUNT) >= 4);
        assertTrue(core.count(TxzUiConfigManager.SET_PAGE_DELAY) >= 4);
    }
}
