/*
 * Shows the given coupon rules in a list under the caption, each row with the rule's name and a
 * line built from its quota and threshold. When the dialog is claimable, tapping a row sends a
 * "claim" request with that coupon's id and toasts the answer's message; otherwise taps do
 * nothing.
 */
package cn.m4399.operate.extension.person;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.m4399.operate.CheckableListAdapter;
import cn.m4399.operate.ItemHolder;
import cn.m4399.operate.recharge.coupon.CouponProvider;
import cn.m4399.operate.recharge.coupon.CouponRule;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.network.EmptyResponse;

import java.util.List;

/**
 * A list of coupons under the config's caption; when claimable, a tap on one claims it for the
 * player.
 */
public class CouponListDialog extends AbsDialog {
    private final boolean claimable;
    private final List<CouponRule> coupons;

    public CouponListDialog(Activity activity, String caption, boolean claimable, List<CouponRule> coupons) {
        // The dialog's layout must hold the list with id m4399_pay_coupon_list, which initViews
        // looks up.
        super(activity, new AbsDialog.Builder().layout(ResUtil.layout("m4399_pay_coupon_select_dialog"))
                .title(caption));
        this.claimable = claimable;
        this.coupons = coupons;
    }

    @Override
    protected void initViews() {
        ListView list = findViewById(ResUtil.id("m4399_pay_coupon_list"));
        list.setAdapter(new CheckableListAdapter<>(list, coupons, CouponHolder.class,
                ResUtil.layout("m4399_pay_coupon_item")));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (claimable) {
                    // position indexes the same list the adapter shows, so tapping row 2 claims
                    // coupons.get(2).
                    claim(coupons.get(position));
                }
            }
        });
    }

    private void claim(CouponRule coupon) {
        CouponProvider.request("claim").param("coupon", coupon.id).execute(new ResultCallback<EmptyResponse>() {
            @Override
            public void onResult(AlResult<EmptyResponse> result) {
                // The message is toasted on success and failure alike; the list is not refreshed
                // and the dialog stays open, so the same coupon can be tapped again.
                AppUtils.showToast(result.message());
            }
        });
    }

    private static class CouponHolder extends ItemHolder<CouponRule> {
        TextView name;
        TextView detail;

        @Override
        protected void findViews(View view) {
            name = view.findViewById(ResUtil.id("m4399_pay_coupon_item_name"));
            detail = view.findViewById(ResUtil.id("m4399_pay_coupon_item_detail"));
        }

        @Override
        protected void bind(int position, CouponRule coupon) {
            name.setText(coupon.name);
            // The format string takes the quota first and the threshold second.
            detail.setText(ResUtil.format(ResUtil.string("m4399_pay_coupon_item_detail_fmt"), coupon.quota,
                    coupon.threshold));
        }
    }
}
