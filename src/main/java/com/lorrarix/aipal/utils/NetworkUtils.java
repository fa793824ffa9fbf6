/*
 * Wraps the app's calls to its backend servers and a local connectivity check, and each call
 * reports back through one of the small callback interfaces declared at the end of the class. The
 * update check, the premium-time lookup and the connection check go through OkHttp asynchronously,
 * so their callbacks run on OkHttp worker threads. The QA list and agreement calls go through
 * xUtils. Requests that identify the user send the uid string stored through SPUtil, which falls
 * back to "0". Failures are logged; some methods then answer with a negative result, while others
 * do not call back at all.
 */
package com.lorrarix.aipal.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.google.gson.Gson;
import com.lorrarix.aipal.App;
import com.lorrarix.aipal.help.TxzRes;
import com.lorrarix.aipal.module.activate.ActivateManager;
import com.lorrarix.appupdatecenter.bean.Content;
import com.lorrarix.appupdatecenter.bean.UploadResult;
import com.lorrarix.appupdatecenter.component.update.UpdateServiceImplV2;
import com.lorrarix.appupdatecenter.manager.AppUpdateServiceManager;
import com.lorrarix.appupdatecenter.manager.RollbackManager;
import com.lorrarix.appupdatecenter.utils.MD5Utils;
import com.lorrarix.util.TimeUtil;

import java.io.IOException;
import java.util.Objects;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * 网络工具类
 */
public class NetworkUtils {

    private static final String TAG = "AipalNetUtils";
    /**
     * Fetched with a plain GET by checkNetworkConnection; only the HTTP status of the reply is
     * used.
     */
    private static final String URL_NETWORK_CHECK = "http://account-server.example/abroad/service/WebTest";
    /**
     * POST target for checkNewVersion; the request body is built by the update library's
     * UpdateServiceImplV2.
     */
    private static final String URL_CHECK_NEW_VERSION = "http://app-server.example/app/module/application/Upgrade";
    private static final String URL_GET_TOPPAL_TIME = "http://account-server.example/abroad/service/PremiumInfo";
    private static final String URL_QA_LIST = "http://app-server.example/app/module/application/Question";
    /**
     * Same endpoint as URL_QA_LIST; getAgree and setAgree select their operation with the method
     * query parameter.
     */
    private static final String URL_AGREE = "http://app-server.example/app/module/application/Question";

    /**
     * Static-only helper, so it is never instantiated.
     */
    private NetworkUtils() {
    }

