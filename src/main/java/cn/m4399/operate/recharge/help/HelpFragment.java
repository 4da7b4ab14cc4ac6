/*
 * Full-screen help page for recharge. It builds a navigation bar whose back button leaves the page
 * and whose tool button opens order history, then lists the pay channels from the help info with
 * their descriptions. It also shows the hotline, which dials on tap, and a QQ text field that
 * copies itself on tap, then reports stats event 102.
 */
package cn.m4399.operate.recharge.help;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.m4399.operate.CheckableListAdapter;
import cn.m4399.operate.ItemHolder;
import cn.m4399.operate.PayOrder;
import cn.m4399.operate.StatsReporter;
import cn.m4399.operate.component.AbsFullScreenFragment;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.recharge.order.history.HistoryFragment;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.DateFormatter;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.app.NavBarBuilder;

import java.util.List;

public class HelpFragment extends AbsFullScreenFragment {
    @Override
    protected int getLayoutId() {
        return ResUtil.layout("m4399_pay_help_fragment");
    }

    @Override
    protected void initViews() {
        // The tool layout is the same one used on the abnormal-status page; tapping it replaces
        // this page with the order history.
        new NavBarBuilder(findView(ResUtil.id("m4399_navigation_bar")))
                .setTitle(ResUtil.string("m4399_pay_help_fragment_title"))
                .setOnBackClick(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        navigateBack();
                    }
                }).setTools(ResUtil.layout("m4399_pay_status_fragment_abnormal_tools"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                replaceFragment(new HistoryFragment(), true);
            }
        });

        // Each channel row is built by CheckableListAdapter through ChannelViewHolder using the
        // help item layout.
        List<PayOrder> channels = RechargeManager.instance().helpInfo().channels();
        ListView channelList = (ListView) findView(ResUtil.id("m4399_pay_help_channel_list"));
        channelList.setAdapter(new CheckableListAdapter(channelList, channels,
                ChannelViewHolder.class,
                ResUtil.layout("m4399_pay_help_channel_item")));

        ((TextView) findView(ResUtil.id("m4399_pay_help_tel"))).setText(HelpHotline.getDisplayNumber());
        // Tapping the number hands the raw hotline, not the displayed text, to the dialer.
        bindClick(ResUtil.id("m4399_pay_help_tel"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HelpHotline.dial(getActivity());
            }
        });

        // This is final so the click listener can read the view's current text.
        final TextView qqView = (TextView) findView(ResUtil.id("m4399_pay_help_qq"));
        qqView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies whatever text the view shows at tap time, then confirms with a toast.
                DateFormatter.copyText(qqView.getText().toString());
                AppUtils.showToast(ResUtil.string("m4399_ope_copy_qq_success"));
            }
        });

        // Reported on every initViews call, so each time the views are built.
        StatsReporter.report(102);
    }

    /**
     * Caches the two text views once in findViews; bind then sets the name and description of the
     * PayOrder at that position.
     */
    private static class ChannelViewHolder extends ItemHolder<PayOrder> {

        TextView nameView;
        TextView contentView;

        @Override
        protected void findViews(View view) {
            nameView = (TextView) view.findViewById(ResUtil.id("m4399_pay_help_item_name"));
            contentView = (TextView) view.findViewById(ResUtil.id("m4399_rec_help_item_content"));
        }

        @Override
        protected void bind(int position, PayOrder data) {
            nameView.setText(data.name);
            contentView.setText(data.description);
        }
    }
}
