/*
 * Pays an order from the Youbi balance. validateOrderId rejects an order that the balance cannot
 * cover. submitOrder checks that the channel still matches the order, then posts a notify request
 * whose stat field decides the outcome. A success is accepted only if the response carries the
 * expected order field; request_unusual asks for a captcha and resubmits; anything else fails with
 * the server's message. doPay records the returned order number in the order history, turns the
 * response into a pay status and refreshes the balance.
 */
package cn.m4399.operate;

import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.recharge.inquire.InquiryResolver;
import cn.m4399.operate.recharge.order.post.OrderCaptcha;
import cn.m4399.operate.recharge.order.post.OrderParams;
import cn.m4399.operate.recharge.status.PayStatusStore;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.HttpClient;

import java.util.Map;

import org.json.JSONObject;

class YoubiPayment extends PayHandler {
    /**
     * Response key holding the order number. verifyOrderUrl requires it for non-coupon orders, and
     * doPay stores it as the order's mark.
     */
    private static final String ORDER_NUM_FIELD = "ordernum";

    private void submitOrderNotify(final FragmentActivity activity,
                                   final PayChannel channel,
                                   final ResultCallback<ActivatedResult> callback) {
        // ac is "coupon" when the channel accepts a coupon and "exchange" otherwise.
        final Map<String, String> fields = OrderParams.create(channel);
        if (channel.isCouponApplicable()) {
            fields.put("ac", "coupon");
        } else {
            fields.put("ac", "exchange");
        }

        HttpClient client = HttpClient.create()
                .url("https://pay.example/sdk_pay_notify.php")
                .params(fields);
        ResultCallback<ActivatedResult> listener = new ResultCallback<ActivatedResult>() {
            @Override
            public void onResult(AlResult<ActivatedResult> notified) {
                // Only a successful request reaches handleNotifyResult. A failed one is reported
                // with the posted fields and handed to the callback unchanged. The loading
                // indicator is dismissed after either branch has called back.
                if (notified.success()) {
                    handleNotifyResult(activity, channel, notified, callback);
                } else {
                    new ErrorReporter()
                            .event("pay.order")
                            .extra("params", String.valueOf(fields))
                            .message(String.valueOf(notified))
                            .code(notified.code())
                            .report();
                    callback.onResult(notified);
                }
                dismissLoading();
            }
        };
        client.execute(ActivatedResult.class, listener);
    }

    @Override
    protected void submitOrder(FragmentActivity activity, PayChannel channel,
                               ResultCallback<ActivatedResult> callback) {
        // A channel that no longer matches the order type and id fails with code 3 before any
        // request is sent. Captcha retries come through here too, so they are checked again.
        if (!channel.matches(orderType, orderId)) {
            AlResult<ActivatedResult> result = new AlResult<>(3, false,
                    ResUtil.getString("m4399_pay_status_failed_coupon_money_abnormal"));
            callback.onResult(result);
        } else {
            submitOrderNotify(activity, channel, callback);
        }
    }

    @Override
    protected AlResult<Void> validateOrderId(String id) {
        // The balance is truncated to an int and must be at least computePayable(). For example, a
        // balance of 10 covers a payable of 10 but not 11. The id argument is not read.
        int balanceInMoney = (int) RechargeManager.getInstance().getYoubiBalance();
        if (balanceInMoney < getOrder().computePayable()) {
            return new AlResult<>(3, false,
                    ResUtil.getString("m4399_pay_impl_youbi_not_affordable"));
        } else {
            return AlResult.OK;
        }
    }

    @Override
    protected boolean verifyOrderUrl(JSONObject result) {
        // Coupon orders must carry a non-empty "order" field, others a non-empty ordernum. Both
        // are top-level keys, since a one-key path resolves to the response itself.
        if (getOrder().isCouponApplicable()) {
            return new ResponseValidator()
                    .nonEmpty("order")
                    .validate(result);
        } else {
            return new ResponseValidator()
                    .nonEmpty(ORDER_NUM_FIELD)
                    .validate(result);
        }
    }

    @Override
    protected void doPay(FragmentActivity hostActivity,
                         JSONObject serverResponse,
                         ResultCallback<PayStatusStore> callback) {
        // A missing ordernum is stored as an empty mark.
        getOrder().setMark(serverResponse.optString(ORDER_NUM_FIELD));
        getOrderHistory().add(getOrder());

        // The response is parsed with the resolver obtained for "0", and its status is forwarded
        // before the balance refresh starts.
        AlResult<Void> status = InquiryResolver.parserFor("0").parse(serverResponse);
        callback.onResult(toPayStatus(status));

        RechargeManager.getInstance().refresh();
    }

    private void handleNotifyResult(final FragmentActivity hostActivity,
                                    final PayChannel channel,
                                    final AlResult<ActivatedResult> notifyResult,
                                    final ResultCallback<ActivatedResult> callback) {
        JSONObject result = notifyResult.data().getJson();
        // A missing stat counts as error and falls to the default branch. The message joins msg
        // and error_msg; for example, "" and "limit" give "limit". It is replaced by the
        // parse-error text only when both are empty, and it is used only in the default branch.
        String status = result.optString("stat", "error");
        String message = result.optString("msg", "") + result.optString("error_msg", "");
        if (TextUtils.isEmpty(message)) {
            message = ResUtil.getString("m4399_network_error_parse");
        }
        switch (status) {
            case "success":
                // Even with stat success, a response lacking the expected order field fails with
                // code 3.
                if (verifyOrderUrl(result)) {
                    callback.onResult(notifyResult);
                } else {
                    callback.onResult(new AlResult<ActivatedResult>(3, false,
                            ResUtil.getString("m4399_pay_status_failed_details_e_data")));
                }
                break;

            case "request_unusual":
                // 验证码逻辑
                new OrderCaptcha(hostActivity) {
                    @Override
                    protected void onCaptchaResult(int inputCode) {
                        // Cancelling yields code 1. Resubmitting goes back through submitOrder's
                        // channel check and a fresh notify request, which may show the captcha
                        // again.
                        if (inputCode == 1) {
                            // 未输入验证码，取消本次支付
                            callback.onResult(new AlResult<ActivatedResult>(1, false,
                                    ResUtil.getString("m4399_pay_captcha_msg_evaded")));
                        } else {
                            // 重新发起请求
                            YoubiPayment.this.submitOrder(hostActivity, channel, callback);
                        }
                    }
                }.show();
                break;

            default:
                callback.onResult(new AlResult<ActivatedResult>(3, false,
                        message, notifyResult.data()));
                break;
        }
    }
}
