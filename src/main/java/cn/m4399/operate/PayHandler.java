/*
 * Base of the pay handlers. startPay checks the channel, obtains an order mark and submits the
 * order to the server. It then hands the server data to the subclass's doPay, or finishes at once
 * when nothing has to be paid. Each outcome passes through deliverResult, which writes the shared
 * status store from RechargeManager, calls the caller's callback, records the serial on success
 * and hides the loader. handleOrderResult files the order into the order history by its status.
 * After the user returns from an external pay app, onResume can poll the server once per handler
 * for the final status.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.recharge.RechargeRecorder;
import cn.m4399.operate.recharge.inquire.InquiryResolver;
import cn.m4399.operate.recharge.inquire.InquiryTask;
import cn.m4399.operate.recharge.order.history.OrderHistory;
import cn.m4399.operate.recharge.order.post.OrderSubmitter;
import cn.m4399.operate.recharge.status.PayStatusStore;
import cn.m4399.operate.support.ActivityChecker;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.ClassFactory;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.ProgressDialog;

import org.json.JSONObject;

/**
 * Base class of the payment handlers, looked up by pay type.
 */
public abstract class PayHandler {
    /**
     * Status code of a failed payment.
     */
    private static final int FAILED_CODE = 3;

    /**
     * Maps a pay type string to the handler class; several types share one handler, e.g. "126" and
     * "136" both use WechatMpRecharge, and "160" to "163" reuse YiKaTongPay.
     */
    private static final ChainedMap<String, Class<? extends PayHandler>> payTypes =
            new ChainedMap<String, Class<? extends PayHandler>>()
                    .chain("0", YoubiPayment.class)
                    .chain("39", WechatWebPay.class)
                    .chain("54", WechatWebPay.class)
                    .chain("55", WechatMpRecharge.class)
                    .chain("77", AliPayHandler.class)
                    .chain("126", WechatMpRecharge.class)
                    .chain("136", WechatMpRecharge.class)
                    .chain("222", YiKaTongPay.class)
                    .chain("160", YiKaTongPay.class)
                    .chain("161", YiKaTongPay.class)
                    .chain("162", YiKaTongPay.class)
                    .chain("163", YiKaTongPay.class);
    /**
     * Decides in onResume whether to poll; volatile, so a write from another thread is seen by the
     * next read.
     */
    protected volatile boolean needInquiry;
    private ProgressDialog loadingDialog;
    /**
     * Set when polling starts and never cleared in this class, so each handler polls at most once.
     */
    private boolean inquiryStarted;
    /**
     * Timestamp in milliseconds, compared with the current time in onResume; 0 means it was never
     * set.
     */
    protected long resumeTime;
    /**
     * orderType and orderId are captured in startPay and checked again in submitOrder. A channel
     * whose payable or coupon changed in the meantime fails with the coupon-money message.
     */
    protected int orderType;
    protected String orderId;

    /**
     * Returns a new handler of the class registered for the pay type, created through
     * ClassFactory.
     */
    public static PayHandler forType(String payType) {
        return ClassFactory.newInstance(payTypes.get(payType));
    }

    final void handleOrderResult(PayChannel order) {
        if (order == null) {
            return;
        }
        OrderHistory history = getOrderHistory();
        // Statuses 0 and 2 store the order and notify the order listener, 1 stores only its
        // record, 3 and 5 store the order, and any other status leaves the history unchanged.
        switch (order.getStatus()) {
            case 0:
            case 2:
                history.put(order);
                // Notify the order listener, if any.
                if (getRechargeManager().getOrderListener() != null) {
                    getRechargeManager().getOrderListener().onOrderUpdated(order);
                }
                break;
            case 1:
                history.putRecord(order.getRecord());
                break;
            case 3:
            case 5:
                history.put(order);
                break;
        }
    }

    protected final RechargeManager getRechargeManager() {
        return RechargeManager.getInstance();
    }

    protected final PayStatusStore getStatusManager() {
        return getRechargeManager().getStatus();
    }

    private AlResult<Void> checkOrder(PayChannel order) {
        // The network check comes first, so an offline device gets code 184 even for an order that
        // needs no payment.
        if (!ActivityChecker.isNetworkAvailable()) {
            return new AlResult<>(184,
                    false, ResUtil.string("m4399_network_error_no_connection"));
        }

        // Orders that need no payment skip both subclass validations.
        if (order.needsNoPayment()) {
            return AlResult.OK;
        }

        AlResult<Void> ret = validateOrder(order);
        if (!ret.success()) {
            return ret;
        }

        AlResult<Void> idRet = validateOrderId(order.getSerial());
        if (!idRet.success()) {
            return idRet;
        }

        return AlResult.OK;
    }

