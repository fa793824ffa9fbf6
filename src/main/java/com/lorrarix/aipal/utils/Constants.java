/*
 * Collects the string constants shared by the app: broadcast action names, preference keys, the
 * default language tag, and the license query address with its parameter name.
 */
package com.lorrarix.aipal.utils;

public class Constants {

    public static final String ACTION_START_TXZSERVICE = "com.lorrarix.aipal.startTXZService";

    /** core package name */
    public static final String CORE_PACKAGE = "com.lorrarix.txz";

    /** sync data */
    public static final String ACTION_SYNC = "com.lorrarix.aipal.sync";
    /** request weather data */
    public static final String ACTION_REQUEST_WEATHER = "com.lorrarix.weather.get";
    /** return weather data */
    public static final String ACTION_RETURN_WEATHER_DATA = "com.lorrarix.txz.weatherData";

    /** notify login */
    public static final String ACTION_NOTIFY_LOGIN = "com.lorrarix.aipal.notifyLogin";
    /** notify restart */
    public static final String ACTION_NOTIFY_RESTART = "com.lorrarix.aipal.notifyRestart";
    /** screen protector exit */
    public static final String ACTION_PROTECTOR_EXIT = "com.lorrarix.aipal.screenProtectorExit";
    /** show qr code */
    public static final String ACTION_SHOW_QRCODE = "com.lorrarix.aipal.show.qrcode";

    // video start
    public static final String ACTION_VIDEO_START = "com.lorrarix.aipal.videoStart";

    /**
     * Preference key under which HttpPolling reads the stored uid. PARAM_UID is the query
     * parameter that carries it; both are "uid" but name different things.
     */
    public static final String KEY_UID = "uid";
    public static final String KEY_VERSION = "version";

    public static final String KEY_CURRENT_LANGUAGE = "KEY_CURRENT_LANGUAGE";

    public static final String DEFAULT_LANG = "en-US";

    /**
     * Not final, so it can be reassigned at run time; -1 is its starting value.
     */
    public static int EDITION_TYPE = -1;

    private static final String URL_LICENSE_QUERY = "http://license.example/license/query_active";
    private static final String URL_LICENSE_QUERY_TEST = "http://license-test.example/license/query_active";
    /**
     * HttpPolling requests this address; the private test address beside it is not referenced by
     * URL.
     */
    public static final String URL = URL_LICENSE_QUERY;
    public static final String PARAM_UID = "uid";


}
