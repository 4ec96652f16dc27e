/*
 * Encrypts text with AES in ECB mode with PKCS5 padding and returns the ciphertext as Base64 text.
 * encryptValues joins its arguments into one string and calls encrypt, which calls encryptBytes
 * and Base64-encodes the result. The key string's bytes are used directly as the AES key, so their
 * length must be 16, 24 or 32 bytes.
 */
package com.lorsavio.lib.tool.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** AES加密工具类 */
public class AesUtil {
    /**
     * NO_WRAP keeps the Base64 output on one line. Key or cipher errors from encryptBytes are
     * passed on to the caller.
     */
    public static String encrypt(String plainStr, String key) throws Exception {
        byte[] encryptBytes = encryptBytes(plainStr, key);
        return new String(Base64.encode(encryptBytes, Base64.NO_WRAP), StandardCharsets.UTF_8);
    }

    /**
     * 拼接参数加密工具，传入秘钥和参数，会自动拼接所有参数并使用指定的秘钥进行加密
     *
     * @param key 加密秘钥
     * @param values 需传入的加密参数，顺序敏感，数量不限
     * @return 加密后的字符串
     */
    public static String encryptValues(String key, Object... values) {
        try {
            StringBuilder sb = new StringBuilder();
            String valueStr;
            // Values are appended in order with no separator, so ("ab", "c") and ("a", "bc")
            // encrypt to the same output.
            for (Object val : values) {
                if (val == null) {
                    valueStr = "";
                } else {
                    valueStr = String.valueOf(val);
                }
                sb.append(valueStr);
            }

            return encrypt(sb.toString(), key);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Any exception, such as a key of the wrong length, is only printed and turns into null,
        // so callers must check for null.
        return null;
    }

    public static byte[] encryptBytes(String content, String keyStr) throws Exception {
        // ECB uses no IV. PKCS5 padding rounds the output up to the next full 16-byte block, so 5
        // input bytes give 16 and 16 input bytes give 32.
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // getBytes() uses the platform default charset. A byte length other than 16, 24 or 32
        // makes cipher.init throw.
        Key key = new SecretKeySpec(keyStr.getBytes(), "AES");

        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] byteContent = content.getBytes("utf-8");
        return cipher.doFinal(byteContent);
    }
}
