package cn.m4399.operate.recharge.channel.inflate;

import android.view.View;

/** One chip of a {@link ChipGroup}: it fills the chip's view. */
public abstract class ChannelItem {
    /**
     * Fills one freshly inflated m4399_pay_chip_item view, once per setChips.
     */
    protected abstract void bindView(View source);
}
