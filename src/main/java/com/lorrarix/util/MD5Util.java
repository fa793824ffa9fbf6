/*
 * Hashes a string's UTF-8 bytes, or a file's contents streamed in 8 KB blocks, with MD5, and turns
 * the 16-byte digest into 32 lower-case hex characters through hex.
 */
package com.lorrarix.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * Lower-case hex MD5 of a text or of a file's bytes; null when the file cannot be read.
 */
public class MD5Util {

    /**
     * A null text throws inside the try, so this returns null rather than failing.
     */
    public static String generateMD5(String text) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8")));
        } catch (Exception e) {
            return null;
        }
    }

    public static String generateMD5(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                md.update(buf, 0, n);
            }
            return hex(md.digest());
        } catch (Exception e) {
            LogUtil.e("MD5Util", "generateMD5 " + file, e);
            return null;
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // b & 0xff gives 0 to 255, so -1 prints as ff and 10 as 0a, always as two digits.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
