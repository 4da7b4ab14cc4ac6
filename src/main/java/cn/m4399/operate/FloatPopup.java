package cn.m4399.operate;

import org.json.JSONObject;

/**
 * A floating anti-addiction popup of the heartbeat answer (PhoneBindModel), kept under its key.
 */
public class FloatPopup {
    public String key;

    public void fromJson(JSONObject json) {
        key = json.optString("key");
    }
}
