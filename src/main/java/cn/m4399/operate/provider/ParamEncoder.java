package cn.m4399.operate.provider;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Encodes a private value (a phone number) for a request parameter: the URL-safe Base64 of the
 * key followed by the value, so the number does not stand in the request as typed.
 */
public class ParamEncoder {
    public static String encode(String key, String value) {
        // URL_SAFE uses '-' and '_' in place of '+' and '/'. NO_WRAP leaves out line breaks. A
        // null key or value is encoded as the text "null".
        return Base64.encodeToString((key + value).getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP);
    }
}
