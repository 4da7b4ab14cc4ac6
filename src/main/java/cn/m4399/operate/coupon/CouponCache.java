package cn.m4399.operate.coupon;

import cn.m4399.operate.Prefs;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The coupon states the user center page has reported, kept in the SDK's preferences as
 * {"&lt;uid&gt;-&lt;coupon key&gt;": state}.
 */
public class CouponCache {
    private static final String KEY_COUPON_CACHE = "key_coupon_cache";

    private final JSONObject data;

    public CouponCache() {
        JSONObject saved;
        try {
            // Without a saved value the cache starts empty, and unreadable saved text starts it
            // empty too, instead of throwing.
            saved = new JSONObject(Prefs.getString(KEY_COUPON_CACHE, "{}"));
        } catch (JSONException e) {
            saved = new JSONObject();
        }
        data = saved;
    }

    public JSONObject getData() {
        // The live object: changes persist only after save().
        return data;
    }

    public void save() {
        Prefs.putString(KEY_COUPON_CACHE, data.toString());
    }
}
