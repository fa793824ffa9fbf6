/*
 * Application entry point that sets up process-wide services at start-up and then acts as the
 * listener for the wake-up SDK and the self-marketing manager. onCreate publishes the static
 * instance, initialises xUtils, registers the activation receiver, connects the wake-up SDK with
 * this object as its event listener, copies subtitle assets, starts the touch monitor and two
 * worker threads, initialises the update-centre managers, records screen size and orientation, and
 * loads the article module by reflection. onEvent then receives SDK events keyed by integer and
 * pushes their payloads into language, command and preference stores. Static helpers post work to
 * a background, slow or main thread, and rescale an activity's display density to a design size.
 */
package com.lorrarix.aipal;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.lx.permission.PermissionCallback;
import com.lx.permission.PermissionUtil;
import com.lorrarix.aipal.help.TxzRes;
import com.lorrarix.aipal.module.activate.ActivateManager;
import com.lorrarix.aipal.module.article.IArticle;
import com.lorrarix.aipal.module.cmd.CmdManager;
import com.lorrarix.aipal.module.weather.WeatherManager;
import com.lorrarix.aipal.service.ActivationInfoReceiver;
import com.lorrarix.aipal.service.TouchEventMonitor;
import com.lorrarix.aipal.util.TimeUtil;
import com.lorrarix.aipal.utils.CommandUtils;
import com.lorrarix.aipal.utils.Constants;
import com.lorrarix.aipal.utils.HttpPolling;
import com.lorrarix.aipal.utils.LanguageUtils;
import com.lorrarix.aipal.utils.LogUtil;
import com.lorrarix.aipal.utils.SPUtil;
import com.lorrarix.appupdatecenter.manager.AppUpdateServiceManager;
import com.lorrarix.appupdatecenter.manager.PackageManager;
import com.lorrarix.appupdatecenter.manager.RollbackManager;
import com.lorrarix.appupdatecenter.manager.UninstallManager;
import com.lorrarix.comm.version.AipalVersion;
import com.lorrarix.util.SharedPreferenceUtil;
import com.lorrarix.sdk.BaseWakeupManager;
import com.lorrarix.sdk.TxzSelfMarketingManager;
import com.lorrarix.sdk.TxzWakeUpAidlManager;
import com.lorrarix.sdk.bean.InitParam;
import com.lorrarix.util.GsonUtil;
import com.lorrarix.util.ScreenUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.x;

import static com.lorrarix.sdk.Constants.EVENT_CALLBACK_ALL_WAKEUP_TIPS;
import static com.lorrarix.sdk.Constants.EVENT_CALLBACK_AVAILABLE_WAKEUP_ENGINE;
import static com.lorrarix.sdk.Constants.EVENT_CALLBACK_CURRENT_WAKEUP_ENGINE;
import static com.lorrarix.sdk.Constants.EVENT_CALLBACK_ENGINE_TYPE;
import static com.lorrarix.sdk.Constants.EVENT_CALLBACK_MAIN_WAKEUP_WORDS;
import static com.lorrarix.sdk.Constants.EVENT_CALLBACK_MODEL_LIST;
import static com.lorrarix.sdk.Constants.EVENT_CALLBACK_OFFLINE_TIPS;
import static com.lorrarix.sdk.Constants.EVENT_CALLBACK_ONLINE_TIPS;

public class App extends Application implements BaseWakeupManager.OnEventListener, TxzSelfMarketingManager.IEvtListener {
    private static final String TAG = "AIPAL";
    /**
     * Assigned at the very start of onCreate, so getInstance() returns null for any code that runs
     * before the process's Application object is created.
     */
    private static App instance;

    public static App getInstance() {
        return instance;
    }

    // 设计稿高度（dp）
    public static final float DESIGNED_SCREEN_HEIGHT_DP = 600;

    // 设计稿宽度（dp）
    public static final float DESIGNED_SCREEN_WIDTH_DP = 1024;

