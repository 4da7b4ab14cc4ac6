package cn.m4399.operate;

import org.json.JSONObject;

/**
 * A tip popup of the heartbeat answer (PhoneBindModel), kept under its key.
 */
public class TipPopup {
    public String key;

    public void parse(JSONObject json) {
        // A missing key gives an empty string, never null.
        key = json.optString("key");
    }
}
