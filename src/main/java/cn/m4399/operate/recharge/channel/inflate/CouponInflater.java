/*
 * Drives the recharge screen variant that has chips for choosing a channel and a coupon panel.
 * Inflating sets up the toolbar with a help tool, shows the order and the user, builds the chips,
 * and draws the coupon panel from the coupon data already held before starting an asynchronous
 * coupon load. Choosing a chip, picking a coupon or closing the coupon list all change the shared
 * order through RechargeManager and then redraw through showOrderInfo and updateCouponState. The
 * coupon panel has five display states, each chosen by updateCouponState and styled by
 * setCouponState. ChipModel splits the pay orders into chips shown inline and channels shown only
 * in a selection dialog.
 */
package cn.m4399.operate.recharge.channel.inflate;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.CouponLoader;
import cn.m4399.operate.PayChannel;
import cn.m4399.operate.PayOrder;
import cn.m4399.operate.extension.person.CouponListDialog;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.recharge.channel.ChannelHost;
import cn.m4399.operate.recharge.coupon.CouponProvider;
import cn.m4399.operate.recharge.coupon.CouponRule;
import cn.m4399.operate.recharge.help.HelpFragment;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Filter;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsActivity;

import java.util.ArrayList;
import java.util.List;

public class CouponInflater extends ChannelInflater {
    /**
     * The five panel states: a selected coupon with or without a corner title, coupons available,
     * none available, and disabled. Only setCouponState reads them.
     */
    private static final int STATE_COUPON_SEL_TITLED = 1;
    private static final int STATE_COUPON_SEL_NO_TITLE = 2;
    private static final int STATE_COUPON_AVAILABLE = 3;
    private static final int STATE_COUPON_NONE = 4;
    private static final int STATE_COUPON_DISABLED = 5;

    /**
     * Kept so that later coupon picks made outside inflate can still tell the host which channel
     * is current.
     */
    ChannelHost host;