    /**
     * Created once in startAutoPlayService during onCreate; enableAutoPlay relies on it already
     * existing.
     */
    private TouchEventMonitor mTouchEventMonitor;

    @Override
    public void onCreate() {
        // Set before super.onCreate and before every manager below, so the init(getInstance())
        // calls and any singleton that calls back into App.getInstance() during start-up see a
        // non-null instance.
        instance = this;
        LogUtil.d(TAG, "onCreate: AIPal App Started.");
        super.onCreate();
        // xUtils must be initialised before any of the managers below can use its networking or
        // database helpers.
        x.Ext.init(this);
        x.Ext.setDebug(BuildConfig.DEBUG);
        // The receiver is registered before the SDK is initialised, so sync and QR-code broadcasts
        // that arrive during SDK start-up are not missed.
        registerReceivers();
        // 初始化唤醒SDK
        TxzWakeUpAidlManager.getInstance().initialize(this, new InitParam(), null);
        TxzWakeUpAidlManager.getInstance().setEventListener(this);
        TxzSelfMarketingManager.getInstance().setListener(this);
        ActivateManager.getInstance().initialize();
        // 把 assets 中的字幕文件复制到外部文件目录
        copyAssetsSubtitles();
        startAutoPlayService();

        // The background and slow handlers are created here, so runOnBackGround and
        // runOnSlowGround may only be called after this line has run.
        initThread();

        PackageManager.getInstance().init(getInstance());
        UninstallManager.getInstance().init(getInstance());
        RollbackManager.getInstance().init(getInstance());
        AppUpdateServiceManager.getInstance().init(getInstance());


        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        // getRealMetrics reports the full physical display, including system bar areas, so the
        // orientation test below uses the true panel size.
        wm.getDefaultDisplay().getRealMetrics(dm);
        ScreenUtils.loadScreenConfig(dm.widthPixels, dm.heightPixels);
        // For example, a 600x1024 panel sets isVerticalScreen, while a 1024x600 panel leaves it
        // false; a square panel also leaves it false.
        if (dm.widthPixels < dm.heightPixels) {
            isVerticalScreen = true;
        }
        printVersionInfo();
        initSxdWebView();

        WeatherManager.getInstance().init();
    }

    private void initSxdWebView() {
        ClassLoader classLoader = getClassLoader();
        try {
            // The article module is loaded by name through reflection, so a build without that
            // class still starts; iArticle then stays null, and every later use checks for null.
            Class<?> cls = classLoader.loadClass("com.lorrarix.aipal.module.article.TxzWebViewManager");
            iArticle = (IArticle) cls.newInstance();
            iArticle.init();
        } catch (ClassNotFoundException | IllegalAccessException | InstantiationException e) {
            e.printStackTrace();
        }
    }

    public IArticle getIArticle() {
        return iArticle;
    }

    private IArticle iArticle;

    private void printVersionInfo() {
        // Takes the first seven characters of LAST_COMMIT, so that constant must be at least seven
        // characters long.
        LogUtil.d(TAG, "VersionInfo : " + BuildConfig.VERSION_NAME + " UI_" + AipalVersion.PACKTIME + "_"
                + AipalVersion.COMPUTER + "_" + AipalVersion.BRANCH + "_" + AipalVersion.LAST_COMMIT.substring(0, 7)
                + "_" + BuildConfig.FLAVOR);
    }

    private void initThread() {
        // The null checks make initThread idempotent: a second call reuses the running threads
        // instead of starting new ones.
        if (mBackHandler == null) {
            mBackThread = new HandlerThread("AppBack");
            mBackThread.start();
            mBackHandler = new Handler(mBackThread.getLooper());
        }
        if (mSlowHandler == null) {
            mSlowThread = new HandlerThread("AppSlow");
            mSlowThread.start();
            mSlowHandler = new Handler(mSlowThread.getLooper());
        }
    }

    public static Handler uiHandler = new Handler(Looper.getMainLooper());
    protected static HandlerThread mBackThread;
    protected static Handler mBackHandler;
    protected static HandlerThread mSlowThread;
    protected static Handler mSlowHandler;

