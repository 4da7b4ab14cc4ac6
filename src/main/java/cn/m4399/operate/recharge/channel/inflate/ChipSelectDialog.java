package cn.m4399.operate.recharge.channel.inflate;

import android.app.Activity;

import java.util.List;

/** "More channels": the channels without a chip; the one picked joins the chips and becomes the order's channel. */
class ChipSelectDialog extends ChannelSelector {
    private final CouponInflater.ChipClickListener chips;

    ChipSelectDialog(CouponInflater.ChipClickListener chips, Activity activity, List<ChannelRank> hidden) {
        super(activity, hidden);
        this.chips = chips;
    }

    @Override
    protected void onChannelSelected(ChannelRank channel) {
        // The extra channel is set before the chips are redrawn, so the group shows it with the
        // model's current selection; only then does it become the order's channel.
        CouponInflater.ChipModel model = chips.chipModel;
        model.setExtraChannel(channel);
        chips.chipGroup.setChips(model.getDisplayChannels(), model.selectedIndex, model.getItemCount());
        chips.inflater.selectChannel(chips.activity, chips.anchorView, channel, chips.host);
        // Closed only after the pick is applied.
        dismiss();
    }
}
