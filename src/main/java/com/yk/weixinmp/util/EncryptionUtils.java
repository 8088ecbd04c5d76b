/*
 * Encrypts text with AES/ECB/PKCS5Padding under the fixed KEY. It returns standard Base64,
 * including + / and = padding, unlike DESUtil.
 */
package com.yk.weixinmp.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES加密
 */
public class EncryptionUtils {

    private static final String KEY = "yk_weixinmp_aes!";

    public static String encrypt(String data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // The UTF-8 bytes of KEY are used directly as the AES key, so their length must be 16, 24
        // or 32.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "AES"));
        return Base64.getEncoder().encodeToString(cipher.doFinal(data.getBytes(StandardCharsets.UTF_8)));
    }
}
