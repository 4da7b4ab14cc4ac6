package cn.m4399.operate.recharge.status;

import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.PayChannel;
import cn.m4399.operate.component.AbsFullScreenFragment;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.support.ResUtil;

/**
 * The payment's last page: its final status, message and order; the order goes into the history
 * with that status, and the button (or back) returns to the game.
 */
public class PayStatusFragment extends AbsFullScreenFragment {
    /**
     * Indexed by status code: 0 paid, 1 cancelled, 2 processing, 3 failed. The order must match
     * PayStatusStore's codes.
     */
    private static final String[] TITLES = {"m4399_pay_status_success", "m4399_pay_status_cancelled",
            "m4399_pay_status_processing", "m4399_pay_status_failed"};

    /** The string name of a payment status code's title, or the fallback for another code. */
    public static String titleOf(int code, String fallback) {
        // Negative codes such as SUBMITTED (-1), and codes of 4 and up, take the fallback.
        return code >= 0 && code < TITLES.length ? TITLES[code] : fallback;
    }

    @Override
    protected int getLayoutId() {
        return ResUtil.layout("m4399_pay_status_fragment");
    }

    @Override
    protected void initViews() {
        RechargeManager manager = RechargeManager.getInstance();
        PayStatusStore status = manager.getStatus();
        PayChannel order = manager.payChannel();
        // The order goes into the history each time the page is built. put replaces any earlier
        // record with the same serial.
        manager.getHistory().put(order);

        int code = status.getCode();
        // An unknown code reads as failed here, while the history page reads it as submitted.
        String title = titleOf(code, "m4399_pay_status_failed");
        ((TextView) findView(ResUtil.id("m4399_pay_status_title"))).setText(ResUtil.string(title));
        ((TextView) findView(ResUtil.id("m4399_pay_status_message"))).setText(status.getMessage());
        ((TextView) findView(ResUtil.id("m4399_pay_status_order_commodity"))).setText(order.resolvePayable().getName());
        ((TextView) findView(ResUtil.id("m4399_pay_tv_payable_value"))).setText(String.valueOf(order.computePayable()));
        bindClick(ResUtil.id("m4399_pay_status_back"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
    }

    @Override
    public boolean consumesBack() {
        // Back closes the whole pay activity instead of stepping to an earlier page.
        getActivity().finish();
        return true;
    }
}
