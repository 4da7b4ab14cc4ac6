package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.recharge.channel.inflate.CouponLoadCallback;
import cn.m4399.operate.recharge.coupon.CouponProvider;
import cn.m4399.operate.support.network.ResponseParser;

import org.json.JSONObject;

/** Loads the coupons the player can claim for this game, which the pay page offers in its coupon list. */
public class CouponLoader {
    /** The coupons to claim. */
    public static class Result implements ResponseParser {
        public final CouponProvider.CouponList coupons = new CouponProvider.CouponList();

        @Override
        public boolean isSuccess(int code, JSONObject body) {
            // Both the success check and parsing go to the coupon list, so this result reads the
            // body exactly as CouponList does.
            return coupons.isSuccess(code, body);
        }

        @Override
        public void parse(JSONObject json) {
            coupons.parse(json);
        }
    }

    public static void load(Activity activity, CouponLoadCallback callback) {
        CouponProvider.request("claimable").execute(Result.class, callback);
    }
}
