package cn.m4399.operate;

import org.json.JSONObject;

/**
 * An anti-addiction dialog popup (also the offline dialog) of the heartbeat answer (PhoneBindModel), kept under its key.
 */
public class DialogPopup {
    /**
     * Filled only by fromJson(); null until it runs.
     */
    public String key;

    public void fromJson(JSONObject json) {
        // optString gives an empty string, not null, when "key" is missing.
        key = json.optString("key");
    }
}
