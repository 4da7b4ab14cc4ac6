package cn.m4399.operate;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;

import cn.m4399.operate.recharge.status.PayStatusStore;
import cn.m4399.operate.recharge.status.WechatMpFragment;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.DateFormatter;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsActivity;

import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONObject;

/**
 * Recharge by using WeChat MiniProgram
 */

class WechatMpRecharge extends WechatPayChannel {
    @Override
    protected void doPay(FragmentActivity hostActivity,
                         JSONObject jsonObject,
                         ResultCallback<PayStatusStore> callback) {
        // Failure result prepared up front and used by both branches that cannot launch.
        AlResult<PayStatusStore> result = new AlResult<>(3, false,
                ResUtil.getString("m4399_pay_status_failed_details_e_data"));

        MpArgs args = new MpArgs(jsonObject);
        // The OpenSDK flag is decisive: if it is set but the app id, gh id or path is empty, the
        // scheme url is never tried.
        if (args.useOpenSDK) {
            if (args.canUseOpenSdk()) {
                Logger.info("[recharge] recharge use OpenSDK....");
                launchMiniProgram(hostActivity, args);
                openMpFragment(hostActivity);
            } else {
                callback.onResult(result);
            }
        } else if (args.hasWeixinScheme()) {
            Logger.info("[recharge] recharge use scheme ....");
            // launchWechat also receives the callback. The status fragment opens only if
            // paymentLaunched is true once launchWechat returns.
            launchWechat(hostActivity, args.scheme, callback);
            if (paymentLaunched) {
                openMpFragment(hostActivity);
            }
        } else {
            callback.onResult(result);
        }
    }

    private void openMpFragment(FragmentActivity hostActivity) {
        // Status code and message are set before the fragment is shown; hostActivity must be an
        // AbsActivity for the cast to succeed.
        getStatusManager()
                .setCode(2)
                .setMessage(ResUtil.getString("m4399_pay_status_processing_details"));
        ((AbsActivity) hostActivity).replaceFragment(new WechatMpFragment(), false);
    }

    void launchMiniProgram(Activity activity, MpArgs args) {
        Logger.debug("****** %s", args);
        // The API is created with the client app id, and the request targets the mini program by
        // its gh id, path and type.
        IWXAPI api = WXAPIFactory.createWXAPI(activity, args.appId);
        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        req.userName = args.ghId;
        req.path = args.path;
        req.miniprogramType = args.env;
        api.sendReq(req);
    }

    private static class MpArgs {
        final boolean useOpenSDK;
        String scheme;
        String appId;
        String ghId;
        String path;
        int env;

        MpArgs(JSONObject args) {
            // Only one group of fields is filled: the OpenSDK ids and path when is_client_jump is
            // 1, otherwise just the scheme, which defaults to an empty string.
            useOpenSDK = args.optInt("is_client_jump") == 1;
            if (useOpenSDK) {
                appId = args.optString("client_appid");
                ghId = args.optString("gn_appid");
                path = args.optString("url");
                // The default "0" and any unrecognised value fall through to type 0; for example,
                // "trial" gives 2.
                String env = args.optString("env_version", "0");
                // Mini program type: 0 release, 1 develop, 2 trial
                if (env.equals("release")) {
                    this.env = 0;
                } else if (env.equals("develop")) {
                    this.env = 1;
                } else if (env.equals("trial")) {
                    this.env = 2;
                } else {
                    this.env = 0;
                }
            } else {
                scheme = args.optString("url", "");
            }
        }

        boolean canUseOpenSdk() {
            // App id, gh id and path are all passed to DateFormatter.allNotEmpty.
            return DateFormatter.allNotEmpty(new CharSequence[]{appId, ghId, path});
        }

        boolean hasWeixinScheme() {
            return scheme != null && scheme.startsWith("weixin://");
        }

        @Override
        public String toString() {
            return "MpArgs{" +
                    "useOpenSDK=" + useOpenSDK +
                    ", scheme='" + scheme + '\'' +
                    ", path='" + path + '\'' +
                    ", appId='" + appId + '\'' +
                    ", ghId='" + ghId + '\'' +
                    ", env=" + env + '}';
        }
    }
}