    /**
     * Hook for subclasses; the default accepts every order.
     */
    protected AlResult<Void> validateOrder(PayChannel order) {
        return AlResult.OK;
    }

    protected AlResult<Void> validateOrderId(String orderId) {
        return AlResult.OK;
    }

    /**
     * Start pay: submit order -> start pay -> handle callback.
     */
    public final void startPay(final FragmentActivity activity, final PayChannel channel,
                               final ResultCallback<PayStatusStore> callback) {
        AlResult<Void> ret = checkOrder(channel);
        if (!ret.success()) {
            AppUtils.showToast(ret.message());
            return;
        }

        // Replaces any previous loader reference; deliverResult dismisses it on every outcome.
        loadingDialog = ProgressDialog.show(activity, ResUtil.string("m4399_ope_loading"));

        orderType = channel.computePayable();
        orderId = channel.getCouponId();

        // First to request, and generate the order id.
        requestOrderId(new ResultCallback<String>() {
            @Override
            public void onResult(AlResult<String> result) {
                if (!result.success()) {
                    deliverResult(result, callback);
                    return;
                }
                channel.setMark(result.data());
                // After request, and generate it, submit the order to Server.
                submitOrder(activity, channel, new ResultCallback<ActivatedResult>() {
                    @Override
                    public void onResult(AlResult<ActivatedResult> result) {
                        if (!result.success()) {
                            deliverResult(result, callback);
                            return;
                        }

                        // When submit order success, will initiate payment.
                        JSONObject data = result.data().getJson();
                        // The server's order number is set on the channel, and the channel is
                        // added to history before payment, so it appears there even if payment
                        // later fails.
                        channel.setOrder(data.optString("order"));
                        getOrderHistory().add(channel);
                        // needsNoPayment is checked again after submission; if true, doPay is
                        // skipped and success is reported directly.
                        if (channel.needsNoPayment()) {
                            finishPay(channel, callback);
                        } else {
                            doPay(activity, data, new ResultCallback<PayStatusStore>() {
                                @Override
                                public void onResult(AlResult<PayStatusStore> result) {
                                    deliverResult(result, callback);
                                    // The pay result reaches the caller first, then the order is
                                    // filed by its status.
                                    handleOrderResult(channel);
                                }
                            });
                        }
                    }
                });
            }
        });
    }

    protected final void finishPay(PayChannel order, ResultCallback<PayStatusStore> callback) {
        deliverResult(new AlResult<>(0, true,
                ResUtil.string("m4399_pay_status_success_details")), callback);
        handleOrderResult(order);
    }

    protected boolean verifyOrder(JSONObject data) {
        // Orders that need no payment only need "order" in the response; others go through
        // verifyOrderUrl, which subclasses may override.
        if (getOrder().needsNoPayment()) {
            return new ResponseValidator().require("order").validate(data);
        } else {
            return verifyOrderUrl(data);
        }
    }

    protected final void updateStatus(int status) {
        // The store code is set first, then the current order is filed by its own status.
        getStatusManager().setCode(status);
        handleOrderResult(getOrder());
    }

    protected final PayChannel getOrder() {
        return getRechargeManager().payChannel();
    }

    private void deliverResult(AlResult<?> result, ResultCallback<PayStatusStore> callback) {
        // The callback runs before the loader is dismissed, and the serial is recorded only for
        // successful results while a channel is set.
        getStatusManager().setCode(result.code()).setMessage(result.message());
        callback.onResult(toPayStatus(result));

        if (result.success() && getOrder() != null) {
            RechargeRecorder.record(getOrder().getSerial());
        }
        dismissLoading();
    }

