/*
 * Turns a string into DES ciphertext, rebuilding the cipher and key from the fixed KEY on every
 * call.
 */
package com.yk.weixinmp.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES加密，结果为URL安全的Base64，用于链接中的业务主键
 */
public class DESUtil {

    private static final String KEY = "yk_weixin";

    public static String encrypt(String data) {
        try {
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES")
                    .generateSecret(new DESKeySpec(KEY.getBytes(StandardCharsets.UTF_8))));
            // A null data throws here inside the try and is rethrown wrapped in RuntimeException.
            byte[] bytes = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));
            // Dropping padding shortens the text: an 8-byte ciphertext gives 11 characters instead
            // of 12.
            return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
