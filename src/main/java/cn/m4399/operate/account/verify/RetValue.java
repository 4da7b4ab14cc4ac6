package cn.m4399.operate.account.verify;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What a passed captcha hands back to the server: key/value pairs sent, as one JSON object, in the
 * "captcha" parameter of the request that asked for the check.
 */
public class RetValue {
    /**
     * Keeps the order keys were chained in. A key chained twice keeps its last value.
     */
    private final Map<String, String> values = new LinkedHashMap<>();

    public RetValue chain(String key, String value) {
        values.put(key, value);
        return this;
    }

    public String jsonfy() {
        return new JSONObject(values).toString();
    }
}
