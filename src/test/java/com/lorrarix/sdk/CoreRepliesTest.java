/*
 * Checks three requests that depend on the core's replies. getModelInfo returns its answer through
 * listener event 213, checkVersion reads true from the core's reply, and the speaker name comes
 * from the core as well. Waiting on the event first shows that replies are flowing before the
 * synchronous calls run.
 */
package com.lorrarix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.lorrarix.Await;
import com.lorrarix.stubs.VoiceCoreStandIn;
import com.lorrarix.util.AppLogicUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CoreRepliesTest {

    @Test
    public void versionCheckModelInfoAndSpeakerNameComeFromTheCoresReplies() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppLogicUtil.init(app);
        VoiceCoreStandIn core = VoiceCoreStandIn.install(app);
        TxzWakeUpAidlManager wakeup = TxzWakeUpAidlManager.getInstance();
        List<String> events = new ArrayList<>();
        wakeup.setEventListener((event, data) -> events.add(event + "=" + data));

        wakeup.getModelInfo();
        // The model info comes back asynchronously as event 213 with all three models set to 1.
        Await.until("event 213", () -> events.contains("213={\"wakeupModel\":1,\"asrModel\":1,\"ttsModel\":1}"));

        assertTrue(TxzConfigManager.INSTANCE.checkVersion());
        assertEquals("Emma", TxzTtsManager.getInstance().getTxzSpeakName());
        // checkVersion had already sent "1" by this point, so a 100 ms wait is enough.
        assertEquals("1", new String(core.awaitReceived("txz.config.checkVersion", 100)));
    }
}