    @Override
    public void inflate(final AbsActivity activity, View root, ChannelHost host) {
        setupToolbar(activity, root).setTitle(ResUtil.string("m4399_pay_action")).addTool(ResUtil.layout("m4399_pay_entry_fragment_tools"),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        activity.replaceFragment(new HelpFragment(), true);
                    }
                });

        // The host is stored before bindChips and the coupon calls run.
        this.host = host;

        showOrderInfo(root);
        showUserName(root);
        bindChips(activity, root, host);

        // Draws the panel right away from the coupon data already held, and the asynchronous load
        // that follows may redraw it once results arrive.
        updateCouponState(activity, root);
        loadCoupons(activity, root);
    }

    private View.OnClickListener createCouponClick(Activity activity, View view) {
        return new CouponClickListener(this, activity, view);
    }

    final void loadCoupons(Activity activity, View root) {
        // Load coupons to determine whether the coupon is available.
        CouponLoader.load(activity, new CouponLoadCallback(this, root, activity));
    }

    /**
     * Picks one state in a fixed priority: coupons disabled by the manager, then a coupon already
     * selected on the order, then a count of the coupons this channel can use, then none held at
     * all. The disabled branch returns early, so in that case no click listener is rebound on the
     * panel.
     */
    void updateCouponState(Activity activity, View root) {
        final PayChannel payChannel = getOrder();
        if (RechargeManager.getInstance().isCouponDisabled()) {
            setCouponState(STATE_COUPON_DISABLED, root,
                    ResUtil.getString(ResUtil.string("m4399_pay_coupon_disabled_bz_mode")));
            return;
        } else if (getCoupons().hasCoupons()) {
            if (payChannel.hasCoupon()) {
                // There is a coupon selected. The title represents the coupons.
                CouponRule rule = payChannel.getCoupon();
                // An empty icon title chooses the state that hides the corner label. Either way
                // the text shows the rule's quota through the selected-coupon format.
                setCouponState(TextUtils.isEmpty(rule.iconTitle) ? STATE_COUPON_SEL_NO_TITLE :
                                STATE_COUPON_SEL_TITLED, root,
                        ResUtil.format(ResUtil.string("m4399_pay_coupon_selected"), rule.quota));
                TextView corner = root.findViewById(ResUtil.id("m4399_ope_coupon_corner_mark"));
                corner.setText(rule.iconTitle);
                // An iconType of 1 takes the exclusive badge background, and any other value takes
                // the vip one.
                corner.setBackgroundResource(ResUtil.drawable(rule.iconType == 1 ? "m4399_ope_coupon_shape_icon_available_exclusive" :
                        "m4399_ope_coupon_shape_icon_available_vip"));
            } else {
                // Filter out the usable and non-usable coupons.
                List<CouponRule> moneyEnabled = getCoupons().filterCoupons(new Filter<CouponRule>() {
                    @Override
                    public boolean accept(CouponRule r) {
                        return payChannel.isCouponUsableFor(payChannel.getChannelId(), r);
                    }
                });

                boolean available = moneyEnabled.size() > 0;
                // When the order has a channel state and its isUsable() returns true, the panel
                // shows the disabled style with the inapplicable message, whatever the coupon
                // count is.
                if (payChannel.getChannelState() != null && payChannel.getChannelState().isUsable()) {
                    setCouponState(STATE_COUPON_DISABLED, root,
                            ResUtil.getString(ResUtil.string("m4399_pay_channel_state_coupon_inapplicable")));
                } else {
                    // With 3 usable coupons the text comes from the available format filled with
                    // 3. With 0 it shows the none-available string.
                    setCouponState(available ? STATE_COUPON_AVAILABLE : STATE_COUPON_NONE,
                            root,
                            available ? ResUtil.format(ResUtil.string("m4399_pay_coupon_available_fmt"),
                                    moneyEnabled.size()) :
                                    ResUtil.getString(ResUtil.string("m4399_pay_coupon_none_available")));
                }
            }
        } else {
            setCouponState(STATE_COUPON_NONE, root,
                    ResUtil.getString(ResUtil.string("m4399_pay_coupon_none_available")));
        }

        // Rebound on every pass that reaches here, so the listener always holds this inflater and
        // root.
        View panel = root.findViewById(ResUtil.id("m4399_pay_coupon_content"));
        panel.setOnClickListener(createCouponClick(activity, root));
    }

    /**
     * Sets the text first, then styles the panel for the state: red text and arrow for a selected
     * coupon, blue for available, grey for none. Only the disabled state turns the panel off and
     * hides the arrow. An unknown state changes only the text.
     */
    private void setCouponState(int state, View root, String name) {
        View view = root.findViewById(ResUtil.id("m4399_pay_coupon_content"));
        TextView label = root.findViewById(ResUtil.id("m4399_ope_coupon_corner_mark"));
        TextView couponName = root.findViewById(ResUtil.id("m4399_pay_coupon_name"));
        ImageView arrow = root.findViewById(ResUtil.id("m4399_pay_coupon_arrow"));

        couponName.setText(name);
        switch (state) {
            case STATE_COUPON_SEL_NO_TITLE:
                view.setEnabled(true);
                couponName.setTextColor(
                        ResUtil.getColor(ResUtil.color("m4399_ope_color_ff5b45")));
                arrow.setImageResource(ResUtil.drawable("m4399_ope_pay_coupon_arrow_red"));
                arrow.setVisibility(View.VISIBLE);
                label.setVisibility(View.GONE);
                break;
            case STATE_COUPON_SEL_TITLED:
                view.setEnabled(true);
                couponName.setTextColor(
                        ResUtil.getColor(ResUtil.color("m4399_ope_color_ff5b45")));
                arrow.setImageResource(ResUtil.drawable("m4399_ope_pay_coupon_arrow_red"));
                arrow.setVisibility(View.VISIBLE);
                label.setVisibility(View.VISIBLE);
                break;
            case STATE_COUPON_AVAILABLE:
                view.setEnabled(true);
                couponName.setTextColor(
                        ResUtil.getColor(ResUtil.color("m4399_rec_color_blue_33bdfc")));
                arrow.setImageResource(ResUtil.drawable("m4399_ope_pay_coupon_arrow_blue"));
                arrow.setVisibility(View.VISIBLE);
                label.setVisibility(View.GONE);
                break;
            case STATE_COUPON_NONE:
                view.setEnabled(true);
                couponName.setTextColor(
                        ResUtil.getColor(ResUtil.color("m4399_rec_color_disabled")));
                arrow.setImageResource(ResUtil.drawable("m4399_ope_pay_coupon_arrow_grey"));
                arrow.setVisibility(View.VISIBLE);
                label.setVisibility(View.GONE);
                break;
            case STATE_COUPON_DISABLED:
                // A disabled view on Android does not take clicks, so the listener bound in
                // updateCouponState does nothing in this state.
                view.setEnabled(false);
                couponName.setTextColor(
                        ResUtil.getColor(ResUtil.color("m4399_rec_color_disabled")));
                arrow.setImageResource(ResUtil.drawable("m4399_ope_pay_coupon_arrow_grey"));
                arrow.setVisibility(View.GONE);
                label.setVisibility(View.GONE);
                break;
        }
    }

    void bindDismissListener(Activity activity, final View root, CouponListDialog dialog) {
        dialog.setOnDismissListener(new CouponDismissListener(this, root, activity));
    }

    /**
     * The chip list is fetched before selectedIndex is read, because Java evaluates arguments left
     * to right and getDisplayChannels can move selectedIndex onto the extra chip.
     */
    private void bindChips(Activity activity, View root, ChannelHost host) {
        ChipModel chipModel = new ChipModel(getOrder().getChannelId());
        ChipGroup chipGroup = root.findViewById(ResUtil.id("m4399_pay_chip_group"));
        chipGroup.setChips(chipModel.getDisplayChannels(),
                chipModel.selectedIndex, chipModel.getItemCount());
        chipGroup.setItemClickListener(
                new ChipClickListener(this, activity, chipModel, chipGroup, root, host));
    }

    /**
     * Switches the order to the chip's first leaf, picks a coupon that suits that channel, and
     * redraws. rawPayable is read before the change, so that coupons are reloaded only when the
     * amount due actually moved.
     */
    final void selectChannel(Activity activity, View root,
                             ChannelRank channel, ChannelHost host) {
        final int rawPayable = getOrder().computePayable();
        // New payment channel selected by user.
        final String channelId = channel.firstLeaf();
        getOrder().setChannelId(channelId);

        // Adjust coupon for the channel.
        final String couponId = RechargeManager.getInstance().pickCoupon(channelId);
        getOrder().setCouponId(couponId);

        showOrderInfo(root);
        updateCouponState(activity, root);

        // Reload coupons when the payable amount changed.
        if (rawPayable != getOrder().computePayable()) {
            loadCoupons(activity, root);
        }

        // The host is told after the screen has been redrawn, with the leaf id that was actually
        // set on the order.
        host.onChannelSelected(channelId);
    }

    /**
     * Runs when the coupon list dialog closes: it asks the provider for fresh coupons at the
     * order's assigned amount, and when that works it re-picks the coupon and redraws.
     */
    class CouponDismissListener implements DialogInterface.OnDismissListener {
        final CouponInflater inflater;
        final View view;
        final Activity activity;

        CouponDismissListener(CouponInflater inflater, View root, Activity activity) {
            this.inflater = inflater;
            this.view = root;
            this.activity = activity;
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            CouponProvider couponProvider = RechargeManager.getInstance().getCouponProvider();
            couponProvider.requestNewCoupon(inflater.getOrder().getAssign(),
                    new CouponRefreshCallback(this, couponProvider));

        }

        class CouponRefreshCallback implements ResultCallback<Void> {
            final CouponDismissListener listener;
            final CouponProvider provider;

            CouponRefreshCallback(CouponDismissListener listener, CouponProvider provider) {
                this.listener = listener;
                this.provider = provider;
            }

            @Override
            public void onResult(AlResult<Void> result) {
                // The coupon may be changed when the dialog was dismissed.
                boolean dataFromNet = result.success();
                // Coupons are looked at only after a successful request, and an empty list leaves
                // the order and the screen as they were.
                boolean containsCoupon = dataFromNet && provider.getCoupons().size() > 0;
                // Order may not be prepared.
                if (dataFromNet && containsCoupon && listener.inflater.getOrder() != null) {
                    // The coupon is chosen again for the channel the order currently holds,
                    // because the coupon list may have changed while the dialog was open.
                    final String couponId = RechargeManager.getInstance().pickCoupon(
                            listener.inflater.getOrder().getChannelId());

                    listener.inflater.getOrder().setCouponId(couponId);

                    listener.inflater.showOrderInfo(listener.view);
                    listener.inflater.updateCouponState(listener.activity, listener.view);
                    // Reloads the coupons after the redraw so the panel and the dialog data match
                    // the refreshed provider.
                    listener.inflater.loadCoupons(listener.activity, listener.view);
                }
            }
        }

    }

    class ChipClickListener implements ChipGroup.OnItemClickListener {
        final CouponInflater inflater;
        final Activity activity;
        final ChipModel chipModel;
        final ChipGroup chipGroup;
        final View anchorView;
        final ChannelHost host;

        ChipClickListener(CouponInflater inflater, Activity activity, ChipModel chipModel, ChipGroup chipGroup, View anchorView, ChannelHost host) {
            this.inflater = inflater;
            this.activity = activity;
            this.chipModel = chipModel;
            this.chipGroup = chipGroup;
            this.anchorView = anchorView;
            this.host = host;
        }

        @Override
        public void onItemClick(ChipGroup chip, View view, int position) {
            // The select entry opens a dialog of the hidden channels, and any other item selects
            // the chip at that position.
            if (view.getId() == ResUtil.id("m4399_pay_chip_select_entry")) {
                new ChipSelectDialog(this,
                        activity, chipModel.getHiddenChannels()).show();
            } else {
                // The position indexes the display list, which includes the extra chip at the end
                // when one is set.
                ChannelRank channel = chipModel.getDisplayChannels().get(position);
                inflater.selectChannel(activity, anchorView, channel, host);
            }
        }
    }

    /**
     * Walks the pay orders in config order, merging runs of equal rank into one chip. Chips go
     * inline until the max is reached, and unsupported or overflowing ones go hidden. For example,
     * with max 2 and ranks 1, 1, 2, 3, both rank 1 orders form one chip, rank 2 is the second
     * chip, and rank 3 is hidden.
     */
    class ChipModel {
        final List<ChannelRank> shownChannels = new ArrayList<>(); // Shown on chips
        final List<ChannelRank> hiddenChannels = new ArrayList<>(); // Shown in a dialog
        /**
         * A value of -1 means no inline chip holds the current channel.
         */
        int selectedIndex = -1;
        /**
         * A hidden channel that holds the current order's channel, appended as a last chip so the
         * selection stays visible.
         */
        ChannelRank extraChannel;

        ChipModel(String channelId) {
            final int max = getPayConfig().getMaxChips();
            final List<PayOrder> payOrders = getPayConfig().getPayOrders();
            ChannelRank channel = null;
            for (int i = 0; i < payOrders.size(); i++) {
                final PayOrder channelData = payOrders.get(i);
                // Only adjacent orders are merged, so two orders of equal rank split by another
                // rank become separate chips.
                if (channel != null && channelData.rank == channel.rank) {
                    // Same UI. Merged
                    channel.merge(channelData);
                    // A merged order can make a chip the selected one only if that chip is shown
                    // inline, because hidden chips have no index.
                    if (shownChannels.contains(channel) && channel.hasLeaf(channelId)) {
                        selectedIndex = shownChannels.indexOf(channel);
                    }
                    continue;
                }

                // New UI for new channel.
                final ChannelRank newOne = new ChannelRank(channelData, channelId);
                channel = newOne;
                // Exceed or unsupported
                if (shownChannels.size() >= max || !newOne.isSupported()) {
                    // Overflow
                    hiddenChannels.add(newOne);
                    continue;
                }

                shownChannels.add(newOne);
                if (newOne.hasLeaf(channelId)) {
                    selectedIndex = shownChannels.indexOf(newOne);
                }
            }

            // With no current channel id the extra chip stays null and nothing is selected.
            if (!TextUtils.isEmpty(channelId)) {
                // Pick the hidden channel that holds the current one.
                for (ChannelRank hidden : hiddenChannels) {
                    if (hidden.hasLeaf(channelId)) {
                        extraChannel = hidden;
                        break;
                    }
                }
            }
        }

        /**
         * Reports a change when there is no extra chip yet, when the rank differs, or when the
         * given chip does not hold the order's current channel id. The stored chip is replaced
         * only when a change is reported.
         */
        boolean setExtraChannel(ChannelRank channel) {
            boolean changed = extraChannel == null ||
                    extraChannel.rank != channel.rank ||
                    !channel.hasLeaf(getOrder().getChannelId());
            if (changed) {
                extraChannel = channel;
            }
            return changed;
        }

        int getItemCount() {
            // The count is the inline chips plus two more items.
            return shownChannels.size() + 2;
        }

        List<ChannelRank> getDisplayChannels() {
            // Returns a new list when an extra chip exists, so shownChannels itself is never
            // changed, and it moves selectedIndex onto that last item.
            if (extraChannel != null) {
                List<ChannelRank> augment = new ArrayList<>(shownChannels);
                augment.add(extraChannel);
                selectedIndex = augment.size() - 1;
                return augment;
            } else {
                return shownChannels;
            }
        }

        List<ChannelRank> getHiddenChannels() {
            return hiddenChannels;
        }
    }

}
