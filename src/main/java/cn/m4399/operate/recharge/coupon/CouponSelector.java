/*
 * Shows a dialog of the current CouponProvider coupons, each wrapped as a Coupon whose
 * availability is checked against the dialog's money and the open order's channel. Subclasses
 * supply onSelected. initViews builds the rows, checks the row matching selectedCouponId, and on a
 * tap dismisses the dialog before passing on the picked id. It reads RechargeManager.payChannel()
 * for the order, so an order must be open whenever any coupons are listed.
 */
package cn.m4399.operate.recharge.coupon;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.m4399.operate.CheckableListAdapter;
import cn.m4399.operate.ItemHolder;
import cn.m4399.operate.PayChannel;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.support.Filter;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.app.AbsDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The coupon picker: the player's coupons for the order on its channel, those that can't be used
 * dimmed, and a first row for no coupon; a pick goes to {@link #onSelected(String)}.
 */
public abstract class CouponSelector extends AbsDialog {
    /** A coupon as the picker shows it. */
    public static class Coupon extends CouponRule {
        public final int discount;
        /** 4: a coupon of another game. */
        public int scope;
        public int type;
        public boolean available;

        public Coupon(CouponRule rule) {
            super(rule);
            // discount is a copy of the rule's quota; the picker shows and compares this copy.
            discount = rule.quota;
        }

        public boolean noThreshold() {
            // A threshold of 0 or less means an order of any amount qualifies.
            return threshold <= 0;
        }

        public boolean isFreeFor(int price) {
            // Example: discount 10 with price 10 or 8 is free, with price 12 it is not. Unlike
            // isApplicableTo, this does not check usability or expiry.
            return discount >= price;
        }
    }

    private final int money;
    private final String selectedCouponId;
    private final List<Coupon> coupons = new ArrayList<>();

    public CouponSelector(Activity activity, int money, String selectedCouponId) {
        super(activity, new AbsDialog.Builder().layout(ResUtil.layout("m4399_pay_coupon_select_dialog"))
                .width(ResUtil.dimen("m4399_dialog_width_large"))
                .title(ResUtil.string("m4399_pay_coupon_select_title")));
        this.money = money;
        this.selectedCouponId = selectedCouponId;
    }

    @Override
    protected void initViews() {
        PayChannel order = RechargeManager.getInstance().payChannel();
        // Index 0 holds null for the "no coupon" row, so each list position indexes coupons
        // directly in the check loop and the click handler.
        coupons.add(null);
        for (CouponRule rule : RechargeManager.getInstance().getCouponProvider().getCoupons()) {
            Coupon coupon = new Coupon(rule);
            // Available needs both the amount check against this dialog's money and the coupon
            // being usable on the order's current channel.
            coupon.available = order.isAmountEnough(money, rule) && order.isCouponUsableFor(order.getChannelId(), rule);
            coupons.add(coupon);
        }
        ListView list = (ListView) findViewById(ResUtil.id("m4399_pay_coupon_list"));
        CheckableListAdapter<Coupon> adapter = new CheckableListAdapter<>(list, coupons, CouponHolder.class,
                ResUtil.layout("m4399_pay_coupon_item"));
        // The filter accepts the "no coupon" row and available coupons only.
        adapter.setFilter(new Filter<Coupon>() {
            @Override
            public boolean accept(Coupon coupon) {
                return coupon == null || coupon.available;
            }
        });
        list.setAdapter(adapter);
        for (int i = 0; i < coupons.size(); i++) {
            Coupon coupon = coupons.get(i);
            // A null selectedCouponId checks the "no coupon" row; otherwise the coupon with the
            // matching id is checked.
            if (coupon == null ? selectedCouponId == null : coupon.id.equals(selectedCouponId)) {
                list.setItemChecked(i, true);
            }
        }
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Coupon coupon = coupons.get(position);
                // The dialog is dismissed before onSelected runs, so the subclass callback works
                // with the picker already closed.
                dismiss();
                onSelected(coupon == null ? null : coupon.id);
            }
        });
    }

    public abstract void onSelected(String couponId);

    private static class CouponHolder extends ItemHolder<Coupon> {
        TextView name;
        TextView detail;

        @Override
        protected void findViews(View view) {
            name = view.findViewById(ResUtil.id("m4399_pay_coupon_item_name"));
            detail = view.findViewById(ResUtil.id("m4399_pay_coupon_item_detail"));
        }

        @Override
        protected void bind(int position, Coupon coupon) {
            name.setText(coupon == null ? ResUtil.getString(ResUtil.string("m4399_pay_coupon_not_use")) : coupon.name);
            // The detail line formats the discount first and then the threshold; the "no coupon"
            // row gets an empty detail.
            detail.setText(coupon == null ? "" : ResUtil.format(ResUtil.string("m4399_pay_coupon_item_detail_fmt"),
                    coupon.discount, coupon.threshold));
            // Unavailable coupons are drawn at half opacity, so they stay visible but stand apart
            // from ones that can be picked.
            name.setAlpha(coupon == null || coupon.available ? 1f : 0.5f);
        }
    }
}
