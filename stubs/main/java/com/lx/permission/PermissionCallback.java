package com.lx.permission;

/**
 * STAND-IN for the permission library's callback (no registry here serves the library).
 */
public interface PermissionCallback {
    void onPermissionGranted();

    void onPermissonReject(String[] permission);

    void shouldShowRational(String[] permission, boolean haveReject);
}