    /**
     * Posts r to the single "AppBack" thread; tasks posted here run one after another in posting
     * order and never wait on tasks in the slow queue.
     */
    public static void runOnBackGround(Runnable r) {
        runOnBackGround(r, 0);
    }

    public static void runOnBackGround(Runnable r, long delay) {
        // A delay of zero or less is treated as an immediate post.
        if (delay > 0) {
            mBackHandler.postDelayed(r, delay);
        } else {
            mBackHandler.post(r);
        }
    }

    /**
     * Only removes r while it is still queued; a task that has already started runs to completion.
     */
    public static void removeBackGroundCallback(Runnable r) {
        mBackHandler.removeCallbacks(r);
    }

    /**
     * Same contract as runOnBackGround, but on the separate "AppSlow" thread, so long tasks here
     * do not hold up the background queue.
     */
    public static void runOnSlowGround(Runnable r) {
        runOnSlowGround(r, 0);
    }

    public static void runOnSlowGround(Runnable r, long delay) {
        if (delay > 0) {
            mSlowHandler.postDelayed(r, delay);
        } else {
            mSlowHandler.post(r);
        }
    }

    public static void removeSlowGroundCallback(Runnable r) {
        mSlowHandler.removeCallbacks(r);
    }

    public static boolean runOnUiGround(Runnable r) {
        return runOnUiGround(r, 0);
    }

    /**
     * When the system reports country ID with language code "in", the configuration locale is
     * replaced by one built from "id" and "ID", and the resources are refreshed; any other locale
     * is left untouched.
     */
    public void fixIndonesianLocale() {
        Configuration cfg = getResources().getConfiguration();
        Locale locale = cfg.locale;
        if (locale.getCountry().equals("ID") &&
                locale.getLanguage().equals("in")) {
            locale = new Locale("id", "ID");
            cfg.locale = locale;
            getResources().updateConfiguration(
                    cfg,
                    getResources().getDisplayMetrics()
            );
        }
    }

