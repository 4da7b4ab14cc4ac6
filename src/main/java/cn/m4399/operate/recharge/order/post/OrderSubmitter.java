package cn.m4399.operate.recharge.order.post;

import android.support.v4.app.FragmentActivity;

import cn.m4399.operate.ActivatedResult;
import cn.m4399.operate.PayChannel;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.HttpClient;

/**
 * Posts the order to the pay server. Its answer holds the server's order ("order") and what the
 * channel pays with; the order's result is inquired at the pay server's display address.
 */
public class OrderSubmitter {
    static final String SUBMIT_URL = "https://pay.example/sdk_pay_order.php";

    public void submit(FragmentActivity activity, PayChannel channel, final ResultCallback<ActivatedResult> callback) {
        HttpClient.post().url(SUBMIT_URL).params(OrderParams.create(channel))
                .execute(ActivatedResult.class, new ResultCallback<ActivatedResult>() {
                    @Override
                    public void onResult(AlResult<ActivatedResult> result) {
                        if (result.success()) {
                            // The inquiry address is set only on success and before the callback
                            // runs, so the next step inquires this order. A failure leaves the
                            // previous address.
                            RechargeManager.getInstance().getStatus().setUrl(RechargeManager.INQUIRY_URL
                                    + "?ac=display&porder=" + result.data().getJson().optString("order"));
                        }
                        callback.onResult(result);
                    }
                });
    }
}
