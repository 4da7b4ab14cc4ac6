/*
 * Fills in the shared parts of the recharge page for every channel screen: the toolbar back
 * action, the user name, and the order summary showing the payable amount, the struck-through
 * original fee and the commodity name. Subclasses implement inflate and call these helpers against
 * their own root view. The order, coupon provider and pay config all come from the RechargeManager
 * singleton, and the user comes from AccountProvider. A helper therefore shows whatever the
 * current order holds at the moment it is called, so callers re-run it after they change the
 * channel or the coupon.
 */
package cn.m4399.operate.recharge.channel.inflate;

import android.graphics.Paint;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.PayChannel;
import cn.m4399.operate.PayConfig;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.recharge.channel.ChannelHost;
import cn.m4399.operate.recharge.coupon.CouponProvider;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.NavBarBuilder;

public abstract class ChannelInflater {

    /**
     * Binds the whole screen under root for the given activity, and keeps the host so it can be
     * told when the user changes the selection.
     */
    public abstract void inflate(AbsActivity activity, View root, ChannelHost host);

    /**
     * The back button goes through the activity's normal back handling instead of closing the
     * screen directly, and the builder is returned so callers can chain a title and tools.
     */
    protected NavBarBuilder setupToolbar(final AbsActivity activity, View root) {
        return new NavBarBuilder(root).setOnBackClick(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.onBackPressed();
            }
        });
    }

    protected void showUserName(View root) {
        TextView userName = root.findViewById(ResUtil.id("m4399_pay_tv_user_name"));
        userName.setText(getUser().name);
    }

    /**
     * Reads the current order once and writes three views from it, so it must be called again
     * after setChannelId or setCouponId for the text to follow the change.
     */
    protected void showOrderInfo(View root) {
        PayChannel payChannel = getOrder();

        TextView payableValue = root.findViewById(ResUtil.id("m4399_pay_tv_payable_value"));
        payableValue.setText(String.valueOf(payChannel.computePayable()));

        TextView originFee = root.findViewById(ResUtil.id("m4399_pay_tv_origin_fee"));
        // The original fee appears only while a coupon is applied, struck through so it reads as
        // the price before the discount.
        if (payChannel.hasCoupon()) {
            originFee.setText(ResUtil.format(ResUtil.string("m4399_pay_order_origin_money"),
                    payChannel.getAssign()));
            // Draw line
            originFee.getPaint().setFlags(
                    Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        } else {
            // Cleared rather than hidden, so that text from an earlier coupon does not stay on
            // screen after the coupon is removed.
            originFee.setText("");
        }

        TextView commodityDesc = root.findViewById(ResUtil.id("m4399_pay_status_order_commodity"));
        commodityDesc.setText(payChannel.resolvePayable().getName());
    }

    /**
     * Goes back to the singleton on every call, so each call sees the manager's current order
     * rather than a copy taken at inflate time.
     */
    protected final PayChannel getOrder() {
        return RechargeManager.getInstance().payChannel();
    }

    protected final CouponProvider getCoupons() {
        return RechargeManager.getInstance().getCouponProvider();
    }

    protected final PayConfig getPayConfig() {
        return RechargeManager.getInstance().getPayConfig();
    }

    protected final UserModel getUser() {
        return AccountProvider.getInstance().getUser();
    }

    /**
     * A missing view is skipped silently, so layouts that leave out an optional button can share
     * this call.
     */
    protected final void bindClick(View root, int resId, View.OnClickListener listener) {
        View view = root.findViewById(resId);
        if (view != null) {
            view.setClickable(true);
            view.setFocusable(true);
            view.setOnClickListener(listener);
        }
    }
}
