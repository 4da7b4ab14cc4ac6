package cn.m4399.operate;

import cn.m4399.operate.recharge.RechargeManager;

/** Whether a channel takes coupons, as the pay config says. */
public class CouponUtils {
    public static boolean isSupported(String channelId) {
        PayOrder order = RechargeManager.getInstance().getPayConfig().find(channelId);
        // A channel not found in the pay config counts as not taking coupons.
        return order != null && !order.rejectsCoupon();
    }

    public static boolean isCouponInapplicable(String channelId) {
        return !isSupported(channelId);
    }
}
