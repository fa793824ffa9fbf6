/*
 * Throttles weather queries sent as broadcasts to another package and relays the results back as
 * broadcasts. requestWeather does nothing until setInitFlag has been called. It then asks a
 * QueryTask that tracks a ten-minute period measured from the latest request. When that period has
 * expired, the task clears its state and queries again. Within a period, it replays a cached
 * success, refuses once three requests were made, or queries again. handleWeatherResult takes the
 * reply intent and either caches and forwards the weather string or reports failure;
 * sendWeatherData builds every outgoing result and decodes backslash-u escapes in successful
 * payloads.
 */
package com.lorrarix.aipal.module.weather;

import android.content.Intent;

import com.lorrarix.aipal.App;
import com.lorrarix.aipal.utils.Constants;
import com.lorrarix.aipal.utils.LogUtil;
import com.lorrarix.aipal.utils.SPUtil;

import java.util.HashSet;
import java.util.Set;

public class WeatherManager {

    private static final String KEY_REQUEST_WEATHER = "REQUEST_WEATHER";
    /**
     * 600,000 ms, compared against elapsed time in QueryTask.isEnd and requestWeather2.
     */
    private static final int TIME_INTERVAL = 10 * 60 * 1000;// minimum interval between query periods
    private static final String GET_WEATHER_ACTION = "com.lorrarix.aipal.getWeather";
    private static final String SEND_WEATHER_ACTION = "com.txz.weather.result";

    private static final String TAG = "WeatherManager";

    private static final int TYPE_SUCCESS = 0;
    private static final int TYPE_FAILED = -1;
    private static final int TYPE_REFUSE = -2;

    private static final WeatherManager instance = new WeatherManager();

    /**
     * Only init and requestWeather2 touch this field; QueryTask writes the same preference key but
     * keeps its own timestamp in currentRequest.
     */
    private long lastRequestTime;

    private QueryTask queryTask = new QueryTask();

    /**
     * Until setInitFlag sets this, requestWeather returns without sending any broadcast, so a
     * caller gets no reply at all.
     */
    boolean isInit = false;

    private WeatherManager() {
    }

    public static WeatherManager getInstance() {
        return instance;
    }

    public void init() {
        // Defaults to 0, so on a fresh install the first requestWeather2 call sees a difference of
        // the whole current epoch time and passes the interval check.
        lastRequestTime = SPUtil.getLong(App.getInstance(), KEY_REQUEST_WEATHER, 0L);
    }

    public void setInitFlag() {
        isInit = true;
    }

    public void requestWeather() {

        if (!isInit) {
            LogUtil.i(TAG, "core\u672a\u521d\u59cb\u5316\u6210\u529f\uff0c\u4e0d\u67e5\u8be2\u5929\u6c14");
            return;
        }

        // The expiry check comes first so that a cached result or a full request set from a
        // previous period is never reused; it is also true on the very first call because
        // currentRequest starts null.
        if (queryTask.isEnd()) {
            LogUtil.i(TAG, "\u8ddd\u79bb\u4e0a\u6b21\u67e5\u8be2\u5df2\u8d85\u8fc7\u5341\u5206\u949f\uff0c\u6267\u884c\u67e5\u8be2");
            queryTask.reset();
            queryTask.doRequest();
        } else if (queryTask.getResult() != null) {
            LogUtil.i(TAG, "\u5341\u5206\u949f\u4e4b\u5185\u6210\u529f\u8fc7\uff0c\u76f4\u63a5\u8fd4\u56de\u4e4b\u524d\u6210\u529f\u7684\u7ed3\u679c");
            queryTask.sendWeatherResult();
        } else if (queryTask.isFull()) {
            LogUtil.i(TAG, "\u5df2\u6267\u884c3\u6b21\uff0c\u8981\u7b49\u5341\u5206\u949f\u540e\u624d\u80fd\u67e5\u8be2\u5929\u6c14");
            sendWeatherData(TYPE_REFUSE, null);
        } else {
            LogUtil.i(TAG, "\u6267\u884c\u67e5\u8be2\u5929\u6c14");
            queryTask.doRequest();
        }
    }

