/*
 * Provides the shared launch step for WeChat payment channels. launchWechat opens a payment URL in
 * the WeChat app, marks the payment as launched and records the time; a failure is passed back
 * through the callback instead. validateOrderId allows payment only when WeChat is installed.
 */
package cn.m4399.operate;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;

import cn.m4399.operate.recharge.status.PayStatusStore;
import cn.m4399.operate.support.ActivityChecker;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppContext;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.ResultCallback;

/**
 * Base class for WeChat payment channels that launch the WeChat app.
 */
public abstract class WechatPayChannel extends PayHandler {
    protected static final String WEIXIN_SCHEME = "weixin://";
    protected boolean paymentLaunched;

    protected final void launchWechat(FragmentActivity activity, String requestUrl,
                                      ResultCallback<PayStatusStore> callback) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        try {
            // Setting the WeChat package stops the URL from opening in another app; if no activity
            // can take it, startActivity throws and the catch reports code 3.
            intent.setPackage("com.tencent.mm");
            intent.setData(Uri.parse(requestUrl));
            activity.startActivity(intent);
            final AppContext.Transition animationIn = AppContext.transition();
            activity.overridePendingTransition(animationIn.enterAnim, animationIn.exitAnim);

            // Set only after startActivity succeeds, so a failed launch leaves paymentLaunched and
            // resumeTime unchanged.
            paymentLaunched = true;
            resumeTime = System.currentTimeMillis();
            updateStatus(2);
        } catch (Exception e) {
            callback.onResult(toPayStatus(new AlResult<>(3,
                    false,
                    ResUtil.getString("m4399_pay_impl_wechat_error_launch_wechat"))));
            logError(e, intent, "pay.third.wechat.launch_app");
        }
    }

    @Override
    protected AlResult<Void> validateOrderId(String appOrderId) {
        // appOrderId is never inspected; only the installation check decides the result.
        return ActivityChecker.isWechatInstalled()
                ? AlResult.OK
                : new AlResult<>(3,
                false,
                ResUtil.getString("m4399_pay_impl_wechat_error_not_installed"));
    }
}
