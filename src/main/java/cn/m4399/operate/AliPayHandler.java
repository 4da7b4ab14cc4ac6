/*
 * Runs an AliPay payment from the order data returned by the server and turns the SDK's result
 * string into a pay status. doPay builds the signed pay string, calls the blocking PayTask.pay on
 * a worker thread, and posts the raw result to a Handler created on the calling thread. There,
 * buildPayResult maps the result and hands it to the callback. Results with system error,
 * parameter error or code 8000 status are also reported as errors.
 */
package cn.m4399.operate;

import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;

import cn.m4399.operate.recharge.status.PayStatusStore;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.ResultCallback;

import com.alipay.sdk.app.PayTask;

import org.json.JSONObject;

/**
 * AliPay payment, pay type 77.
 */
class AliPayHandler extends PayHandler {
    private static final int MSG_PAY_RESULT = 1;

    @Override
    protected boolean verifyOrderUrl(JSONObject data) {
        // The order response must carry both "params" and "order"; unlike the base check, no "url"
        // is needed.
        return new ResponseValidator().require("params").require("order").validate(data);
    }

    @Override
    protected void doPay(final FragmentActivity activity, JSONObject data,
                         final ResultCallback<PayStatusStore> callback) {
        // Hides the loader shown by startPay before the AliPay screen takes over.
        dismissLoading();
        final String payInfo = data.optString("params") + "&sign=\"" +
                SignEncoder.encode(data.optString("sign")) + "\"&sign_type=\"RSA\"";

        // Built on the thread running doPay, so the result callback runs on that thread's looper
        // rather than on the worker.
        final Handler handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what == MSG_PAY_RESULT) {
                    AlResult<PayStatusStore> payResult =
                            buildPayResult(payInfo, (String) msg.obj);
                    callback.onResult(payResult);
                }
                return false;
            }
        });

        new Thread(new Runnable() {
            @Override
            public void run() {
                PayTask payTask = new PayTask(activity);
                Logger.e("AliPay pay will start: %s", payTask.getVersion());

                // Sets the status store to code 2 before the blocking call; this runs on the
                // worker thread.
                updateStatus(2);
                String payResult = payTask.pay(payInfo, true);
                Logger.e("AliPay result: %s", payResult);

                handler.obtainMessage(MSG_PAY_RESULT, payResult).sendToTarget();
            }
        }).start();
    }

    private AlResult<PayStatusStore> buildPayResult(String payInfo, String payResult) {
        // Takes the value between the first and last brace of the resultStatus segment, e.g.
        // "resultStatus={6001};memo={}" gives 6001. With no such segment the status stays 0 and
        // falls to the default case.
        String[] splitResult = payResult.split(";");
        int resultStatusSlice = 0;
        for (String aSplitResult : splitResult) {
            if (aSplitResult.startsWith("resultStatus")) {
                aSplitResult = aSplitResult.substring(
                        aSplitResult.indexOf("{") + 1, aSplitResult.lastIndexOf("}"));
                resultStatusSlice = Integer.parseInt(aSplitResult);
            }
        }

        AlResult<Void> result = null;
        switch (resultStatusSlice) {
            case 9000: // pay succeeded.
                result = new AlResult<>(0, true,
                        ResUtil.string("m4399_pay_status_success_details"));
                break;
            case 6001:
                result = new AlResult<>(1, false,
                        ResUtil.string("m4399_pay_status_cancelled_details"));
                break;
            case 4000: // System error
                result = new AlResult<>(3, false,
                        ResUtil.string("m4399_pay_impl_ali_pay_system_abnormal"));
                break;
            case 4001: // Params error
                result = new AlResult<>(3, false,
                        ResUtil.string("m4399_pay_status_failed_details_e_data"));
                break;
            case 6002: // Network abnormal
                result = new AlResult<>(3, false,
                        ResUtil.string("m4399_pay_impl_ali_pay_network_error"));
                break;
            // Any other status, including 0 and 8000, is treated as still processing: code 2 with
            // success true.
            default:
                result = new AlResult<>(2, true,
                        ResUtil.string("m4399_pay_status_processing_details"));
        }

        reportResult(resultStatusSlice, payInfo, result.message());
        return toPayStatus(result);
    }

    private void reportResult(int resultStatusSlice, String payInfo, String message) {
        // Only 4000, 4001 and 8000 are reported; 6001 and 6002 are not.
        boolean isPayFailed = resultStatusSlice == 4001;
        isPayFailed |= resultStatusSlice == 4000;
        isPayFailed |= resultStatusSlice == 8000;
        if (!isPayFailed) return;

        new ErrorReporter().event(String.format("pay.third.%s.invoke_api", "77"))
                .extra("data", payInfo)
                .message(message)
                .code(resultStatusSlice).report();
    }
}
