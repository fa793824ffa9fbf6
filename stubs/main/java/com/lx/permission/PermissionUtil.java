package com.lx.permission;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN for the permission library (no registry here serves it): checks the permissions and
 * tells the callback whether all are granted or which are not. It shows no request dialog.
 */
public class PermissionUtil {

    public static void request(Context context, String[] permissions, PermissionCallback callback) {
        List<String> denied = new ArrayList<>();
        if (permissions != null) {
            for (String p : permissions) {
                if (context.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) {
                    denied.add(p);
                }
            }
        }
        if (denied.isEmpty()) {
            callback.onPermissionGranted();
        } else {
            callback.onPermissonReject(denied.toArray(new String[0]));
        }
    }
}
