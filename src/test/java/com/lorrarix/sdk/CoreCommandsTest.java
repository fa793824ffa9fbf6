/*
 * Calls one command on each of several SDK managers and on AsrUtil, then reads from
 * VoiceCoreStandIn the bytes sent under each action name. This checks how each payload is encoded:
 * a JSON array of keywords, a quoted string, bare booleans, an empty payload, and JSON objects
 * built from the arguments. Each read waits up to 3 s, so a command that is never sent fails with
 * a timeout rather than with wrong text.
 */
package com.lorrarix.sdk;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.lorrarix.sdk.bean.UpdateResourceParam;
import com.lorrarix.stubs.VoiceCoreStandIn;
import com.lorrarix.util.AppLogicUtil;
import com.lorrarix.util.AsrUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CoreCommandsTest {

    @Test
    public void eachManagerReachesTheCoreWithItsActionAndPayload() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppLogicUtil.init(app);
        VoiceCoreStandIn core = VoiceCoreStandIn.install(app);
        TxzWakeUpAidlManager wakeup = TxzWakeUpAidlManager.getInstance();

        wakeup.updateWakeupKeywords(new String[]{"hello car"});
        wakeup.changeLanguage("ru-RU");
        wakeup.enableHelpFloatWindow(true);
        wakeup.showActivateDialogDirectly();
        TXZDialogManager.INSTANCE.enableActivateView(false);
        TXZResourceManager.INSTANCE.replaceStringResource(new UpdateResourceParam("en-US", new JSONObject("{\"k\":\"v\"}")));
        TxzUiConfigManager.getInstance().setPagingBenchmarkCount(TxzUiConfigManager.PageType.PAGE_TYPE_POI_LIST, 4);
        TxzSelfMarketingManager.getInstance().showDownloadDialog(2, true, 3);
        TxzStatusManager.getInstance().notifyAudioFocusChange(-1);
        AsrUtil.useWakeupAsAsr(new AsrUtil.AsrConfirmCallback(new String[]{"yes"}, new String[]{"no"}) {
            @Override
            public void onSure() {
            }

            @Override
            public void onCancel() {
            }

            @Override
            public String getTaskId() {
                return "task-1";
            }

            @Override
            public boolean needAsrState() {
                return false;
            }
        });

        assertEquals("[\"hello car\"]", text(core, "txz.wakeup.updateKws"));
        assertEquals("\"ru-RU\"", text(core, "txz.sdk.changeLanguage"));
        assertEquals("true", text(core, "txz.sdk.enableHelpFloatView"));
        // This command carries no data, so an empty string is received.
        assertEquals("", text(core, "txz.activate.showActivateDialogDirectly"));
        // The boolean passed in is sent unchanged as the payload.
        assertEquals("false", text(core, "txz.dialog.disable.version.ActivateFloatView"));
        assertEquals("{\"language\":\"en-US\",\"resource\":{\"k\":\"v\"}}", text(core, "txz.resource.updateResource"));
        assertEquals("{\"page\":\"PAGE_TYPE_POI_LIST\",\"count\":4}", text(core, "txz.win.ui.event.setDisplayCount2"));
        assertEquals("{\"downloadLang\":2,\"startDownload\":true,\"availableLangList\":3}", text(core, "txz.selfMarketing.showDownloadDialog"));
        assertEquals("{\"focusChange\":-1}", text(core, "txz.music.notifyAudioFocusChange"));
        // Parsed as JSON so only the taskId and keywords fields are checked; the keywords come out
        // as ["no","yes"], not in the order the constructor received them.
        JSONObject asr = new JSONObject(text(core, "comm.asr.useWakeupAsAsr"));
        assertEquals("task-1", asr.getString("taskId"));
        assertEquals("[\"no\",\"yes\"]", asr.getJSONArray("keywords").toString());
    }

    private static String text(VoiceCoreStandIn core, String action) throws InterruptedException {
        // The received bytes are decoded with the platform default charset.
        return new String(core.awaitReceived(action, 3000));
    }
}
