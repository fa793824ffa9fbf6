/*
 * Routes weather broadcasts to WeatherManager: a request action triggers requestWeather, and a
 * returned-data action hands over the intent carrying the result. Every received action is logged;
 * any other action is ignored.
 */
package com.lorrarix.aipal.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorrarix.aipal.module.weather.WeatherManager;
import com.lorrarix.aipal.utils.Constants;
import com.lorrarix.aipal.utils.LogUtil;

/**
 * 天气指令接收器
 */

public class WeatherCmdReceiver extends BroadcastReceiver {
    private static final String TAG = "WeatherCmdReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtil.i(TAG, "onReceive:" + intent.getAction());
        if (Constants.ACTION_REQUEST_WEATHER.equals(intent.getAction())) {
            WeatherManager.getInstance().requestWeather();
        } else if (Constants.ACTION_RETURN_WEATHER_DATA.equals(intent.getAction())) {
            WeatherManager.getInstance().handleWeatherResult(intent);
        }
    }
}
