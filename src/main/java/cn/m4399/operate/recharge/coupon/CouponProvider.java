/*
 * Keeps the latest CouponList fetched from the coupon endpoint; hasCoupons, find and filterCoupons
 * all read whichever list is current. requestNewCoupon replaces that list only on a successful
 * answer. Its requests go through RechargeManager.request, so they carry the game key, uid and
 * state, plus an "ac" action.
 */
package cn.m4399.operate.recharge.coupon;

import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Filter;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.HttpClient;
import cn.m4399.operate.support.network.ResponseParser;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** The player's coupons for this game, as the pay server last listed them for an amount. */
public class CouponProvider {
    static final String COUPON_URL = "https://pay.example/sdk_pay_coupon.php";

    /** A list of coupons. */
    public static class CouponList extends ArrayList<CouponRule> implements ResponseParser {
        @Override
        public boolean isSuccess(int code, JSONObject body) {
            // The body's "code" field decides success; when the body has no code, the HTTP status
            // code is compared with 200 instead.
            return body.optInt("code", code) == 200;
        }

        @Override
        public void parse(JSONObject json) {
            // A missing or non-array "coupons" field leaves the list empty rather than failing the
            // parse.
            JSONArray coupons = json.optJSONArray("coupons");
            for (int i = 0; coupons != null && i < coupons.length(); i++) {
                add(new CouponRule(coupons.optJSONObject(i)));
            }
        }
    }

    private CouponList coupons = new CouponList();

    public boolean hasCoupons() {
        return !coupons.isEmpty();
    }

    public CouponList getCoupons() {
        return coupons;
    }

    /**
     * Returns the first coupon whose id matches. It returns null when none matches, including for
     * a null couponId, since equals(null) is false.
     */
    public CouponRule find(String couponId) {
        for (CouponRule coupon : coupons) {
            if (coupon.id.equals(couponId)) {
                return coupon;
            }
        }
        return null;
    }

    /**
     * Returns a new list, so callers can change it without touching the stored coupons.
     */
    public List<CouponRule> filterCoupons(Filter<CouponRule> filter) {
        List<CouponRule> found = new ArrayList<>();
        for (CouponRule coupon : coupons) {
            if (filter.accept(coupon)) {
                found.add(coupon);
            }
        }
        return found;
    }

    /** Lists the player's coupons again for an order of this amount; the list changes when the answer came. */
    public void requestNewCoupon(int amount, final ResultCallback<Void> callback) {
        request("list").param("money", String.valueOf(amount)).execute(CouponList.class, new ResultCallback<CouponList>() {
            @Override
            public void onResult(AlResult<CouponList> result) {
                // A failed fetch keeps the previous list, yet the callback is still called with a
                // result built from the fetch result.
                if (result.success()) {
                    coupons = result.data();
                }
                callback.onResult(new AlResult<Void>(result));
            }
        });
    }

    /** A coupon request of the game and player. */
    public static HttpClient request(String action) {
        return RechargeManager.request(COUPON_URL).param("ac", action);
    }
}
