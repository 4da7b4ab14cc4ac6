package cn.m4399.operate;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;

/** The card payment's inquiry result: closes the pay page and hands the result to the payment's caller. */
class InquiryCallback implements ResultCallback<Void> {
    private final PayUrlInterceptor interceptor;

    InquiryCallback(PayUrlInterceptor interceptor) {
        this.interceptor = interceptor;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onResult(AlResult<Void> result) {
        // The page closes before the payment's caller gets the status.
        PayWebDialog dialog = interceptor.dialog;
        dialog.dismiss();
        // The inquiry result becomes the payment's own status.
        dialog.callback.onResult(dialog.pay.toPayStatus(result));
    }
}
