/*
 * Registers listeners on the SDK managers, then has VoiceCoreStandIn deliver core events by action
 * name, checking both what each listener hears and the bytes sent back to the core. Events are
 * routed by action prefix through ProcessorRegistry, so the test waits until all four prefixes are
 * registered before sending any. The heard list records calls in order and is cleared between the
 * two batches.
 */
package com.lorrarix.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import app.assets.ProcessorRegistry;

import com.lorrarix.Await;
import com.lorrarix.sdk.bean.InitParam;
import com.lorrarix.stubs.VoiceCoreStandIn;
import com.lorrarix.util.AsrUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CoreEventsTest {

    @Test
    public void coreCallsReachTheirListeners() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        VoiceCoreStandIn core = VoiceCoreStandIn.install(app);
        TxzWakeUpAidlManager wakeup = TxzWakeUpAidlManager.getInstance();
        // Initialised with no wakeup listener; only the event listener set below is checked.
        wakeup.initialize(app, new InitParam(), null);
        List<String> heard = new ArrayList<>();
        wakeup.setEventListener((event, data) -> heard.add(event + "=" + data));
        TxzSelfMarketingManager.getInstance().setListener(new TxzSelfMarketingManager.IEvtListener() {
            public boolean showDownloadDialog(long lang, boolean start, long available) {
                heard.add("download " + lang);
                return false;
            }

            public void notifyLoadingState() {
            }

            public boolean showChangeLangDialog() {
                return false;
            }

            public boolean showOkDialog() {
                return true;
            }
        });
        TxzStatusManager.getInstance().addStatusListener((StatusListenerAdapter) () -> heard.add("beginTts"));
        // Replaces the ASR manager's command listener field directly.
        TxzAsrManager.getInstance().commandListener = (type, data, cmd) -> heard.add("command " + type + "/" + data + "/" + cmd);
        // Replaces the primary FM tool, so the core's fm events land in this stub.
        TxzAsrManager.getInstance().getFmTool().fmPrimary = new TxzAsrManager.RadioTool() {
            public String getSuccessRes() {
                return "tuned";
            }

            public void process(String freq) {
                heard.add("fm " + freq);
            }
        };
        AsrUtil.useWakeupAsAsr(new AsrUtil.IWakeupAsrCallback() {
            public boolean onAsrResult(String text) {
                return "next".equals(text);
            }

            public Set<String> getWks() {
                return Collections.singleton("next");
            }

            public String getTaskId() {
                return "t9";
            }

            public boolean needAsrState() {
                return false;
            }
        });
        // Processors register asynchronously, so events sent before this could go unhandled.
        Await.until("processors registered", () -> ProcessorRegistry.processors.keySet().containsAll(
                java.util.Arrays.asList("txz.event.", "txz.selfMarketing.", "txz.status.", "txz.asr.")));

        core.event("txz.event.config", "{\"currentWakeupEngine\":2,\"availableWakeupEngine\":3}".getBytes());
        core.event("txz.event.wakeup.allCmd", "[\"a\"]".getBytes());
        core.event("txz.event.activate.success", "{}".getBytes());
        // One config event produces two listener calls: 204 with the current engine (2) and 203
        // with the available ones (3). allCmd reaches the listener as 208 and activate.success as
        // 215, each with its raw payload.
        assertEquals(java.util.Arrays.asList("204=2", "203=3", "208=[\"a\"]", "215={}"), heard);
        heard.clear();

        // A listener's boolean answer goes back to the core as one byte: true gives {1}, and false
        // from showDownloadDialog gives {0} after it logs "download 4".
        assertArrayEquals(new byte[]{1}, core.event("txz.selfMarketing.onShowOkDialog", null));
        assertArrayEquals(new byte[]{0}, core.event("txz.selfMarketing.onShowDownloadDialog",
                "{\"downloadLang\":4,\"startDownload\":true,\"availableLangList\":5}".getBytes()));
        core.event("txz.status.beginTts", null);
        // The empty type reaches the command listener as null, as "command null/d/c" below shows.
        core.event("txz.event.onCommand", "{\"data\":\"d\",\"cmd\":\"c\",\"type\":\"\"}".getBytes());
        // The stub's getSuccessRes text is returned to the core as bytes.
        assertEquals("tuned", new String(core.event("txz.event.fm.getSuccessRes", null)));
        core.event("txz.event.fm.toFmFreq", "97.5".getBytes());
        // The wakeup-as-ASR callback decides the reply: "stop" gives {0} and "next" gives {1},
        // matching onAsrResult.
        assertArrayEquals(new byte[]{0}, core.event("txz.asr.wakeupAsAsrResult", "{\"taskId\":\"t9\",\"text\":\"stop\"}".getBytes()));
        assertArrayEquals(new byte[]{1}, core.event("txz.asr.wakeupAsAsrResult", "{\"taskId\":\"t9\",\"text\":\"next\"}".getBytes()));
        // An event with no handler returns null to the core.
        assertNull(core.event("txz.event.unknown", null));
        // The ASR results and the fm success query add nothing here; only listener calls are
        // logged.
        assertEquals(java.util.Arrays.asList("download 4", "beginTts", "command null/d/c", "fm 97.5"), heard);

        // A one-element array so the lambda can change the flag.
        boolean[] spoken = {false};
        TxzTtsManager.getInstance().speakText("hi", true, true, false, () -> spoken[0] = true);
        Await.until("speak end runs the runnable", () -> spoken[0]);
    }

    /** A status listener that only hears the start of speech. */
    interface StatusListenerAdapter extends TxzStatusManager.StatusListener {
        /**
         * Empty defaults leave beginTts as the only abstract method, which lets the listener be
         * written as a lambda.
         */
        default void onBeepEnd() { }
        default void onBeginAsr() { }
        default void onBeginCall() { }
        default void onEndAsr() { }
        default void onEndCall() { }
        default void onEndTts() { }
    }
}
