/*
 * Dialog listing payment channels to switch to; the subclass receives the chosen ChannelRank
 * through onChannelSelected. Every channel is listed, and each row shows an icon, a name and a
 * state badge derived from support, maintenance, coupon use and a tag. A tap on an unsupported row
 * does nothing. A tap on the channel whose first leaf is "0", while the youbi balance is unknown,
 * fetches the balance instead of selecting, then either redraws the list or opens a captcha
 * dialog.
 */
package cn.m4399.operate.recharge.channel.inflate;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.m4399.operate.CheckableListAdapter;
import cn.m4399.operate.CouponUtils;
import cn.m4399.operate.ItemHolder;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.recharge.coupon.CouponRule;
import cn.m4399.operate.recharge.order.post.OrderCaptcha;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.DateFormatter;
import cn.m4399.operate.support.Filter;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.network.NetworkImageView;

import java.util.List;

public abstract class ChannelSelector extends AbsDialog {
    /**
     * Rows in display order; click positions index this list directly.
     */
    private final List<ChannelRank> channels;

    // Get the manager instance to make the logic much clearer.
    private static RechargeManager rechargeManager() {
        return RechargeManager.getInstance();
    }

    public ChannelSelector(Activity ctx, List<ChannelRank> channels) {
        // Cancelable dialog with a fixed layout and the large dialog width.
        super(ctx, new AbsDialog.Builder()
                .layout(ResUtil.layout("m4399_pay_channel_select_dialog"))
                .width(ResUtil.dimen("m4399_dialog_width_large"))
                .cancelable(true));

        // Stored so that getOwnerActivity can give the captcha dialog its activity later.
        setOwnerActivity(ctx);
        this.channels = channels;
    }