    private void initPermissions() {
        try {
            String[] permissions = getPackageManager().getPackageInfo(getPackageName(), android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions;
            PermissionUtil.request(this, permissions, new PermissionCallback() {
                @Override
                public void onPermissionGranted() {
                    copyAssetsSubtitles();
                }

                @Override
                public void onPermissonReject(String[] permission) {

                }

                @Override
                public void shouldShowRational(String[] permission, boolean haveReject) {

                }
            });
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void startAutoPlayService() {
        // Guarded so that repeated calls never create or initialise a second monitor.
        if (mTouchEventMonitor == null) {
            mTouchEventMonitor = new TouchEventMonitor(this);
            mTouchEventMonitor.init();
        }
    }

    public void enableAutoPlay(boolean enable) {
        // The choice is persisted first, so it survives a restart, and is then applied to the live
        // monitor.
        SPUtil.putBoolean(this, SPUtil.KEY_AUTOPLAY, enable);
        mTouchEventMonitor.enableAutoPlayMonitor(enable);
    }

    private void registerReceivers() {
        ActivationInfoReceiver activationInfoReceiver = new ActivationInfoReceiver();
        IntentFilter intentFilter = new IntentFilter();
        // Both actions go to the same ActivationInfoReceiver, which has to tell them apart by the
        // intent action.
        String[] actions = {
                "com.lorrarix.aipal.sync",
                "com.lorrarix.aipal.show.qrcode"
        };
        for (String action : actions) {
            intentFilter.addAction(action);
        }
        registerReceiver(activationInfoReceiver, intentFilter);
    }

    // 字幕文件在 assets 中的目录
    public static final String SUBTITLE_ASSETS_DIR = "subtitles";
    public static final boolean ENABLE_SUBTITLES = true;

    /**
     * Copies every entry listed under the assets "subtitles" folder; a null listing returns early,
     * and an IOException abandons the whole listing.
     */
    private void copyAssetsSubtitles() {
        try {
            String[] allSubtitles = getAssets().list(SUBTITLE_ASSETS_DIR);
            if (allSubtitles == null) {
                return;
            }
            for (String subtitle : allSubtitles) {
                copyAssetsFile(SUBTITLE_ASSETS_DIR + File.separator + subtitle);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void copyAssetsFile(String fileName) {
        try (InputStream in = getAssets().open(fileName)) {
            // Only the last path segment is kept, so "subtitles/a.srt" is written to <external
            // files>/subtitles/a.srt.
            File file = new File(fileName);
            String name = file.getName();
            File targetDir = new File(getExternalFilesDir(null), SUBTITLE_ASSETS_DIR);
            File targetFile = new File(targetDir, name);
            LogUtil.d(TAG, "Copying subtitle file...");
            LogUtil.d(TAG, "From: " + fileName);
            LogUtil.d(TAG, "To: " + targetFile.getPath());
            // mkdirs and createNewFile run only when the target is missing; an existing file is
            // still opened below and overwritten, so every start refreshes the copy from the
            // assets.
            if (!targetFile.exists()) {
                targetDir.mkdirs();
                targetFile.createNewFile();
            }
            try (OutputStream out = new FileOutputStream(targetFile)) {
                // The file is streamed in 1 KB chunks until read returns -1, so files of any size
                // are copied without being loaded whole into memory.
                byte[] buffer = new byte[1024];
                int len = in.read(buffer);
                while (len != -1) {
                    out.write(buffer, 0, len);
                    len = in.read(buffer);
                }
                out.flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 根据实际屏幕高度设置dpi，参考px和dp的转换公式，计算出新的density dpi.
     */
    public static void setCustomDensityByHeight(Activity activity) {
        final DisplayMetrics metrics = getInstance().getResources().getDisplayMetrics();
        LogUtil.d(TAG, "Height: " + metrics.heightPixels + "px");
        LogUtil.d(TAG, "Density: " + metrics.density);
        LogUtil.d(TAG, "Density: " + metrics.densityDpi + "dpi");
        // For example, a 1200 px tall screen gives 1200 / 600 = 2.0, so the 600 dp design height
        // fills the screen exactly.
        float targetDensity = metrics.heightPixels / DESIGNED_SCREEN_HEIGHT_DP;
        setDensity(activity, metrics, targetDensity);
    }

    /**
     * 根据实际屏幕宽度设置dpi，参考px和dp的转换公式，计算出新的density dpi.
     */
    public static void setCustomDensityByWidth(Activity activity) {
        final DisplayMetrics metrics = getInstance().getResources().getDisplayMetrics();
        LogUtil.d(TAG, "Width: " + metrics.widthPixels + "px");
        LogUtil.d(TAG, "Density: " + metrics.density);
        LogUtil.d(TAG, "Density: " + metrics.densityDpi + "dpi");
        // For example, a 1920 px wide screen gives 1920 / 1024 = 1.875, so the 1024 dp design
        // width fills the screen exactly.
        float targetDensity = metrics.widthPixels / DESIGNED_SCREEN_WIDTH_DP;
        setDensity(activity, metrics, targetDensity);
    }

    private static void setDensity(Activity activity, DisplayMetrics metrics, float targetDensity) {
        // DENSITY_DEFAULT is 160, so a density of 2.0 becomes 320 dpi and 1.875 becomes 300 dpi,
        // truncated toward zero.
        int targetDensityDpi = (int) (targetDensity * DisplayMetrics.DENSITY_DEFAULT);
        LogUtil.d(TAG, "Target Density:" + targetDensity);
        LogUtil.d(TAG, "Target Density:" + targetDensityDpi + "dpi");

        // scaledDensity is set equal to density, so sp units scale exactly like dp and the user's
        // font scale no longer enlarges text.
        metrics.scaledDensity = targetDensity;
        metrics.density = targetDensity;
        metrics.densityDpi = targetDensityDpi;

        // The activity's own metrics are updated as well as the application's, because views
        // inflated by the activity read from the activity's resources.
        DisplayMetrics appDM = activity.getResources().getDisplayMetrics();
        appDM.scaledDensity = targetDensity;
        appDM.density = targetDensity;
        appDM.densityDpi = targetDensityDpi;

        final Resources resources = getInstance().getResources();
        Configuration configuration = resources.getConfiguration();
        // Writing densityDpi into the configuration as well keeps the application resources
        // consistent with the patched metrics when they are pushed back through
        // updateConfiguration.
        configuration.densityDpi = targetDensityDpi;
        resources.updateConfiguration(configuration, metrics);
        LogUtil.d(TAG, "Density Updated");
    }

    /**
     * 竖屏标识：屏幕宽度小于高度时为 true
     */
    public static boolean isVerticalScreen = false;


    public interface OnToppalTimeCallback {
        void onTimeUpdated(String text);
    }

    /**
     * Holds a single listener; setOnToppalTimeCallback replaces any previous one, and passing null
     * stops the time updates.
     */
    private OnToppalTimeCallback timeCallback;

    @Override
    public void onEvent(int event, String data) {
        LogUtil.d(TAG, "AIPAL onEvent: " + event + "=" + data);
        switch (event) {
            case EVENT_CALLBACK_AVAILABLE_WAKEUP_ENGINE: // 语种能力列表
                // data must be a decimal integer; it is passed on as the list of available
                // language capabilities.
                LanguageUtils.setLangList(Integer.parseInt(data));
                break;
            case EVENT_CALLBACK_CURRENT_WAKEUP_ENGINE: // 当前语种
                long langId = Integer.parseInt(data);
                LanguageUtils.setCurrentLanguage(langId);
                String newLanguageCode = LanguageUtils.getLanguageCode(langId);
                String oldLanguageCode = SPUtil.getString(App.this, "KEY_CURRENT_LANGUAGE", "en-US");
                // When the language code differs from the stored one (default "en-US"), any
                // running HttpPolling is cancelled; both values are then stored even if the code
                // is unchanged.
                if (!newLanguageCode.equals(oldLanguageCode)) {
                    HttpPolling.cancel();
                }
                SPUtil.putString(App.this, "KEY_CURRENT_LANGUAGE", newLanguageCode);
                SharedPreferenceUtil.putLong(App.this, "currentLanguage", langId);
                if (iArticle != null) {
                    iArticle.notifyCoreStatus();
                }
                break;
            case EVENT_CALLBACK_MODEL_LIST: // 当前语种的模型信息
                try {
                    JSONObject modelInfos = new JSONObject(data);
                    // All three fields are read before any setter is called, so if one field is
                    // missing the JSONException leaves all three model lists untouched.
                    long wakeupModel = modelInfos.getLong("wakeupModel");
                    long asrModel = modelInfos.getLong("asrModel");
                    long ttsModel = modelInfos.getLong("ttsModel");
                    LanguageUtils.setWakeupModelList(wakeupModel);
                    LanguageUtils.setAsrModelList(asrModel);
                    LanguageUtils.setTtsModelList(ttsModel);
                    LogUtil.e(TAG, "wakeupModel = " + wakeupModel + ", asrModel = " + asrModel + ", ttsModel = " + ttsModel);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 215: // 服务时间
                try {
                    JSONObject object = new JSONObject(data);
                    JSONObject dataObject = object.getJSONObject("data");
                    long s_time = Long.parseLong(dataObject.getString("s_time"));
                    long e_time = Long.parseLong(dataObject.getString("e_time"));
                    if (timeCallback != null) {
                        // A zero start or end time makes the callback receive the localised
                        // "unknown" text; otherwise it receives the two formatted times joined by
                        // "-".
                        if (s_time == 0 || e_time == 0) {
                            timeCallback.onTimeUpdated(TxzRes.getRes("RES_ABOUT_UNKNOWN"));
                        } else {
                            String startTime = TimeUtil.getTime(s_time);
                            String endTime = TimeUtil.getTime(e_time);
                            timeCallback.onTimeUpdated(startTime + "-" + endTime);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case EVENT_CALLBACK_ALL_WAKEUP_TIPS: // 唤醒命令词
                // The raw payload goes both to CommandUtils for parsing and to CmdManager, so both
                // hold the same command set.
                CommandUtils.parseWakeupCmd(data);
                CmdManager.getInstance().updateWakeupCmd(data);
                break;
            case EVENT_CALLBACK_OFFLINE_TIPS: // 离线识别命令词
                CommandUtils.parseOfflineAsrCmd(data);
                CmdManager.getInstance().updateOfflineCmd(data);
                break;
            case EVENT_CALLBACK_ONLINE_TIPS: // 在线识别命令词
                CmdManager.getInstance().updateOnlineCmd(data);
                CommandUtils.parseOnlineAsrCmd(data);
                break;
            case EVENT_CALLBACK_MAIN_WAKEUP_WORDS: // 主唤醒词
                // The payload is a JSON string array; the parsed words are stored in
                // LanguageUtils, while the article module receives the raw JSON text.
                String[] wakeupKeywords = GsonUtil.fromJson(data, String[].class);
                LanguageUtils.setMainWakeupWord(wakeupKeywords);
                if (iArticle != null) {
                    iArticle.onMainKwsChange(data);
                }
                break;
            case EVENT_CALLBACK_ENGINE_TYPE: // 引擎信息: the update centre sends it as engineType
                SharedPreferenceUtil.putString(App.this, "engineType", data);
                break;
            case 212: // 版本类型
                // The raw value is stored as the edition type, and its converted form is
                // persisted; for example, data "2" stores 5 under "currentLanguageAbility".
                Constants.EDITION_TYPE = Integer.parseInt(data);
                SharedPreferenceUtil.putInt(App.this, "currentLanguageAbility", convertLanguageAbility(Integer.parseInt(data)));
                break;
            default:
                break;
        }
    }

    public void setOnToppalTimeCallback(OnToppalTimeCallback callback) {
        timeCallback = callback;
    }


    /**
     * post task to the ui thread handler.
     *
     * @param r task to be run
     * @param delay 0 for post, > 0 for postDelayed
     */
    public static boolean runOnUiGround(Runnable r, long delay) {
        if (delay > 0) {
            // Returns Handler's result, which is false when the main looper is quitting and the
            // task was not queued.
            return mUiHandler.postDelayed(r, delay);
        } else {
            return mUiHandler.post(r);
        }
    }

    /**
     * Bound to the main looper, so every Runnable posted through runOnUiGround runs on the UI
     * thread.
     */
    protected static Handler mUiHandler = new Handler(Looper.getMainLooper());

    public static void removeUiGroundCallback(Runnable r) {
        mUiHandler.removeCallbacks(r);
    }

    @Override
    public boolean showDownloadDialog(long size, boolean isForce, long version) {
        // Each TxzSelfMarketingManager callback is delegated to ActivateManager, and its boolean
        // result is returned to the manager unchanged.
        return ActivateManager.getInstance().download(size, isForce, version);
    }

    @Override
    public void notifyLoadingState() {
        ActivateManager.getInstance().notifyCoreIsRestart();
    }

    @Override
    public boolean showChangeLangDialog() {
        return ActivateManager.getInstance().notifyShowChangeLangDialog();
    }

    @Override
    public boolean showOkDialog() {
        return ActivateManager.getInstance().notifyShowOkDialog();
    }

    /**
     * Maps 1 to 1, 2 to 5, 3 to 7, and 0 or any other value to 0.
     */
    public static int convertLanguageAbility (int ability) {
        switch(ability) {
            case 1:
                return 1;
            case 2:
                return 5;
            case 3:
                return 7;
            case 0:
            default:
                return 0;
        }
    }

}
