package com.lorrarix.appupdatecenter.utils;

import android.content.Context;

import com.lorrarix.util.SharedPreferenceUtil;

public class Utils {

    /**
     * The voice core's engine type, as its engineInfo event (206) last gave it; "" before that.
     */
    public static String getEngineType(Context context) {
        return SharedPreferenceUtil.getString(context, "engineType", "");
    }
}