    protected void submitOrder(final FragmentActivity activity,
                               final PayChannel channel,
                               final ResultCallback<ActivatedResult> callback) {
        new OrderSubmitter().submit(activity, channel, new ResultCallback<ActivatedResult>() {
            @Override
            public void onResult(AlResult<ActivatedResult> result) {
                if (!result.success()) {
                    // Code 41 from the submitter is passed through unchanged; every other failure
                    // becomes FAILED_CODE 3 with the submitter's message.
                    int errorStatus = result.code() == 41 ? 41 : FAILED_CODE;
                    callback.onResult(new AlResult<>(errorStatus, false, result.message()));
                    return;
                }

                if (!channel.matches(orderType, orderId)) {
                    callback.onResult(new AlResult<>(FAILED_CODE, false,
                            ResUtil.string("m4399_pay_status_failed_coupon_money_abnormal")));
                    return;
                }

                JSONObject data = result.data().getJson();
                // Checks run in this order: submit failure, changed payable or coupon, then
                // missing fields in the response.
                if (!verifyOrder(data)) {
                    callback.onResult(new AlResult<>(FAILED_CODE, false,
                            ResUtil.string("m4399_pay_status_failed_details_e_data")));
                    return;
                }

                callback.onResult(result);
            }
        });
    }

    protected final OrderHistory getOrderHistory() {
        return getRechargeManager().getHistory();
    }

    private void requestOrderId(ResultCallback<String> callback) {
        // Reads the channel from RechargeManager rather than from the startPay argument.
        PayChannel channel = getOrder();

        // Channels that need a mark request one remotely; others answer at once with the origin's
        // mark as a successful result.
        if (channel.requiresMarkRequest()) {
            channel.getMarkRequester().request(channel.origin.mark(), channel.getRequestParams(), callback);
        } else {
            callback.onResult(new AlResult<>(AlResult.OK, channel.origin.mark()));
        }
    }

    /**
     * Implemented payment method, need to override this method.
     */
    protected abstract void doPay(FragmentActivity activity, JSONObject data,
                                  ResultCallback<PayStatusStore> callback);

    /**
     * WechatWebPay shows the loader on every resume after the timestamp is set, even when no
     * inquiry follows.
     */
    public void onResume(Activity activity, ResultCallback<PayStatusStore> callback) {
        if (getClass().getName().equals(WechatWebPay.class.getName()) && resumeTime > 0) {
            showLoading(activity);
        }
        long deltaMills = System.currentTimeMillis() - resumeTime;
        Logger.e("======> Resume fragment : after %s(ms), need inquiry? %s, had start inquiry? %s",
                deltaMills, needInquiry, inquiryStarted);
        // Polls only when an inquiry is wanted, none has started, and more than 1000 ms have
        // passed since resumeTime. Example: with resumeTime at T, a resume at T+800 gives 800 and
        // returns, while a resume at T+1500 polls. With resumeTime 0 the difference is the whole
        // epoch time, so only the first two conditions matter.
        if (!needInquiry || inquiryStarted || deltaMills <= 1000) return;

        showLoading(activity);
        // Start inquiry after return from pay app.
        inquiryStarted = true;
        // Polls the status store's inquiry address 3 times with the channel's parser; the
        // result goes through deliverResult like any other pay outcome.
        new InquiryTask(3, getStatusManager().getUrl(),
                InquiryResolver.parserFor(getOrder().getChannelId()),
                new ResultCallback<Void>() {
                    @Override
                    public void onResult(AlResult<Void> result) {
                        deliverResult(toPayStatus(result), callback);
                        handleOrderResult(getOrder());
                    }
                }).poll();
    }

    protected boolean verifyOrderUrl(JSONObject data) {
        return new ResponseValidator().require("order").require("url").validate(data);
    }

    protected final void showLoading(Activity activity) {
        // Reuses a hidden loader; once dismissLoading has nulled the field, a new one is created.
        if (loadingDialog == null) {
            loadingDialog = ProgressDialog.show(activity, ResUtil.string("m4399_ope_loading"));
        } else if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    public final void dismissLoading() {
        // A loader that exists but is hidden is left in the field, so showLoading can show it
        // again.
        if (loadingDialog == null || !loadingDialog.isShowing()) {
            return;
        }

        loadingDialog.dismiss();
        loadingDialog = null;
    }

    protected final void logError(Exception e, Intent payParams, String payType) {
        Bundle extras = payParams.getExtras();
        // Sends the intent extras as their string form, along with the exception text, under the
        // given pay type as the event name.
        new ErrorReporter().event(payType).extra("data", String.valueOf(extras)).message(e.toString()).report();
        e.printStackTrace();
    }

    protected final AlResult<PayStatusStore> toPayStatus(AlResult<?> result) {
        // Wraps the given result with a new status store carrying its code and message.
        return new AlResult<>(result,
                new PayStatusStore(result.code()).setMessage(result.message()));
    }
}
