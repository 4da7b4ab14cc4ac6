package cn.m4399.operate.provider;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.EmptyResponse;
import cn.m4399.operate.support.network.HttpClient;

/**
 * The coupon delay of the logged-in player: the seconds until the coupon of this login can be
 * received (0: it is received). {@link #fetch} hands on the answer as it came.
 */
public class DelayConfig {
    private static final String DELAY_URL = "https://m.api.example/openapiv2/coupon-delay.html";

    private int delaySeconds;

    public void fetch(final ResultCallback<EmptyResponse> callback) {
        HttpClient.getInstance().url(DELAY_URL)
                .param("state", AccountProvider.getInstance().getUser().state)
                .param("game_key", OperateCenter.getInstance().getConfig().getGameKey())
                .execute(new ResultCallback<EmptyResponse>() {
                    @Override
                    public void onResult(AlResult<EmptyResponse> result) {
                        if (result.data() != null) {
                            // A failed answer leaves the last delay in place. An answer with no
                            // "result" object counts as 0, and so does one with no "delay" in it.
                            delaySeconds = result.data().json().optJSONObject("result") == null ? 0
                                    : result.data().json().optJSONObject("result").optInt("delay");
                        }
                        // The caller hears every answer, failed or not, and only after the delay
                        // has been updated.
                        callback.onResult(result);
                    }
                });
    }

    /**
     * This is 0 until the first answer with data comes in.
     */
    public int getDelaySeconds() {
        return delaySeconds;
    }
}
