package cn.m4399.operate;

import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;

import cn.m4399.operate.recharge.status.PayStatusStore;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.support.component.webview.UrlInterceptor;
import cn.m4399.operate.support.component.webview.WebErrorListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 实现微信网页支付，加载 H5 页面以启动微信客户端完成支付。
 */
class WechatWebPay extends WechatPayChannel {
    public static final String PAY_BASE_URL = "https://pay.example";

    @Override
    protected void doPay(final FragmentActivity activity, JSONObject order,
                         final ResultCallback<PayStatusStore> callback) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Referer", PAY_BASE_URL);

        final AlWebView webView = new AlWebView(activity);
        // optString gives an empty string when the order has no url field.
        webView.open(order.optString("url"), headers, new WebErrorListener() {
            @Override
            public void onError(String code, String desc) {
                AlResult<Void> error = new AlResult<>(3,
                        false,
                        ResUtil.getString("m4399_pay_impl_wechat_error_miss_protocol"));
                // The result sent to the callback uses code 3 with the missing-protocol message,
                // while the report carries the code and description from the WebView error.
                callback.onResult(toPayStatus(error));
                // Trap error for WechatWebPay request.
                new ErrorReporter().event("pay.third.wechat.request_scheme")
                        .extra("code", code)
                        .message(desc)
                        .extra("status", "3")
                        .report();

                webView.dispose();
            }
        }, new UrlInterceptor[]{new UrlInterceptor() {
            @Override
            public boolean matches(String url) {
                // Matches the scheme anywhere in the URL, not only as a prefix.
                return url.contains(WEIXIN_SCHEME);
            }

            @Override
            public boolean intercept(WebView view, String url) {
                launchWechat(activity, url, callback);
                dismissLoading();
                // needInquiry is set whether or not launchWechat succeeded, because launch
                // failures are caught inside it.
                needInquiry = true;

                webView.dispose();
                return true;
            }
        }});
    }
}
