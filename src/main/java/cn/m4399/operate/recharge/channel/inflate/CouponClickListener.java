package cn.m4399.operate.recharge.channel.inflate;

import android.app.Activity;
import android.view.View;

/** A tap on the pay page's coupon panel opens the coupon picker for the order. */
class CouponClickListener implements View.OnClickListener {
    final CouponInflater inflater;
    final Activity activity;
    final View view;

    CouponClickListener(CouponInflater inflater, Activity activity, View view) {
        this.inflater = inflater;
        this.activity = activity;
        this.view = view;
    }

    @Override
    public void onClick(View v) {
        String current = inflater.getOrder().getCouponId();
        // The picker gets the order's current coupon id, which is null when none is chosen, and
        // the origin's money.
        new CouponPicker(this, activity, inflater.getOrder().origin.money(), current, current).show();
    }
}
