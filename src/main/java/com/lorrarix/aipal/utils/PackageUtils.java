/*
 * Answers questions about installed packages by package name through PackageManager: whether one
 * is installed, and its version name, label and PackageInfo. It also has a helper that closes a
 * stream and swallows errors. When the package is absent, the lookups return an empty string or
 * null instead of throwing.
 */
package com.lorrarix.aipal.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.lorrarix.aipal.App;

import java.io.Closeable;
import java.util.List;

public class PackageUtils {

    private static final String TAG = "PackageUtils";

    private PackageUtils() {
    }

    /**
     * 检查App是否安装
     *
     * @param context 上下文
     * @param pkg     包名
     * @return true, 已安装; false, 未安装
     */
    public static boolean isAppInstalled(Context context, String pkg) {
        // Scans the full installed list instead of looking the name up directly. pkg must be
        // non-null, since pkg.equals is called on it.
        boolean ret = false;
        PackageManager pManager = context.getPackageManager();
        List<PackageInfo> pinfo = pManager.getInstalledPackages(0);
        for (int i = 0; i < pinfo.size(); i++) {
            if (pkg.equals(pinfo.get(i).packageName)) {
                ret = true;
                break;
            }
        }
        LogUtil.d(TAG, "isAppInstalled: " + pkg + "=" + ret);
        return ret;
    }

    /**
     * 获取版本名称
     *
     * @param context 上下文
     * @param pkg     包名
     * @return versionName
     */
    public static String getVersionName(Context context, String pkg) {
        // Returns "" when the package is not installed; PackageInfo.versionName can itself be null
        // when the package declares none.
        String versionName = "";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(pkg, 16384);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * 获取应用名称
     *
     * @param pkg 包名
     * @return 应用名称
     */
    public static String getAppLabel(String pkg) {
        String label = "";
        try {
            // Uses the application instance rather than a passed context, and returns "" when the
            // package is absent.
            PackageManager pm = App.getInstance().getPackageManager();
            ApplicationInfo info = pm.getApplicationInfo(pkg, 0);
            label = info.loadLabel(pm).toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return label;
    }

    /**
     * Every installed package.
     */
    public static List<PackageInfo> getAllAppInfo(Context context) {
        return context.getPackageManager().getInstalledPackages(0);
    }

    /**
     * The installed package pkg, or null when it is not installed.
     */
    public static PackageInfo getAppInfo(Context context, String pkg) {
        try {
            return context.getPackageManager().getPackageInfo(pkg, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * A null argument is ignored and any Exception from close is discarded, so callers can use it
     * in finally blocks without extra handling.
     */
    public static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Exception ignored) {
        }
    }
}