    @Override
    protected void initViews() {
        // The return arrow behaves like the back key.
        bindClick(ResUtil.id("m4399_nav_return"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        ListView list = (ListView) findViewById(ResUtil.id("m4399_pay_channel_rank_list"));
        // A new adapter is set on every call, so running initViews again redraws every row with
        // current data, such as a fetched balance.
        list.setAdapter(new CheckableListAdapter(list, channels,
                ChannelViewHolder.class, ResUtil.layout("m4399_pay_channel_rank_item")));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Unsupported rows are drawn faded and ignore taps.
                if (!channels.get(position).isSupported()) {
                    return;
                }

                // Youbi balance is unknown yet, fetch it first
                if (channels.get(position).firstLeaf().equals("0") && rechargeManager().getYoubiBalance() == -1) {
                    rechargeManager().fetchYoubiBalance(new ResultCallback<Double>() {
                        @Override
                        public void onResult(AlResult<Double> value) {
                            // On success the dialog stays open and nothing is selected; the user
                            // has to tap the row again to choose it.
                            if (value.success()) {
                                // Refresh, and don't dismiss
                                initViews();
                                return;
                            }

                            // Show captcha view, and wait action by user.
                            new OrderCaptcha(getOwnerActivity()) {
                                // The captcha result is not acted on here.
                                @Override
                                protected void onCaptchaResult(int code) {
                                }
                            }.show();
                        }
                    });
                } else {
                    // Every other supported row is passed straight to the subclass.
                    onChannelSelected(channels.get(position));
                }
            }
        });
    }

    @Override
    protected void initData() {
    }

    protected abstract void onChannelSelected(ChannelRank channel);

    /**
     * Binds one ChannelRank row; each bind recomputes coupon availability and the badge.
     */
    private static class ChannelViewHolder extends ItemHolder<ChannelRank> {
        NetworkImageView icon;
        TextView nameView;
        TextView stateView;

        // Whether any coupon applies to the given channel.
        private boolean hasCoupon(final String channelId) {
            // Runs the coupon provider's filter with the current session channel's usability test
            // for the given id; the result is true when at least one coupon passes.
            List<CouponRule> coupons = rechargeManager().getCouponProvider().filterCoupons(new Filter<CouponRule>() {
                @Override
                public boolean accept(CouponRule item) {
                    return rechargeManager().currentChannel().isCouponUsableFor(channelId, item);
                }
            });
            return coupons.size() > 0;
        }

        @Override
        protected void findViews(View view) {
            icon = (NetworkImageView) view.findViewById(ResUtil.id("m4399_pay_channel_ico"));
            nameView = (TextView) view.findViewById(ResUtil.id("m4399_pay_channel_name"));
            stateView = (TextView) view.findViewById(ResUtil.id("m4399_pay_channel_state"));
        }

        @Override
        protected void bind(int position, ChannelRank item) {
            boolean channelSupported = item.isSupported();

            // Unsupported channels have their icon and name drawn at half opacity.
            icon.setAlpha(channelSupported ? 1.0f : 0.5f);
            nameView.setAlpha(channelSupported ? 1.0f : 0.5f);

            icon.load(item.iconUrl);

            // Only the channel whose first leaf is "0" has its name formatted with the balance.
            nameView.setText(item.firstLeaf().equals("0") ? formatChannelName(item.channelName) : item.channelName);

            // Each bind starts with the badge visible; only a supported channel with no
            // coupon-inapplicable rule and no tag hides it.
            stateView.setVisibility(View.VISIBLE);
            boolean couponRechargeable = hasCoupon(item.firstLeaf());

            // First match wins: maintenance first. For a supported channel, the badge is the
            // coupon-inapplicable text, else the tag, else hidden. For an unsupported channel, it
            // is the coupon-inapplicable text when a coupon is usable for it, otherwise the
            // money-inapplicable text.
            if (item.inMaintenance) {
                stateView.setText(ResUtil.string("m4399_pay_channel_state_maintained"));
                stateView.setBackgroundResource(ResUtil.drawable("m4399_ope_pay_shape_channel_state_invalid"));
                stateView.setTextColor(0x66000000);
            } else if (channelSupported) {
                boolean couponInapplicable = CouponUtils.isCouponInapplicable(item.firstLeaf());
                if (couponInapplicable) {
                    stateView.setText(ResUtil.string("m4399_pay_channel_state_coupon_inapplicable"));
                    stateView.setBackgroundResource(ResUtil.drawable("m4399_ope_pay_shape_channel_state_invalid"));
                    stateView.setTextColor(0x66000000);
                }
                // The tag is shown only when it is non-empty and the coupon rule has not already
                // filled the badge.
                if (!couponInapplicable && DateFormatter.allNotEmpty(new CharSequence[]{item.tag})) {
                    stateView.setBackgroundResource(ResUtil.drawable("m4399_ope_pay_shape_channel_state_discount"));
                    stateView.setText(item.tag);
                    stateView.setTextColor(ResUtil.getColor(ResUtil.color("m4399_ope_color_ff5b45")));
                } else if (!couponInapplicable) {
                    stateView.setVisibility(View.GONE);
                }
            } else {
                if (couponRechargeable) {
                    stateView.setText(ResUtil.string("m4399_pay_channel_state_coupon_inapplicable"));
                } else {
                    stateView.setText(ResUtil.string("m4399_pay_channel_state_money_inapplicable"));
                }
                stateView.setBackgroundResource(ResUtil.drawable("m4399_ope_pay_shape_channel_state_invalid"));
                stateView.setTextColor(0x66000000);
            }
        }

        // Channel name with the youbi balance, or with a refresh hint if the balance is unknown.
        private CharSequence formatChannelName(String original) {
            // YOUBI balance
            int youbiBalance = (int) rechargeManager().getYoubiBalance();
            // The balance is truncated to int, so 12.9 shows as 12; -1 selects the refresh format,
            // which takes the name only.
            if (youbiBalance == -1) {
                return ResUtil.format(ResUtil.string("m4399_pay_channel_youbi_name_fmt_refresh"),
                        new Object[]{original});
            }

            return ResUtil.format(ResUtil.string("m4399_pay_channel_youbi_name_fmt"),
                    new Object[]{original, youbiBalance});
        }
    }
}
