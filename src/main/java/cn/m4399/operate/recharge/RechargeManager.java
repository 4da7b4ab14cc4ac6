package cn.m4399.operate.recharge;

import cn.m4399.operate.GameInfo;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.HttpClient;
import cn.m4399.operate.support.network.ResponseParser;

import org.json.JSONObject;

/**
 * The recharge side of the SDK, one per process. At start-up it asks the pay server again about
 * the orders {@link RechargeRecorder} kept, and forgets each one the server confirms as paid.
 */
public class RechargeManager {
    private static final String INQUIRY_URL = "https://pay.example/sdk_pay_notify.php";

    private static final RechargeManager instance = new RechargeManager();

    public static RechargeManager getInstance() {
        return instance;
    }

    /** The game, as the SDK config describes it. */
    public GameInfo getGameInfo() {
        return AccountProvider.getInstance().config().game;
    }

    /** Asks about each kept order; one the server reports paid is dropped, the others wait for the next start. */
    public void retryVerifyOrders() {
        for (final String serial : RechargeRecorder.pending()) {
            HttpClient.getInstance().url(INQUIRY_URL)
                    .param("ac", "display")
                    .param("porder", serial)
                    .execute(OrderState.class, new ResultCallback<OrderState>() {
                        @Override
                        public void onResult(AlResult<OrderState> result) {
                            if (result.success() && result.data().paid) {
                                RechargeRecorder.remove(serial);
                            } else {
                                Logger.info("Order %s not confirmed yet: %s", serial, result.message());
                            }
                        }
                    });
        }
    }

    /** The pay server's answer about one order: stat "success" once it knows it, order_stat "1" when paid. */
    private static class OrderState implements ResponseParser {
        boolean paid;

        @Override
        public boolean isSuccess(int code, JSONObject body) {
            return "success".equals(body.optString("stat"));
        }

        @Override
        public void parse(JSONObject json) {
            paid = "1".equals(json.optString("order_stat"));
        }
    }
}
