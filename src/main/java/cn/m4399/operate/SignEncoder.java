package cn.m4399.operate;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/** Puts the server's sign into the Alipay pay string: URL-encoded. */
public class SignEncoder {
    public static String encode(String sign) {
        try {
            // Every Java platform has UTF-8, so the fallback is not reached. For example, "a+b="
            // becomes "a%2Bb%3D".
            return URLEncoder.encode(sign, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return sign;
        }
    }
}
