package com.lorsavio.lib.tool.util;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Request signing for the common headers: HMAC-SHA256 with the shared secret over the header
 * values joined by "&" in the order given, written as lower-case hex.
 */
public class SignUtil {

    /**
     * @return the hex signature of "appId&appType&dataTime&userGuid&tenantId" (a null value is
     * signed as an empty string)
     */
    public static String sign(String secret, String appId, String appType, long dataTime, String userGuid,
                              String tenantId) {
        String content = nullToEmpty(appId) + "&" + nullToEmpty(appType) + "&" + dataTime + "&"
                + nullToEmpty(userGuid) + "&" + nullToEmpty(tenantId);
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] digest = mac.doFinal(content.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                hex.append(Character.forDigit((b >> 4) & 0xF, 16));
                hex.append(Character.forDigit(b & 0xF, 16));
            }
            return hex.toString();
        } catch (Exception e) {
            // HmacSHA256 is present on every Android version; this only guards the checked
            // exceptions of the JCA API.
            throw new IllegalStateException(e);
        }
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }
}
