package com.lorrarix.aipal.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the activation QR payload (AES, Base64 text the QR can carry) for the phone side that
 * reads it.
 */
public class AESUtils {
    /**
     * PLACEHOLDER: the product's key is not in these files (the phone side that decrypts it is not
     * part of this app); this 16-byte constant stands in for it.
     */
    private static final byte[] KEY = "PLACEHOLDER-KEY!".getBytes(StandardCharsets.UTF_8);

    public static String encrypt(String plain) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
        return Base64.encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }
}
