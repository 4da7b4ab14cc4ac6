package cn.m4399.operate.recharge.coupon;

import org.json.JSONException;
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
        // A coupon counts as usable unless the server says otherwise.
        usable = json.optBoolean("usable", true);
    }

    protected CouponRule(CouponRule rule) {
        id = rule.id;
        name = rule.name;
        quota = rule.quota;
        threshold = rule.threshold;
        iconTitle = rule.iconTitle;
        iconType = rule.iconType;
        expireTime = rule.expireTime;
        usable = rule.usable;
    }

    /** A coupon taking discount yuan off an order of at least threshold yuan. */
    public static CouponSelector.Coupon create(int threshold, int discount) {
        return createFlagged(threshold, discount, true);
    }

    public static CouponSelector.Coupon createFlagged(int threshold, int discount, boolean usable) {
        try {
            // Only threshold, quota and usable are set; expire reads as 0, so the coupon never
            // expires.
            return new CouponSelector.Coupon(new CouponRule(new JSONObject().put("threshold", threshold)
                    .put("quota", discount).put("usable", usable)));
        } catch (JSONException e) {
            // Cannot happen with fixed keys and int values; it is rethrown unchecked so callers
            // need no try.
            throw new IllegalArgumentException(e);
        }
    }

    /** Usable and not expired. */
    public boolean isUsable() {
        // expireTime is in seconds and 0 means no expiry. For example, expire 1000 is compared as
        // 1000000 ms.
        return usable && (expireTime == 0 || expireTime * 1000 > System.currentTimeMillis());
    }

    /** Whether the coupon pays the whole of this money. */
    public boolean isApplicableTo(int money) {
        return isUsable() && quota >= money;
    }
}
