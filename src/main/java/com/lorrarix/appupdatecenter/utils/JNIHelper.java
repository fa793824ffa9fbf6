/*
 * Builds and applies binary patches between files entirely in memory. Each method reads both
 * inputs whole with Files.readAllBytes and streams the jbsdiff output into a FileOutputStream. Any
 * exception is printed and turned into the failure code. One instance is created eagerly and
 * shared through getINSTANCE.
 */
package com.lorrarix.appupdatecenter.utils;

import io.sigpipe.jbsdiff.Diff;
import io.sigpipe.jbsdiff.Patch;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * bsdiff patches, made and applied by the jbsdiff library. Both methods return 0 on success and
 * -1 on failure.
 */
public class JNIHelper {

    /**
     * Created when the class loads, so getINSTANCE never returns null.
     */
    private static JNIHelper INSTANCE = new JNIHelper();

    /**
     * Writes new_apk_path: old_apk_path with the patch at patch_path applied.
     */
    public int patch(String old_apk_path, String new_apk_path, String patch_path) {
        // The output file is opened, which creates or truncates it, before the inputs are read, so
        // a failed read leaves an empty or partial file at new_apk_path.
        try (OutputStream out = new FileOutputStream(new_apk_path)) {
            Patch.patch(Files.readAllBytes(new File(old_apk_path).toPath()), Files.readAllBytes(new File(patch_path).toPath()), out);
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Argument order is old, new, output; the patch written here is what patch expects as its
     * third argument to rebuild new_apk_path from old_apk_path.
     */
    public int diff(String old_apk_path, String new_apk_path, String output_patch_path) {
        try (OutputStream out = new FileOutputStream(output_patch_path)) {
            Diff.diff(Files.readAllBytes(new File(old_apk_path).toPath()), Files.readAllBytes(new File(new_apk_path).toPath()), out);
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    private JNIHelper() {
    }

    public static JNIHelper getINSTANCE() {
        return INSTANCE;
    }
}
