package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.recharge.channel.inflate.CouponLoadCallback;
import cn.m4399.operate.recharge.coupon.CouponProvider;
import cn.m4399.operate.recharge.coupon.CouponRule;
import cn.m4399.operate.support.network.ResponseParser;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** Loads the coupons the player can claim for this game, which the pay page offers in its coupon list. */
public class CouponLoader {
    /** The coupons to claim. */
    public static class Result implements ResponseParser {
        public final List<CouponRule> coupons = new ArrayList<>();

        @Override
        public boolean isSuccess(int code, JSONObject body) {
            return body.optInt("code", code) == 200;
        }

        @Override
        public void parse(JSONObject json) {
            JSONArray list = json.optJSONArray("coupons");
            for (int i = 0; list != null && i < list.length(); i++) {
                coupons.add(new CouponRule(list.optJSONObject(i)));
            }
        }
    }

    public static void load(Activity activity, CouponLoadCallback callback) {
        CouponProvider.request("claimable").execute(Result.class, callback);
    }
}
