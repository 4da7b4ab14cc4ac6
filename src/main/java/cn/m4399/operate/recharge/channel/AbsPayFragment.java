/*
 * Shared base for the payment pages. initData reads the session's current channel and builds the
 * page model for the level stored in the arguments, and subclasses draw their views from that
 * model. On resume, the model's pay handler is asked through payHandler.onResume for a result, and
 * handleResult replaces this page with a status page or an inquiry page. For a logged-out user,
 * that request waits until RechargeActivity is the top activity, retried on a handler that onPause
 * clears. onPause and onDestroyView also dismiss any loading indicator of the handler.
 */
package cn.m4399.operate.recharge.channel;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;

import cn.m4399.operate.ChannelModel;
import cn.m4399.operate.PayChannel;
import cn.m4399.operate.PayHandler;
import cn.m4399.operate.component.AbsFullScreenFragment;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.recharge.RechargeActivity;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.recharge.inquire.InquiryFragment;
import cn.m4399.operate.recharge.status.PayStatusFragment;
import cn.m4399.operate.recharge.status.PayStatusStore;
import cn.m4399.operate.support.ActivityChecker;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.ResultCallback;

/**
 * Base for payment pages. It pairs the session channel from RechargeManager with a view model
 * built by ChannelModelFactory for the level passed in the arguments.
 */
public abstract class AbsPayFragment extends AbsFullScreenFragment {
    /**
     * Argument key holding the page level, LEVEL_MAIN or LEVEL_DETAIL; when it is absent, initData
     * uses LEVEL_MAIN.
     */
    public static final String KEY_FRAGMENT_LEVEL = "AbsPayFragment.KEY_FRAGMENT_LEVEL";

    /**
     * Page model for the session's channel at this page's level; null until initData succeeds, and
     * ChannelFragment may replace it later.
     */
    ChannelModel channel;
    /**
     * Channel of the current recharge session, read from RechargeManager in initData and used
     * again by handleResult.
     */
    PayChannel session;
    /**
     * Handler of the pending logged-out retry posted in onResume; onPause clears its messages.
     */
    private Handler rerunHandler;

    @Override
    protected boolean initData() {
        session = RechargeManager.getInstance().currentChannel();
        // With no session or no arguments, no model is built and the page reports failure.
        if (null == session || null == getArguments()) {
            return false;
        }

        int level = getArguments().getInt(KEY_FRAGMENT_LEVEL, ChannelModelFactory.LEVEL_MAIN);
        // For example, channel "222" at LEVEL_DETAIL maps to CardChannel, while channel "39" has
        // no detail entry; a null model makes initData return false.
        channel = new ChannelModelFactory().createChannel(session.getChannelId(), level);
        return null != channel;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (channel != null) {
            PayHandler payHandler = channel.getPayHandler();
            if (payHandler != null) {
                payHandler.dismissLoading();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing the pending retry stops the onResume loop once the page is no longer resumed.
        if (rerunHandler != null) {
            rerunHandler.removeCallbacksAndMessages(null);
        }
        PayHandler payHandler = channel.getPayHandler();
        if (payHandler != null) {
            payHandler.dismissLoading();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        boolean isLogin = AccountProvider.getInstance().isLoggedIn();
        // An invalid recharge manager ends the resume early; the toast appears only for a
        // logged-out user, and the log line appears in both cases.
        if (RechargeManager.getInstance().isInvalid()) {
            if (!isLogin) {
                AppUtils.showToast(ResUtil.string("m4399_error_broken_state"));
            }
            Logger.e("ERROR: sdk object destroyed or activity invalid...");
            return;
        }
        PayHandler payHandler = channel.getPayHandler();
        if (payHandler == null || !ActivityChecker.isAlive(getActivity())) {
            return;
        }
        if (isLogin) {
            // Logged in: the result is requested at once and routed through handleResult.
            payHandler.onResume(getActivity(), new ResultCallback<PayStatusStore>() {
                @Override
                public void onResult(AlResult<PayStatusStore> alResult) {
                    handleResult(alResult);
                }
            });
            return;
        }
        // Logged-out path: result handling waits until RechargeActivity is the top activity of the
        // running task. Until then, while the page stays resumed, the whole check reruns every
        // 2000 ms, including the invalid-state check above.
        ActivityManager am = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        // Only the top task is asked for, and the class name of its top activity is compared with
        // RechargeActivity.
        ActivityManager.RunningTaskInfo taskInfo = am.getRunningTasks(1).get(0);
        if (taskInfo.topActivity.getClassName().equals(RechargeActivity.class.getName())) {
            payHandler.onResume(getActivity(), new ResultCallback<PayStatusStore>() {
                @Override
                public void onResult(AlResult<PayStatusStore> alResult) {
                    handleResult(alResult);
                }
            });
        } else {
            // Each retry stores a new Handler in the field, so onPause clears the handler that
            // posted the latest retry.
            rerunHandler = new Handler();
            rerunHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    AbsPayFragment.this.onResume();
                }
            }, 2 * 1000);
        }
    }

    // Check result, if succeed, goto wait page.
    protected void handleResult(AlResult<?> result) {
        Logger.e("*************: %s", result);
        String channelId = session.getChannelId();

        // The page goes to PayStatusFragment for a failed result, a session with an applicable
        // coupon, or channel id "0" or "55". Only a successful result for any other channel
        // without an applicable coupon goes to InquiryFragment.
        if (!result.success() || session.isCouponApplicable() || "0".equals(channelId) || "55".equals(channelId)) {
            replaceFragment(new PayStatusFragment(), false);
        } else {
            replaceFragment(new InquiryFragment(), false);
        }
    }
}
