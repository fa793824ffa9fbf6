/*
 * Keeps a blacklist of rejected APK builds and rolls a failed package, and possibly its paired
 * package, back to backup APKs. init loads the blacklist JSON from storage, registers a
 * permission-guarded receiver for the rollback action, and reinstalls any APK paths left in the
 * flag file by an unfinished rollback. A rollback request picks backups from the rollback
 * directory by package-name and MD5 filename prefixes and uninstalls each one's package through
 * UninstallManager. Only after every uninstall succeeds does it write the paths to the flag file
 * and install them through PackageManager. canUpdate then rejects any content whose MD5 is in the
 * blacklist.
 */
package com.lorrarix.appupdatecenter.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lorrarix.appupdatecenter.bean.BlackItem;
import com.lorrarix.appupdatecenter.bean.Content;
import com.lorrarix.appupdatecenter.utils.FileUtil;
import com.lorrarix.appupdatecenter.utils.MD5Utils;
import com.lorrarix.ui.activity.SdkEmptyActivity;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static com.lorrarix.appupdatecenter.component.update.UpdateServiceImplV2.COM_LORRARIX_SMARTADAPTER;
import static com.lorrarix.appupdatecenter.component.update.UpdateServiceImplV2.COM_LORRARIX_TXZ;
import static com.lorrarix.appupdatecenter.component.update.UpdateServiceImplV2.SDCARD_TXZ_ROLLBACK;
import static com.lorrarix.appupdatecenter.component.update.UpdateServiceImplV2.SDCARD_TXZ_UPDATE_CACHE;

public class RollbackManager {
    private static final String TAG = "RollbackManager";
    /**
     * Created eagerly; init must run before any rollback broadcast, since rollback and the service
     * launchers use mContext.
     */
    private static final RollbackManager sRollbackManager = new RollbackManager();
    private Context mContext;
    /**
     * Stays null when init finds no blacklist file or the file parses to null; rollback creates it
     * on demand. Entries are appended when uninstalls are queued, whatever their outcome.
     */
    private List<BlackItem> mBlackItemList;

    public static RollbackManager getInstance() {
        return sRollbackManager;
    }
    /**
     * JSON array of BlackItem; read once by init and rewritten in full at the end of each rollback
     * that found backups.
     */
    public final static String SDCARD_TXZ_BLACK_LIST = "/sdcard/txz/blackList";
    /**
     * Holds the APK paths still to install, joined by SPLIT_FLAG. It is written once all
     * uninstalls succeed and deleted once all installs succeed. UninstallManager also deletes it
     * when user action is needed or a user-driven uninstall ends.
     */
    public final static String SDCARD_TXZ_ROLLBACK_FLAG = "/sdcard/txz/rollbackFlag";
    public final static String APP_UPDATE_CENTER_ROLLBACK = "appUpdateCenter.rollback";
    /** Only apps holding this signature permission (the core and the adapter) may ask for a rollback. */
    public final static String PERMISSION_ROLLBACK = "com.lorrarix.aipal.permission.APP_UPDATE_CENTER_ROLLBACK";
    /**
     * Separator inside the flag file, e.g. two paths are stored as "a.apk####b.apk".
     */
    public static final String SPLIT_FLAG = "####";

    /**
     * init registers this receiver with PERMISSION_ROLLBACK, so only broadcasters holding that
     * permission reach rollback.
     */
    RollbackReceiver mRollbackReceiver = new RollbackReceiver();

