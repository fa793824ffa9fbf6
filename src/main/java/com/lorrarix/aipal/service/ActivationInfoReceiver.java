/*
 * Handles three broadcast actions. A sync broadcast carries activation and language data: command
 * strings are parsed, the uid and version are saved, autoplay is turned off for activated
 * versions, and weather is flagged as initialized. A show-qrcode broadcast maps the saved version
 * to an edition level and opens EditionActivity only when the current language allows a higher
 * one. A third action starts the TXZ service inside this package.
 */
package com.lorrarix.aipal.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import com.lorrarix.aipal.App;
import com.lorrarix.aipal.module.activate.ActivateManager;
import com.lorrarix.aipal.module.weather.WeatherManager;
import com.lorrarix.aipal.utils.CommandUtils;
import com.lorrarix.aipal.utils.LanguageUtils;
import com.lorrarix.aipal.utils.LogUtil;
import com.lorrarix.aipal.utils.PackageUtils;
import com.lorrarix.aipal.utils.SPUtil;
import com.lorrarix.aipal.view.EditionActivity;
import com.lorrarix.util.SharedPreferenceUtil;
import com.lorrarix.util.AppLogicUtil;

import java.util.List;

/**
 * 激活信息接收器
 */
public class ActivationInfoReceiver extends BroadcastReceiver {
    private static final String TAG = "ActivationInfoReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("com.lorrarix.aipal.sync".equals(intent.getAction())) {
            // A missing version extra reads as 0, which is then stored as 0 and leaves the
            // autoplay setting untouched.
            int version = intent.getIntExtra("version", 0);
            String uid = intent.getStringExtra("uid");
            String languageSupport = intent.getStringExtra("languageSupport");
            // 更新本地language model
            LanguageUtils.updateLanguageModel(languageSupport);

            String wakeup = intent.getStringExtra("wakeup");
            // Each command string is parsed only when present and non-empty, so a sync that omits
            // one skips that parser call.
            if (!TextUtils.isEmpty(wakeup)) {
                CommandUtils.parseWakeupCmd(wakeup);
            }

            String offline = intent.getStringExtra("offline");
            if (!TextUtils.isEmpty(offline)) {
                CommandUtils.parseOfflineAsrCmd(offline);
            }

            String online = intent.getStringExtra("online");
            if (!TextUtils.isEmpty(online)) {
                CommandUtils.parseOnlineAsrCmd(online);
            }

            LogUtil.d(TAG, "Core info updated, languageSupport " + languageSupport);
            LogUtil.d(TAG, "Core info updated, UID " + uid + ", version " + version);
            LogUtil.d(TAG, "Core info updated, wakeup " + wakeup);
            LogUtil.d(TAG, "Core info updated, offline " + offline);
            LogUtil.d(TAG, "Core info updated, online " + online);
            SharedPreferences.Editor editor = SPUtil.getSharedPreferences(context).edit();
            editor.putString("uid", uid);
            editor.putInt("version", version);
            ActivateManager.getInstance().setVersion(version);
            // These writes go through SharedPreferenceUtil rather than the editor above, so they
            // are not part of the commit below.
            SharedPreferenceUtil.putInt(context, "currentLanguageAbility", App.convertLanguageAbility(version));

            // -1 marks an absent language extra; only a supplied value overwrites the stored
            // current language.
            long language = intent.getLongExtra("language", -1);
            if (-1 != language) {
                SharedPreferenceUtil.putLong(context, "currentLanguage", language);
            }

            // Any activated version (1 or above) turns autoplay off both in preferences and in the
            // running app.
            if (version > 0) {
                editor.putBoolean("AutoPlay", false);
                App.getInstance().enableAutoPlay(false);
            }
            // commit() is synchronous and returns false on failure; the loop retries until uid,
            // version and autoplay are written, and only then is weather flagged.
            boolean commit = editor.commit();
            while (!commit) {
                LogUtil.d("SharedPreferences commit failed!");
                commit = editor.commit();
            }
            WeatherManager.getInstance().setInitFlag();
        } else if ("com.lorrarix.aipal.show.qrcode".equals(intent.getAction())) {
            // Maps the stored version to an edition level: 1 stays 1, 2 becomes 5, 3 becomes 7,
            // and anything else, including no saved version, becomes 0.
            int active = SPUtil.getSharedPreferences(App.getInstance()).getInt("version", 0);
            switch (active) {
                case 1:
                    active = 1;
                    break;
                case 2:
                    active = 5;
                    break;
                case 3:
                    active = 7;
                    break;
                default:
                    active = 0;
                    break;
            }
            String language = SPUtil.getString(App.getInstance(), "KEY_CURRENT_LANGUAGE", "en-US");
            List<Integer> ability = LanguageUtils.getAbility(language);
            LogUtil.d(TAG, "onReceive: active = " + active + ", ability = " + ability);
            // Picks a higher level the language supports; level 7 also needs the Google search app
            // installed. Example: version 2 gives 5; if the ability list holds 7 and the app
            // exists, 7 is shown, but without the app the check for 5 fails because 5 is not below
            // 5, and nothing opens.
            if (ability.contains(7) && active < 7
                    && PackageUtils.isAppInstalled(App.getInstance(), "com.google.android.googlequicksearchbox")) {
                active = 7;
            } else if (ability.contains(5) && active < 5) {
                active = 5;
            } else {
                return;
            }
            Intent intent1 = new Intent(App.getInstance(), EditionActivity.class);
            intent1.putExtra("showqrcode", active);
            intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            App.getInstance().startActivity(intent1);
        } else if ("com.lorrarix.aipal.startTXZService".equals(intent.getAction())) {
            LogUtil.d(TAG, "onReceive: start TXZService");
            Intent service = new Intent("com.lorrarix.aipal.service.TXZService");
            service.setPackage("com.lorrarix.aipal");
            // From API 26 on, starting a service from the background is restricted, so a
            // foreground-service start is used there.
            if (Build.VERSION.SDK_INT >= 26) {
                AppLogicUtil.get().startForegroundService(service);
            } else {
                AppLogicUtil.get().startService(service);
            }
        }
    }
}
