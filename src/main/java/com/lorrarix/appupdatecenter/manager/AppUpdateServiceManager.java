/*
 * Keeps a single shared manager that starts update checks and owns an OkHttpClient that other code
 * can fetch with getOkHttpClient. init must run first, because it stores the Context and creates
 * the UpdateServiceImplV2 that update uses. update reads two saved preference values and calls the
 * update service only when both exist.
 */
package com.lorrarix.appupdatecenter.manager;

import android.content.Context;
import android.util.Log;

import com.lorrarix.appupdatecenter.component.update.IUpdateService;
import com.lorrarix.appupdatecenter.component.update.UpdateListener;
import com.lorrarix.appupdatecenter.component.update.UpdateServiceImplV2;
import com.lorrarix.util.SharedPreferenceUtil;

import java.io.IOException;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

public class AppUpdateServiceManager {

    private static final String TAG = "AppUpdateServiceManager";
    private Context mContext;
    private IUpdateService updateServiceImpl;
    private static AppUpdateServiceManager sInstance = new AppUpdateServiceManager();
    /**
     * Every request uses HTTP/1.1 and gets a "Connection: close" header, which asks the server to
     * close the connection after each response instead of keeping it open. Connect, read and write
     * each time out after 10 seconds.
     */
    OkHttpClient mOkHttpClient = new OkHttpClient.Builder()
            .protocols(Collections.singletonList(Protocol.HTTP_1_1))
            .addNetworkInterceptor(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    Request request = chain.request();
                    Request.Builder addConnectionCloseHeaderBuilder = request.newBuilder().addHeader("Connection", "close");
                    return chain.proceed(addConnectionCloseHeaderBuilder.build());
                }
            })
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .build();

    public OkHttpClient getOkHttpClient() {
        return mOkHttpClient;
    }

    private AppUpdateServiceManager() {

    }

    public static AppUpdateServiceManager getInstance() {
        return sInstance;
    }

    /**
     * Replaces any earlier Context and update service, so calling it again creates a new
     * UpdateServiceImplV2.
     */
    public void init(Context context) {
        mContext = context;
        updateServiceImpl = new UpdateServiceImplV2(mContext);
    }

    public void update(UpdateListener listener) {
        // Both reads return -1 when the key is missing, so a missing value skips the update. In
        // that case the listener is never called, and only a debug line is logged.
        long currentLanguage = SharedPreferenceUtil.getLong(mContext, "currentLanguage", -1);
        int abi = SharedPreferenceUtil.getInt(mContext, "currentLanguageAbility", -1);
        if (currentLanguage != -1 && abi != -1) {
            updateServiceImpl.update(listener);
        } else {
            Log.d(TAG, "update: currentLanguage or currentLanguageAbility is not valid");
        }
    }


}