    /**
     * 网络连接检测
     *
     * @param context 上下文
     * @return true, 网络可用;  false, 网络不可用
     */
    public static boolean isNetworkAvailable(Context context) {
        // Answers false when the connectivity service is unavailable.
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity == null) {
            return false;
        }
        // From API 23 it only asks whether any active network exists, without checking that the
        // network reaches the internet; earlier releases also require NetworkInfo.isAvailable().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return connectivity.getActiveNetwork() != null;
        } else {
            NetworkInfo networkInfo = connectivity.getActiveNetworkInfo();
            return networkInfo != null && networkInfo.isAvailable();
        }
    }

    /**
     * 检查服务端更新
     *
     * @param callback 回调
     */
    public static void checkNewVersion(OnNewVersionCallback callback) {
        // The request body is built on a fresh thread, off the caller's thread. The call is then
        // queued on the update library's shared OkHttpClient, so the results reach callback from
        // an OkHttp worker thread.
        new Thread(() -> {
            UpdateServiceImplV2 request = new UpdateServiceImplV2(App.getInstance());
            RequestBody body = request.buildRequestBody(App.getInstance());
            Request updateRequest = new Request.Builder().url(URL_CHECK_NEW_VERSION).post(body).build();
            AppUpdateServiceManager.getInstance().getOkHttpClient().newCall(updateRequest).enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(okhttp3.Call call, IOException e) {
                    LogUtil.d(TAG, "onFailure: version=" + e.toString());
                    if (callback != null) {
                        // A transport failure reports no update, with an empty description.
                        callback.onCheckResult(false, "");
                    }
                }

                @Override
                public void onResponse(okhttp3.Call call, okhttp3.Response response) {
                    try {
                        String responseText = Objects.requireNonNull(response.body()).string();
                        LogUtil.d(TAG, "onResponse: version=" + responseText);
                        JSONObject jsonObject = new JSONObject(responseText);
                        // A missing err field or any non-zero err is treated as no update.
                        if (!jsonObject.has("err") || jsonObject.getInt("err") != 0) {
                            if (callback != null) {
                                callback.onCheckResult(false, "");
                            }
                            return;
                        }
                        JSONArray jsonArray = jsonObject.getJSONArray("content");
                        // An empty content array means nothing is offered.
                        if (jsonArray.length() <= 0) {
                            if (callback != null) {
                                callback.onCheckResult(false, "");
                            }
                            return;
                        }

                        // The same text is parsed again into typed beans, because RollbackManager
                        // checks Content objects rather than raw JSON.
                        UploadResult uploadResult = new Gson().fromJson(responseText, UploadResult.class);

                        // RollbackManager is initialised with the application before canUpdate is
                        // asked. The loop uses |=, which does not short-circuit, so every Content
                        // is checked, and one updatable entry is enough to make canUpdate true.
                        RollbackManager.getInstance().init(App.getInstance());
                        boolean canUpdate = false;
                        for (Content content : uploadResult.getContent()) {
                            canUpdate |= RollbackManager.getInstance().canUpdate(content);
                        }
                        if (!canUpdate && callback != null) {
                            callback.onCheckResult(false, "");
                            return;
                        }

                        String description = "";
                        // The activation version maps to the ability code that upgrade_desc
                        // entries carry: 1 gives 1, 2 gives 5, 3 gives 7, and anything else gives
                        // 0. For example, version 2 accepts only entries whose ability is 5 and
                        // whose id equals the current language id.
                        int txzLanguageId = LanguageUtils.getTxzLanguageIdTrue();
                        int version = ActivateManager.getInstance().getVersion();
                        int ability = version == 1 ? 1 :
                                (version == 2 ? 5 :
                                        (version == 3 ? 7 : 0));
                        // Only the "com.lorrarix.txz" entry supplies the description, and it must
                        // match both the language id and the ability. There is no break, so when
                        // several match the last one wins. With no match the description stays
                        // empty.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            if (Constants.CORE_PACKAGE.equals(jsonArray.getJSONObject(i).getString("pkg_name"))) {
                                JSONArray arrays = jsonArray.getJSONObject(i).getJSONArray("upgrade_desc");
                                for (int j = 0; j < arrays.length(); j++) {
                                    if (txzLanguageId == arrays.getJSONObject(j).getInt("id")
                                            && ability == arrays.getJSONObject(j).getInt("ability")) {
                                        description = arrays.getJSONObject(j).getString("upgrade_desc");
                                    }
                                }
                            }
                        }
                        if (callback != null) {
                            // With version 0 the update is still reported, but its description is
                            // blanked, even if an entry matched ability 0.
                            callback.onCheckResult(true, version != 0 ? description : "");
                        }
                    } catch (Exception e) {
                        // Parse errors, such as a missing pkg_name or upgrade_desc field, report
                        // no update.
                        e.printStackTrace();
                        if (callback != null) {
                            callback.onCheckResult(false, "");
                        }
                    }
                }
            });
        }).start();
    }

    /**
     * 获取 toppal 使用时间
     *
     * @param callback 回调
     */
    public static void getToppalTime(App.OnToppalTimeCallback callback) {
        // Only activation version 3 queries the server. Every other version answers at once with
        // the RES_FOREVER text, on the caller's thread, and sends no request.
        if (ActivateManager.getInstance().getVersion() != 3) {
            if (callback != null) {
                callback.onTimeUpdated(TxzRes.getRes("RES_FOREVER"));
            }
            return;
        }

        // The key is an MD5 of a fixed prefix, the uid and the current millisecond timestamp. The
        // uid and timestamp are sent alongside the key, and the uid falls back to "0" when none is
        // stored.
        String uid = SPUtil.getString(App.getInstance(), "uid", "0");
        String timestamp = "" + System.currentTimeMillis();
        String key = MD5Utils.generateMD5("axxxb" + uid + timestamp);
        Request request = new Request.Builder().url(URL_GET_TOPPAL_TIME + "?uid=" + uid + "&tm=" + timestamp + "&key=" + key).get().build();
        // A new OkHttpClient is created for each call, and the callbacks run on an OkHttp worker
        // thread.
        new OkHttpClient().newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                // A failure is only logged, and the callback is not called.
                LogUtil.d(TAG, "onFailure: time=" + e.toString());
            }

            @Override
            public void onResponse(okhttp3.Call call, okhttp3.Response response) {
                try {
                    String str = Objects.requireNonNull(response.body()).string();
                    LogUtil.d(TAG, "onSuccess: time=" + str);
                    JSONObject jsonObject = new JSONObject(str);
                    // A missing or non-zero err ends without a callback. An empty data object
                    // yields the RES_ABOUT_UNKNOWN text.
                    if (!jsonObject.has("err") || jsonObject.getInt("err") != 0) {
                        return;
                    } else {
                        if (jsonObject.getJSONObject("data").toString().equals("{}")) {
                            if (callback != null) {
                                callback.onTimeUpdated(TxzRes.getRes("RES_ABOUT_UNKNOWN"));
                            }
                            return;
                        }
                    }
                    // s_time and e_time arrive as strings and are parsed to longs; a missing field
                    // or a parse failure lands in the catch without a callback. When both are
                    // non-zero, the callback gets the two values formatted by TimeUtil.getTime and
                    // joined with "-". A zero in either gives the unknown text.
                    long stime = Long.parseLong(jsonObject.getJSONObject("data").getString("s_time"));
                    long etime = Long.parseLong(jsonObject.getJSONObject("data").getString("e_time"));
                    if (callback != null) {
                        if (stime != 0 && etime != 0) {
                            callback.onTimeUpdated(TimeUtil.getTime(stime) + "-" + TimeUtil.getTime(etime));
                        } else {
                            callback.onTimeUpdated(TxzRes.getRes("RES_ABOUT_UNKNOWN"));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 检查网络连接
     *
     * @param callback 回调
     */
    public static void checkNetworkConnection(OnNetworkConnectionCallback callback) {
        // Reachability is judged by a real request to the server, not just by the device's
        // connection state.
        Request request = new Request.Builder().url(URL_NETWORK_CHECK).get().build();
        new OkHttpClient().newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                LogUtil.d(TAG, "onFailure: network=" + e.toString());
                if (callback != null) {
                    callback.onResultCallback(false);
                }
            }

            @Override
            public void onResponse(okhttp3.Call call, okhttp3.Response response) {
                LogUtil.d(TAG, "onSuccess: network=" + response.code());
                // The body is never read, so the response is closed to free the connection; code()
                // is still readable afterwards. Only status 200 counts as connected, so any other
                // status, such as 204 or 500, gives false.
                response.close();
                if (callback != null) {
                    callback.onResultCallback(response.code() == 200);
                }
            }
        });
    }

    /**
     * 获取 QA 列表
     *
     * @param language_id 语言环境
     * @param callback    回调
     */
    public static void getQaList(int language_id, OnGetQaListCallback callback) {
        RequestParams params = new RequestParams();
        params.setUri(URL_QA_LIST);
        // language_id is sent as a query parameter, and the raw response string is passed on
        // unparsed. Errors are only logged, without calling back, and cancellation and completion
        // are ignored.
        params.addParameter("language_id", language_id);
        x.http().get(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                LogUtil.d(TAG, "onSuccess: qa=" + result);
                if (callback != null) {
                    callback.onResultCallback(result);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                LogUtil.d(TAG, "onError: qa=" + ex.toString());
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }
        });
    }

    /**
     * 获取答案赞赏记录
     *
     * @param qid      QA ID
     * @param callback 回调
     */
    public static void getAgree(String qid, OnGetAgreeCallback callback) {
        // Asks the shared QA endpoint for this user's recorded opinion on qid. The raw reply goes
        // to the callback; errors are only logged.
        String uid = SPUtil.getString(App.getInstance(), "uid", "0");
        LogUtil.d(TAG, "getAgree: uid=" + uid + ", qid=" + qid);
        RequestParams params = new RequestParams();
        params.setUri(URL_AGREE);
        params.addParameter("uid", uid);
        params.addParameter("qid", qid);
        params.addParameter("method", "getAgree");
        x.http().get(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                LogUtil.d(TAG, "onSuccess: getAgree=" + result);
                if (callback != null) {
                    callback.onResultCallback(result);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                LogUtil.d(TAG, "onError: getAgree=" + ex.toString());
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }
        });
    }

    /**
     * 上报 QA 是否可用
     *
     * @param qid     QA ID
     * @param opinion 是否可用
     */
    public static void setAgree(String qid, int opinion) {
        // The opinion is stored locally under "QA_Agree_" plus qid before the request is sent, so
        // the local value remains even if the upload fails. The server's reply is only logged.
        SPUtil.putInt(App.getInstance(), "QA_Agree_" + qid, opinion);   // 记录本地
        String uid = SPUtil.getString(App.getInstance(), "uid", "0");
        LogUtil.d(TAG, "setAgree: uid=" + uid + ", qid=" + qid + ", opinion=" + opinion);
        RequestParams params = new RequestParams();
        params.setUri(URL_AGREE);
        params.addParameter("uid", uid);
        params.addParameter("qid", qid);
        params.addParameter("method", "setAgree");
        params.addParameter("opinion", opinion);
        x.http().get(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                LogUtil.d(TAG, "onSuccess: setAgree=" + result);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                LogUtil.d(TAG, "onError: setAgree=" + ex.toString());
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }
        });
    }

    /**
     * result is true only for an HTTP 200 reply, and false for any other status or a transport
     * failure.
     */
    public interface OnNetworkConnectionCallback {
        void onResultCallback(boolean result);
    }

    /**
     * hasNewVersion is true when at least one content entry passes RollbackManager.canUpdate, and
     * desc is then the matching upgrade text or empty. Every negative path passes an empty desc.
     */
    public interface OnNewVersionCallback {
        void onCheckResult(boolean hasNewVersion, String desc);
    }

    /**
     * Receives the server's response body as an unparsed string.
     */
    public interface OnGetQaListCallback {
        void onResultCallback(String result);
    }

    /**
     * Receives the server's response body as an unparsed string.
     */
    public interface OnGetAgreeCallback {
        void onResultCallback(String result);
    }
}
