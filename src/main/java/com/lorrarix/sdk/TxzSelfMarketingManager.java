/*
 * Sends self-marketing requests (login, download dialog, change-language dialog) to the
 * com.lorrarix.txz package through TaskDispatcher, and answers that package's callbacks by passing
 * them to one IEvtListener. Incoming commands reach dispatchCommand only after setListener has
 * registered the processor under the "txz.selfMarketing." prefix. Before that, nothing in this
 * class receives them. Dialog callbacks are answered with a single byte: 1 when the listener
 * returned true, and 0 when it returned false, is absent or the payload failed to parse.
 */
package com.lorrarix.sdk;

import app.assets.TaskDispatcher;

import android.util.Log;

import com.lorrarix.sdk.service.TXZService;

import org.json.JSONException;
import org.json.JSONObject;

public class TxzSelfMarketingManager {

    /**
     * Method reference bound to this singleton, so the registration in setListener routes every
     * prefixed command into dispatchCommand.
     */
    private final TXZService.CommandProcessor commandProcessor = this::dispatchCommand;

    public static TxzSelfMarketingManager getInstance() {
        return sInstance;
    }

    private TxzSelfMarketingManager() {
    }

    public void login() {
        TaskDispatcher.getInstance().send("com.lorrarix.txz", "txz.selfMarketing.login", null);
    }

    /**
     * The three values are sent as a JSON object whose keys match those that dispatchCommand reads
     * back for onShowDownloadDialog.
     */
    public void showDownloadDialog(long downloadLang, boolean startDownload, long availableLangList) {
        try {
            JSONObject request = new JSONObject();
            request.put("downloadLang", downloadLang);
            request.put("startDownload", startDownload);
            request.put("availableLangList", availableLangList);
            TaskDispatcher.getInstance().send("com.lorrarix.txz", "txz.selfMarketing.showDownloadDialog", request.toString().getBytes());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void showChangeLangDialog() {
        TaskDispatcher.getInstance().send("com.lorrarix.txz", "txz.selfMarketing.showChangeLangDialog", null);
    }

    private IEvtListener listener = null;

    /**
     * A null listener still registers the processor, and the dialog callbacks are then answered
     * with 0.
     */
    public void setListener(IEvtListener listener) {
        this.listener = listener;
        TXZService.setCommandProcessor("txz.selfMarketing.", commandProcessor);
    }

    public interface IEvtListener {
        public boolean showDownloadDialog(long downloadLang, boolean startDownload, long availableLangList);

        public void notifyLoadingState();

        boolean showChangeLangDialog();

        boolean showOkDialog();
    }

    private static final TxzSelfMarketingManager sInstance = new TxzSelfMarketingManager();

    /**
     * Matches the bare command names, such as onShowDownloadDialog, and builds the reply that is
     * returned to the caller of the processor.
     */
    private byte[] dispatchCommand(String pkg, String command, byte[] data) {
        if ("onShowDownloadDialog".equals(command)) {
            boolean result = false;
            if (listener != null) {
                try {
                    // A missing key or malformed JSON throws JSONException, so result stays false
                    // and the reply is {0}.
                    JSONObject jsonObject = new JSONObject(new String(data));
                    long downloadLang = jsonObject.getLong("downloadLang");
                    boolean startDownload = jsonObject.getBoolean("startDownload");
                    long availableLangList = jsonObject.getLong("availableLangList");
                    result = listener.showDownloadDialog(downloadLang, startDownload, availableLangList);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return new byte[]{(byte) (result ? 1 : 0)};
        } else if ("onNotifyLoadingState".equals(command)) {
            // This callback has no result, so the branch falls through and replies null.
            if (listener != null) {
                listener.notifyLoadingState();
            }
        } else if ("onShowChangeLangDialog".equals(command)) {
            boolean result = false;
            if (listener != null) {
                result = listener.showChangeLangDialog();
            }
            return new byte[]{(byte) (result ? 1 : 0)};
        } else if ("onShowOkDialog".equals(command)) {
            boolean result = false;
            if (listener != null) {
                result = listener.showOkDialog();
            }
            return new byte[]{(byte) (result ? 1 : 0)};
        } else {
            // Unknown commands are only logged and answered with null.
            Log.e("TxzSelfMarketingManager", "unknown command: " + command);
        }
        return null;
    }

}
