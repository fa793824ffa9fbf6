package com.lorrarix.appupdatecenter.utils;

public class JNIHelper {
    static {
        System.loadLibrary("native-lib");
    }

    private static JNIHelper INSTANCE = new JNIHelper();

    /**
     * A native method that is implemented by the 'native-lib' native library,
     * which is packaged with this application.
     */
    public native int patch(String old_apk_path, String patch_path, String new_apk_path);

    public native int diff(String old_apk_path, String new_apk_path, String output_patch_path);

    private JNIHelper() {
    }

    public static JNIHelper getINSTANCE() {
        return INSTANCE;
    }
}