    class RollbackReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The extra names the failed package; rollback only finds a partner package for the
            // two paired packages.
            String packageName = intent.getStringExtra("packageName");
            Log.d(TAG, "onReceive: " + packageName);
            rollback(packageName);
        }
    }

    //判断这个内容是否可以更新
    public boolean canUpdate(Content content) {
        // With no blacklist loaded, or an empty one, everything may update.
        if (mBlackItemList == null || mBlackItemList.size() == 0) {
            return true;
        }
        for (BlackItem item : mBlackItemList) {
            // Case-sensitive match. Entries added by rollback hold uppercased MD5s, so a content
            // MD5 in lowercase would not match them.
            if (content.getMd5().equals(item.getMd5())) {
                return false;
            }
        }
        return true;
    }

    public void init(Context context) {
        mContext = context;
        //初始化黑名单
        File file = new File(SDCARD_TXZ_BLACK_LIST);
        if (file.exists()) {
            String blackListJson = FileUtil.readFileWithByte(new File(SDCARD_TXZ_BLACK_LIST));
            Type type = new TypeToken<List<BlackItem>>() {
            }.getType();
            // Gson returns null for an empty file, which canUpdate treats as having no blacklist.
            mBlackItemList = new Gson().fromJson(blackListJson, type);
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(APP_UPDATE_CENTER_ROLLBACK);
        mContext.registerReceiver(mRollbackReceiver, intentFilter, PERMISSION_ROLLBACK, null);

        // Recovery step: a flag file still present means an earlier rollback uninstalled the
        // packages but not every install reported success.
        File rollbackFlagFile = new File(SDCARD_TXZ_ROLLBACK_FLAG);
        if (!rollbackFlagFile.exists()) {
            return;
        }
        String content = FileUtil.readFileWithByte(rollbackFlagFile);
        if (TextUtils.isEmpty(content)) {
            return;
        }
        String[] apkPaths = content.split(SPLIT_FLAG);
        if (apkPaths != null && apkPaths.length > 0) {
            // Shared by all callbacks; only when successes equal the number of paths is the flag
            // removed and the adapter service started. Any failure leaves the flag in place, so
            // the next init tries again.
            AtomicInteger installSuccessCount = new AtomicInteger(0);
            for (String apkPath : apkPaths) {
                PackageManager.getInstance().install(apkPath, new PackageManager.InstallResultCallback() {
                    @Override
                    public void onSuccess(PackageManager.InstallResult installResult) {
                        Log.d(TAG, "onSuccess: " + installResult.toString() + " " + installSuccessCount.get());
                        //需要等所有的event都更新完成后，才重启adapter
                        installSuccessCount.getAndIncrement();
                        if (installSuccessCount.get() == apkPaths.length) {
                            FileUtil.delete(new File(SDCARD_TXZ_ROLLBACK_FLAG));
                            startAdapterService();
                        }
                    }

                    @Override
                    public void onFailed(PackageManager.InstallResult installResult) {
                        Log.d(TAG, "onFailed: " + installResult.toString());
                    }
                });
            }
        }
    }

    /**
     * True only while rollback's synchronous part runs; the uninstalls and installs it starts
     * finish later on other threads.
     */
    public boolean isRollback() {
        return isRollback;
    }

    private boolean isRollback = false;

    private void rollback(String packageName) {

        // Drops a request that arrives while another is still inside this method.
        if (isRollback) {
            return;
        }
        isRollback = true;

        try {
            //获取失败的apk的md5
            PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(packageName, 0);
            String apkPath = packageInfo.applicationInfo.sourceDir;
            String failApkName = MD5Utils.generateMD5(new File(apkPath)).toUpperCase();

            // The two packages are partners of each other. Any other package name leaves
            // targetApkPackage null.
            String targetApkPackage = null;
            if (TextUtils.equals(COM_LORRARIX_TXZ, packageName)) {
                targetApkPackage = COM_LORRARIX_SMARTADAPTER;
            } else if (TextUtils.equals(COM_LORRARIX_SMARTADAPTER, packageName)) {
                targetApkPackage = COM_LORRARIX_TXZ;
            }

            PackageInfo targetPackageInfo = mContext.getPackageManager().getPackageInfo(targetApkPackage, 0);
            String targetApkPath = targetPackageInfo.applicationInfo.sourceDir;
            String rollbackApkMD5 = MD5Utils.generateMD5(new File(targetApkPath)).toUpperCase();

            boolean getFailApk = false;
            List<RollbackInfo> rollbackInfoList = new ArrayList<>();
            //根据packageName和md5 查看有没有对应的备份apk文件
            File[] list = new File(SDCARD_TXZ_ROLLBACK).listFiles();
            if (list != null && list.length != 0) {
                for (File file : list) {
                    if (file.isFile() && file.getName().startsWith(packageName + "_" + failApkName + "_" + rollbackApkMD5)) {
                        //找到了完整备份，它优先于之前找到的单独备份
                        getFailApk = true;
                        // The full backup replaces any single fallback seen earlier in the
                        // listing.
                        rollbackInfoList.clear();
                        rollbackInfoList.add(new RollbackInfo(file.getAbsolutePath(), packageName, failApkName));
                        break;
                    } else if (file.isFile() && rollbackInfoList.isEmpty() && file.getName().startsWith(packageName + "_" + failApkName)) {
                        //回滚当前的apk，继续查找完整备份
                        rollbackInfoList.add(new RollbackInfo(file.getAbsolutePath(), packageName, failApkName));
                    }
                }

                //获取备份adapter文件
                if (getFailApk) {
                    // For a full backup, the partner's matching file starts "B_Y_X". If none
                    // exists, only the failed package is rolled back.
                    for (File file : list) {
                        if (file.isFile() && file.getName().startsWith(targetApkPackage + "_" + rollbackApkMD5 + "_" + failApkName)) {
                            rollbackInfoList.add(new RollbackInfo(file.getAbsolutePath(), targetApkPackage, rollbackApkMD5));
                            break;
                        }
                    }
                }

                // Collects the backup paths of packages whose uninstall succeeded, in callback
                // order, for the flag file.
                StringBuilder stringBuilder = new StringBuilder();

                AtomicInteger unInstallSuccessCount = new AtomicInteger(0);
                if (mBlackItemList == null) {
                    mBlackItemList = new ArrayList<>();
                }
                boolean needStartAdapterService = false;
                for (final RollbackInfo rollbackInfo : rollbackInfoList) {
                    // Depends only on the failed package, so it has the same value in every pass;
                    // the adapter service is restarted only when the adapter itself failed.
                    if (COM_LORRARIX_SMARTADAPTER.equals(packageName)) {
                        needStartAdapterService = true;
                    }
                    final boolean finalNeedStartAdapterService = needStartAdapterService;
                    // Uninstalls run one at a time inside UninstallManager; these callbacks fire
                    // later, after rollback has returned.
                    UninstallManager.getInstance().unInstall(rollbackInfo.packageName, new UninstallManager.UninstallResultCallback() {
                        @Override
                        public void onSuccess(UninstallManager.UnInstallResult unInstallResult) {
                            Log.d(TAG, "onSuccess: " + unInstallResult.toString());
                            stringBuilder.append(rollbackInfo.apkPath).append(SPLIT_FLAG);
                            Log.d(TAG, "rollback: " + stringBuilder.toString());
                            unInstallSuccessCount.incrementAndGet();
                            Log.d(TAG, "onSuccess: " + unInstallSuccessCount.get() + ":" + rollbackInfoList.size());
                            //卸载成功删除更新记录
                            deleteUpdateRecord(unInstallResult.getUnInstallTask().getPackageName());
                            // If any uninstall fails, the count never reaches the list size, so
                            // nothing is reinstalled and no flag is written.
                            if (unInstallSuccessCount.get() == rollbackInfoList.size()) {
                                //删除最后的分割符号
                                stringBuilder.delete(stringBuilder.length() - SPLIT_FLAG.length(), stringBuilder.length());

                                //所有备份的文件卸载成功记录 需要安装的apk路径
                                FileUtil.writeFile(new File(SDCARD_TXZ_ROLLBACK_FLAG), stringBuilder.toString());

                                final AtomicInteger installSuccessCount = new AtomicInteger(0);
                                //卸载成功 再安装需要回滚的文件
                                for (RollbackInfo rollbackInfo : rollbackInfoList) {
                                    //需要等所有的apk安装完成后 再重启adapter
                                    PackageManager.getInstance().install(rollbackInfo.apkPath, rollbackInfo.packageName, new PackageManager.InstallResultCallback() {
                                        @Override
                                        public void onSuccess(PackageManager.InstallResult installResult) {
                                            Log.d(TAG, "onSuccess: " + installResult.toString() + " " + installSuccessCount.get());
                                            installSuccessCount.getAndIncrement();
                                            // The flag is deleted only after every install has
                                            // succeeded.
                                            if (installSuccessCount.get() == rollbackInfoList.size()) {
                                                FileUtil.delete(new File(SDCARD_TXZ_ROLLBACK_FLAG));
                                                if (finalNeedStartAdapterService) {
                                                    startAdapterService();
                                                }
                                            }
                                        }

                                        @Override
                                        public void onFailed(PackageManager.InstallResult installResult) {
                                            Log.d(TAG, "onFailed: " + installResult.toString());
                                        }
                                    });
                                }
                            }
                        }

                        @Override
                        public void onFailed(UninstallManager.UnInstallResult unInstallResult) {
                            Log.d(TAG, "onFailed: " + unInstallResult.toString());
                        }
                    });

                    //将回滚的包名和md5写入黑名单中
                    BlackItem blackItem = new BlackItem(rollbackInfo.packageName, rollbackInfo.md5);
                    // Blacklisted immediately, before the uninstall result is known.
                    mBlackItemList.add(blackItem);
                }
                // Saves the whole list, including entries loaded from an earlier file.
                String listStr = new Gson().toJson(mBlackItemList);
                FileUtil.writeFile(new File(SDCARD_TXZ_BLACK_LIST), listStr);
            } else {
                // Reached when the rollback directory is missing or empty; nothing is uninstalled
                // or blacklisted.
                Log.d(TAG, "rollback: " + "backup is empty");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            // Runs on return, while callbacks may still be pending.
            isRollback = false;
        }
    }


    /**
     * Builds an explicit intent for the adapter's service action. It is wrapped as DATA_SERVICE in
     * an intent aimed at the adapter's SdkEmptyActivity, and startActivityByEmptyActivity wraps
     * that again in the local SdkEmptyActivity.
     */
    public void startAdapterService() {
        Intent intent = new Intent();
        intent.setClassName(COM_LORRARIX_SMARTADAPTER, "com.lorrarix.ui.activity.SdkEmptyActivity");
        Intent serviceIntent = new Intent("com.lorrarix.smartadapter.service.TXZService");
        serviceIntent.setPackage(COM_LORRARIX_SMARTADAPTER);
        intent.putExtra(SdkEmptyActivity.KEY_DATA, SdkEmptyActivity.DATA_SERVICE).putExtra(SdkEmptyActivity.KEY_INTENT, serviceIntent);
        startActivityByEmptyActivity(intent);
    }

    public void startActivityByEmptyActivity(Intent intent) {
        Intent emptyActivityIntent = new Intent(mContext.getApplicationContext(), SdkEmptyActivity.class);
        emptyActivityIntent.putExtra(SdkEmptyActivity.KEY_DATA, SdkEmptyActivity.DATA_ACTIVITY).putExtra(SdkEmptyActivity.KEY_INTENT, intent);
        // Needed because the launch uses the application context, not an activity.
        emptyActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.getApplicationContext().startActivity(emptyActivityIntent);
    }


    private void deleteUpdateRecord(String packageName) {
        // The package name is appended directly to the cache path, with no separator added.
        File file = new File(SDCARD_TXZ_UPDATE_CACHE + packageName);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * One planned rollback step: the backup APK path, the package to uninstall and reinstall, and
     * the MD5 written to the blacklist.
     */
    static class RollbackInfo {
        public RollbackInfo(String apkPath, String packageName, String md5) {
            this.apkPath = apkPath;
            this.packageName = packageName;
            this.md5 = md5;
        }

        String apkPath;
        String packageName;
        String md5;
    }
}
