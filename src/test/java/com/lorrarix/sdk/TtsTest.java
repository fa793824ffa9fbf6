/*
 * Checks speech end and cancel through the core, then the speaker lists read from a pipeline file.
 * speakText with a runnable runs it when the core reports that speech has ended. cancelSpeak sends
 * the id returned by speakText. A temporary .jet file under /sdcard/txz supplies the language,
 * voice and data package read by getSpeakNames and getTxzTtsList.
 */
package com.lorrarix.sdk;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.lorrarix.Await;
import com.lorrarix.stubs.VoiceCoreStandIn;
import com.lorrarix.util.AppLogicUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileWriter;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TtsTest {

    @Test
    public void speakEndsThroughTheCoreAndSpeakersComeFromPipelineFiles() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppLogicUtil.init(app);
        VoiceCoreStandIn core = VoiceCoreStandIn.install(app);
        TxzTtsManager tts = TxzTtsManager.getInstance();

        boolean[] ended = {false};
        tts.speakText("turn left", () -> ended[0] = true);
        Await.until("speak end", () -> ended[0]);
        // speakText returns an id, and cancelSpeak sends that id to the core as decimal text.
        int cancelled = tts.speakText("never mind");
        tts.cancelSpeak(cancelled);
        assertEquals(String.valueOf(cancelled), new String(core.awaitReceived("txz.ttsUtil.cancel", 2000)));

        // The pipeline describes one en-GB voice, Ava. The expected xmf name en_ava.xmf is the
        // datapackagename en/ava with the slash replaced by an underscore.
        File jet = new File("/sdcard/txz/ve_pipeline_test_ava.jet");
        jet.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(jet)) {
            w.write("<pipeline><langietf>en-GB</langietf><datapackagename>en/ava</datapackagename>"
                    + "<voice>Ava</voice><gender>female</gender><end/></pipeline>");
        }
        try {
            assertEquals(Collections.singletonList("Ava"), tts.getSpeakNames(app, "en-GB"));
            assertEquals("en_ava.xmf", tts.getTxzTtsList(app, "en-GB").get(0).getXmfFileName());
        } finally {
            // Deleted even if an assertion fails, so other tests do not pick up the extra speaker.
            jet.delete();
        }
    }
}
