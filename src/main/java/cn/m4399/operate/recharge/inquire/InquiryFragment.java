/*
 * Shows a spinning progress circle and a remaining-tries counter while an InquiryTask polls the
 * order status URL. When the task reports, it writes the code and message into the shared status
 * store and swaps itself for PayStatusFragment. initData creates the task only when the order's
 * channel has a parser and the store holds a non-empty URL, and initViews relies on that task
 * existing.
 */
package cn.m4399.operate.recharge.inquire;

import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.PayOrder;
import cn.m4399.operate.component.AbsFullScreenFragment;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.recharge.status.PayStatusFragment;
import cn.m4399.operate.recharge.status.PayStatusStore;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.DateFormatter;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.component.progress.CircleProgress;

/**
 * Inquire payment order status.
 */
public class InquiryFragment extends AbsFullScreenFragment implements
        ResultCallback<Void> {
    /**
     * Refresh period for the tips text, matching InquiryTask's 1000 ms poll round.
     */
    private static final int pollInterval = 1 * 1000;
    private InquiryTask inquiry;

    private PayStatusStore statusStore() {
        return RechargeManager.instance().getStatus();
    }

    @Override
    protected int getLayoutId() {
        return ResUtil.layout("m4399_pay_order_inquiry_fragment");
    }

    @Override
    protected boolean initData() {
        PayOrder order = RechargeManager.instance().payChannel().getPayOrder();
        InquiryParser resolver = InquiryResolver.parserFor(order.id);
        String url = statusStore().getUrl();
        // Without a parser for the channel id or a URL, inquiry stays null and initData returns
        // false.
        if (resolver != null && !TextUtils.isEmpty(url)) {
            inquiry = new InquiryTask(order.inquiryTimes, url, resolver, this);
        }
        return inquiry != null;
    }

    @Override
    protected void initViews() {
        // Circle progress
        CircleProgress.start((ImageView) findView(ResUtil.id("m4399_progress_circle")),
                ResUtil.getColor(ResUtil.color("m4399_color_progress")), 0);

        // Tips
        final TextView tips = (TextView) findView(ResUtil.id("m4399_pay_inquiry_tips"));
        // Runs first at once and then reposts itself every second, each time showing the task's
        // current remaining tries.
        tips.postDelayed(new Runnable() {
            @Override
            public void run() {
                tips.setText(ResUtil.format(
                        ResUtil.string("m4399_pay_inquiry_tips_fmt"),
                        new Object[]{inquiry.getRemainingTries()}));
                tips.postDelayed(this, pollInterval);
            }
        }, 0);

        // Starts the first polling round; later rounds are scheduled by the task itself.
        inquiry.poll();
    }

    @Override
    public void onResult(AlResult<Void> result) {
        // The store is updated before the page swap so PayStatusFragment can read the outcome.
        statusStore().setCode(result.code()).setMessage(result.message());
        replaceFragment(new PayStatusFragment(), false);
    }

    @Override
    public boolean consumesBack() {
        // Back presses are consumed, so back does not leave the page while polling runs.
        return true;
    }

}
