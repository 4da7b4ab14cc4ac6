package cn.m4399.operate.provider;

import java.util.Map;
import java.util.TreeMap;

import cn.m4399.operate.Crypto;

/**
 * Signs a request's parameters: "sign" is the MD5 of the parameters sorted by name as
 * name=value pairs joined by '&', followed by the key.
 */
public class RequestSigner {

    public static Map<String, String> sign(String url, Map<String, String> params, String key) {
        // The TreeMap sorts the names, so the sign does not depend on the caller's map order. The
        // caller's map is not changed.
        Map<String, String> signed = new TreeMap<>(params);
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> param : signed.entrySet()) {
            if (text.length() > 0) {
                text.append('&');
            }
            // A null value is signed as empty. For example, {b=2, a=1} with key k is digested as
            // "a=1&b=2k".
            text.append(param.getKey()).append('=').append(param.getValue() == null ? "" : param.getValue());
        }
        // The key goes only into the digest. It is never sent as a parameter.
        signed.put("sign", Crypto.digest(text.append(key).toString()));
        return signed;
    }
}
