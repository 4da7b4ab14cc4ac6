package cn.m4399.operate;

import org.json.JSONObject;

/**
 * An anti-addiction message popup of the heartbeat answer (PhoneBindModel), kept under its key.
 */
public class MessagePopup {
    public String key;

    public void fromJson(JSONObject json) {
        // A missing key reads as an empty string.
        key = json.optString("key");
    }
}
