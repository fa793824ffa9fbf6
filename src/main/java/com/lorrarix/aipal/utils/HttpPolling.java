/*
 * Polls a license server every three seconds until it reports activation, then hands the returned
 * data to a caller and stops. start schedules a Timer task that reads the stored uid and sends a
 * GET through xUtils. ActivationQueryCallback parses each reply and, on result 1201, calls
 * ActiveCallback.onAuth and then cancel. The static fields timer, callback and isRunning are
 * shared by start, cancel and the reply handler, so only one poll runs at a time.
 */
package com.lorrarix.aipal.utils;

import com.lorrarix.aipal.App;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class HttpPolling {

    private static final String TAG = "HttpPolling";

    private static Timer timer = new Timer();

    private static ActiveCallback callback;

    private static boolean isRunning = false;

    public static void start(ActiveCallback cb) {
        if (!isRunning) {
            // A new Timer is needed each time because a cancelled Timer rejects further schedule
            // calls with IllegalStateException. The first query runs after 6000 ms, then one every
            // 3000 ms. A second start while running is ignored and keeps the first callback.
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    httpQueryActivation();
                }
            }, 6000, 3000);
            isRunning = true;
            callback = cb;
        }
    }

    public static void cancel() {
        if (isRunning) {
            // Timer.cancel stops future runs, but a request already sent can still reply;
            // onSuccess checks isRunning to drop that reply.
            timer.cancel();
            isRunning = false;
        }
    }

    private static void httpQueryActivation() {
        // The uid is read on every poll, so the default "" is sent until one is saved.
        String uid = SPUtil.getSharedPreferences(App.getInstance()).getString(Constants.KEY_UID, "");
        RequestParams params = new RequestParams();
        params.setUri(Constants.URL);
        params.addParameter(Constants.PARAM_UID, uid);
        LogUtil.d(TAG, "httpQueryActivation: " + uid);
        x.http().get(params, new ActivationQueryCallback());
    }

    static class ActivationQueryCallback implements Callback.CommonCallback<String> {

        @Override
        public void onSuccess(String result) {
            LogUtil.d(TAG, "ActivationQueryCallback: " + result);
            if (result == null || result.isEmpty()) {
                return;
            }
            try {
                JSONObject activationResult = new JSONObject(result);
                // getInt throws when errno or result is missing or not numeric; the catch then
                // skips this reply and polling continues.
                int errno = activationResult.getInt("errno");
                if (errno == 0) {
                    int code = activationResult.getInt("result");
                    if (code == 1200) {
                    } else if (code == 1201) {
                        // Drops a 1201 reply that arrives after cancel, so onAuth fires once even
                        // when several requests overlap. With no callback set, cancel is not
                        // reached and polling keeps going.
                        if (!isRunning) {
                            return;
                        }
                        JSONObject json = activationResult.getJSONObject("data");
                        if (callback != null) {
                            callback.onAuth(json);
                            cancel();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onError(Throwable ex, boolean isOnCallback) {
        }

        @Override
        public void onCancelled(CancelledException cex) {

        }

        @Override
        public void onFinished() {

        }
    }

    public interface ActiveCallback {

        void onSuccess();

        void onLoading();

        void onAuth(JSONObject data);
    }

}
