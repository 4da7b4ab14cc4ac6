/*
 * Toggles the claim view under the pay page's root when a coupon load finishes, and on a click
 * hands the loaded result to a CouponDialogOpener.
 */
package cn.m4399.operate.recharge.channel.inflate;

import android.app.Activity;
import android.view.View;

import cn.m4399.operate.CouponLoader;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.ResultCallback;

/** Shows the pay page's "get coupons" entry while there are coupons to claim; it opens their list. */
public class CouponLoadCallback implements ResultCallback<CouponLoader.Result> {
    final CouponInflater inflater;
    final View view;
    final Activity activity;

    CouponLoadCallback(CouponInflater inflater, View root, Activity activity) {
        this.inflater = inflater;
        this.view = root;
        this.activity = activity;
    }

    @Override
    public void onResult(AlResult<CouponLoader.Result> result) {
        View claim = view.findViewById(ResUtil.id("m4399_pay_coupon_claim"));
        // The view shows only when the load succeeded with at least one coupon. A failed or empty
        // load hides it and clears its click listener, so no opener from an earlier result stays
        // attached.
        boolean some = result.success() && !result.data().coupons.isEmpty();
        claim.setVisibility(some ? View.VISIBLE : View.GONE);
        claim.setOnClickListener(some ? new CouponDialogOpener(this, result) : null);
    }
}
