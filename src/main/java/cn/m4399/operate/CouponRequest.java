/*
 * load sends the player's state and the game key to the unread-coupon endpoint and reduces the
 * JSON answer to a plain success or failure for the caller.
 */
package cn.m4399.operate;

import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.HttpClient;

/**
 * Asks whether the logged-in player has coupons not yet looked at: the callback succeeds only
 * when the answer counts some.
 */
class CouponRequest {
    private static final String COUPON_URL = "https://m.api.example/openapiv2/coupon-unread.html";

    /**
     * Reads the current user's state and the configured game key while building the request, so
     * both must already be available when this is called.
     */
    void load(final ResultCallback<Void> callback) {
        HttpClient.getInstance().url(COUPON_URL)
                .param("state", AccountProvider.getInstance().getUser().state)
                .param("game_key", OperateCenter.getInstance().getConfig().getGameKey())
                .execute(ActivatedResult.class, new ResultCallback<ActivatedResult>() {
                    @Override
                    public void onResult(AlResult<ActivatedResult> result) {
                        // A missing count reads as 0, so a successful answer without it counts as
                        // having no unread coupons.
                        boolean unread = result.success() && result.data().getJson().optInt("count") > 0;
                        // A failed request and a zero count both end as a failed result, carrying
                        // the request's own code and message.
                        callback.onResult(unread ? AlResult.OK : new AlResult<Void>(result.code(), false, result.message()));
                    }
                });
    }
}