    @Deprecated
    public void requestWeather2() {
        LogUtil.i(TAG, "requestWeather");
        long currentTimeMillis = System.currentTimeMillis();
        // Math.abs makes a clock moved backwards still count as elapsed distance.
        long diff = Math.abs(currentTimeMillis - lastRequestTime);
        if (diff < TIME_INTERVAL) {
            LogUtil.i(TAG, "\u5341\u5206\u949f\u5185\u4e0d\u80fd\u91cd\u590d\u67e5\u8be2");
            sendWeatherData(TYPE_REFUSE, null);
            return;
        }

        // The timestamp advances only when a query is accepted, and is persisted so init can
        // restore the interval after a restart.
        lastRequestTime = currentTimeMillis;
        SPUtil.putLong(App.getInstance(), KEY_REQUEST_WEATHER, lastRequestTime);

        LogUtil.i(TAG, "id:" + lastRequestTime);

        // broadcast the weather query
        Intent intent = new Intent();
        intent.setAction(GET_WEATHER_ACTION);
        intent.setPackage(Constants.CORE_PACKAGE);
        // The timestamp id is only logged when the reply arrives in handleWeatherResult.
        intent.putExtra("id", "" + lastRequestTime);
        intent.putExtra("aipal", true);
        App.getInstance().sendBroadcast(intent);
    }

    public void handleWeatherResult(Intent intent) {
        LogUtil.i(TAG, "handleWeatherResult");
        LogUtil.i(TAG, "id:" + intent.getStringExtra("id"));
        // The presence of the extra alone decides success, whatever its value.
        if (intent.hasExtra("weather")) {
            String weather = intent.getStringExtra("weather");
            LogUtil.i(TAG, "weather:" + weather);
            queryTask.sendWeatherResult(weather);
        } else {
            LogUtil.i(TAG, "query: failed");
            queryTask.handleFailed();
        }
    }

    private void sendWeatherData(int type, String weather) {
        Intent intent = new Intent();
        intent.setAction(SEND_WEATHER_ACTION);
        // Any type outside the three constants sends the intent with no weather extra. Unlike the
        // query, this broadcast sets no target package.
        switch (type) {
            case TYPE_SUCCESS:
                intent.putExtra("weather", ascii2native(weather));
                break;
            case TYPE_REFUSE:
                intent.putExtra("weather", "Error! Please try again in ten minutes.");
                break;
            case TYPE_FAILED:
                intent.putExtra("weather", "Failed");
                break;
        }
        App.getInstance().sendBroadcast(intent);
    }

    /**
     * Decodes backslash-u escape sequences into characters; returns the input unchanged
     * if a sequence is not four hex digits.
     */
    private String ascii2native(String result) {
        String[] split = result.split("\\\\u");
        String ret = split[0];
        try {
            for (int i = 1; i < split.length; i++) {
                String curStr = split[i];
                int index = Integer.parseInt(curStr.substring(0, 4), 16);

                ret += (char) index;
                if (curStr.length() > 4) {
                    ret += curStr.substring(4, curStr.length());
                }
            }
        } catch (NumberFormatException | IndexOutOfBoundsException e) {
            return result;
        }
        return ret;
    }

    /**
     * Non-static so it can call the outer sendWeatherData.
     */
    class QueryTask {
        // time of the current request
        Long currentRequest;

        // requests made in the current period
        Set<Long> requestSet = new HashSet<>();

        // last successful result in the current period
        String result = null;

        public QueryTask() {
        }

        private void doRequest() {
            currentRequest = System.currentTimeMillis();
            // The set grows by one per doRequest and is emptied only by reset.
            requestSet.add(currentRequest);

            // Writes the same preference key that init reads.
            SPUtil.putLong(App.getInstance(), KEY_REQUEST_WEATHER, currentRequest);
            LogUtil.i(TAG, "currentRequest:" + currentRequest);

            // broadcast the weather query
            Intent intent = new Intent();
            intent.setAction(GET_WEATHER_ACTION);
            intent.setPackage(Constants.CORE_PACKAGE);
            intent.putExtra("id", "" + currentRequest);
            intent.putExtra("aipal", true);
            App.getInstance().sendBroadcast(intent);
        }

        private void sendWeatherResult(String result) {
            this.result = result;
            sendWeatherData(TYPE_SUCCESS, result);
        }

        private void sendWeatherResult() {
            sendWeatherData(TYPE_SUCCESS, result);
        }

        private void handleFailed() {
            // A failure after an earlier success in the same period resends that success instead
            // of reporting failure.
            if (null != result)
                sendWeatherData(TYPE_SUCCESS, result);
            else
                sendWeatherData(TYPE_FAILED, null);
        }

        private boolean isFull() {
            return requestSet.size() >= 3;
        }

        private boolean isEnd() {
            // A null currentRequest means no request has been made in this period.
            return currentRequest == null || Math.abs(System.currentTimeMillis() - currentRequest) > TIME_INTERVAL;
        }

        private void reset() {
            requestSet.clear();
            currentRequest = null;
            result = null;
        }

        private String getResult() {
            return result;
        }
    }
}
