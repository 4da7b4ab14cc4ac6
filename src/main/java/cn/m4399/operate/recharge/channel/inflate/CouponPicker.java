/*
 * Handles the choice made in the coupon selector opened from the coupon panel. Switching away from
 * a coupon that was already set reports a stats event. Any real change writes the new coupon id to
 * the order, redraws the panel and the order summary, and tells the host about the current channel
 * again.
 */
package cn.m4399.operate.recharge.channel.inflate;

import android.app.Activity;
import android.text.TextUtils;

import cn.m4399.operate.StatsReporter;
import cn.m4399.operate.recharge.coupon.CouponSelector;

class CouponPicker extends CouponSelector {
    final CouponClickListener listener;
    /**
     * The coupon id the order held when the selector opened, which is used to tell whether the
     * user really changed it.
     */
    final String initialCouponId;

    CouponPicker(CouponClickListener listener,
                 Activity activity, int money, String selected, String initialId) {
        super(activity, money, selected);
        this.listener = listener;
        initialCouponId = initialId;
    }

    @Override
    public void onSelected(String couponId) {
        // Event 53 is reported only when there was an initial coupon and a different one,
        // including none, was chosen.
        if (!TextUtils.isEmpty(initialCouponId) && !initialCouponId.equals(couponId)) {
            StatsReporter.report(53);
        }

        // TextUtils.equals treats two nulls as equal, so closing with the same coupon, or with
        // none both times, changes nothing.
        if (!TextUtils.equals(couponId, initialCouponId)) {
            listener.inflater.getOrder().setCouponId(couponId);

            listener.inflater.updateCouponState(listener.activity, listener.view);
            listener.inflater.showOrderInfo(listener.view);
            // The host is given the unchanged channel id so it can react to the new payable
            // amount.
            listener.inflater.host.onChannelSelected(listener.inflater.getOrder().getChannelId());
        }
    }
}
