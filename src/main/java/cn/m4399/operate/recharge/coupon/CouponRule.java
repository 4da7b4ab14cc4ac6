package cn.m4399.operate.recharge.coupon;

import org.json.JSONObject;

/**
 * One of the player's coupons: it takes quota yuan off an order of at least threshold yuan, until
 * it expires; its corner label (iconTitle) shows on the pay page, exclusive when iconType is 1.
 */
public class CouponRule {
    public final String id;
    public final String name;
    public final int quota;
    public final int threshold;
    public final String iconTitle;
    public final int iconType;
    public final long expireTime;
    private final boolean usable;

    public CouponRule(JSONObject json) {
        id = json.optString("id");
        name = json.optString("name");
        quota = json.optInt("quota");
        threshold = json.optInt("threshold");
        iconTitle = json.optString("icon_title");
        iconType = json.optInt("icon_type");
        expireTime = json.optLong("expire");
        usable = json.optBoolean("usable", true);
    }

    /** Usable and not expired. */
    public boolean isUsable() {
        return usable && (expireTime == 0 || expireTime * 1000 > System.currentTimeMillis());
    }

    /** Whether the coupon pays the whole of this money. */
    public boolean isApplicableTo(int money) {
        return isUsable() && quota >= money;
    }
}
