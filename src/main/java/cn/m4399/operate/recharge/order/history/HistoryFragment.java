/*
 * Shows the records of RechargeManager's OrderHistory in a full-screen list, one row per record
 * through a CheckableListAdapter. Each row shows the commodity, a detail line and a status title.
 * The nav bar's back button calls navigateBack.
 */
package cn.m4399.operate.recharge.order.history;

import android.text.format.DateFormat;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.m4399.operate.CheckableListAdapter;
import cn.m4399.operate.ItemHolder;
import cn.m4399.operate.component.AbsFullScreenFragment;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.recharge.status.PayStatusFragment;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.app.NavBarBuilder;

/** The order history page: each submitted order with its latest status. */
public class HistoryFragment extends AbsFullScreenFragment {
    @Override
    protected int getLayoutId() {
        return ResUtil.layout("m4399_pay_history_fragment");
    }

    @Override
    protected void initViews() {
        new NavBarBuilder(findView(ResUtil.id("m4399_navigation_bar")))
                .setTitle(ResUtil.string("m4399_pay_history_title"))
                .setOnBackClick(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        navigateBack();
                    }
                });
        ListView list = findView(ResUtil.id("m4399_pay_history_list"));
        // The ListView shows this empty view instead of rows while the adapter has no records.
        list.setEmptyView(findView(ResUtil.id("m4399_pay_history_empty")));
        // The adapter is given the history's records() list as returned, with RecordHolder
        // building each row from m4399_pay_history_item.
        list.setAdapter(new CheckableListAdapter<>(list, RechargeManager.getInstance().getHistory().records(),
                RecordHolder.class, ResUtil.layout("m4399_pay_history_item")));
    }

    private static class RecordHolder extends ItemHolder<OrderHistory.Record> {
        TextView commodity;
        TextView detail;
        TextView status;

        @Override
        protected void findViews(View view) {
            commodity = view.findViewById(ResUtil.id("m4399_pay_history_commodity"));
            detail = view.findViewById(ResUtil.id("m4399_pay_history_detail"));
            status = view.findViewById(ResUtil.id("m4399_pay_history_status"));
        }

        @Override
        protected void bind(int position, OrderHistory.Record record) {
            commodity.setText(record.commodity);
            // The format string receives, in this order, the channel name, the payable amount, the
            // record time formatted as yyyy-MM-dd HH:mm, and the serial.
            detail.setText(ResUtil.format(ResUtil.string("m4399_pay_history_detail_fmt"), record.channelName,
                    record.payable, DateFormat.format("yyyy-MM-dd HH:mm", record.time), record.serial));
            // The title's string resource name comes from PayStatusFragment.titleOf, given the
            // record's status and the submitted-status name; ResUtil.string turns that name into
            // the id shown.
            status.setText(ResUtil.string(PayStatusFragment.titleOf(record.status, "m4399_pay_status_submitted")));
        }
    }
}
