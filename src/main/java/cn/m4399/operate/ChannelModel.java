package cn.m4399.operate;

import cn.m4399.operate.recharge.channel.ChannelAction;
import cn.m4399.operate.recharge.channel.inflate.ChannelInflater;

/**
 * A pay page's model for one channel: its layout, what fills it, the confirm button's text and
 * action, and the channel's pay handler.
 */
public class ChannelModel {
    protected int layout;
    protected ChannelInflater inflater;
    protected int buttonText;
    protected ChannelAction action;
    protected PayHandler payHandler;

    public void setChannelId(String channelId) {
        // Only the pay handler follows from the id. Layout, inflater, button text and action stay
        // as the model set them.
        payHandler = PayHandler.forType(channelId);
    }

    public int getLayoutId() {
        return layout;
    }

    public ChannelInflater getInflater() {
        return inflater;
    }

    public int getButtonText() {
        return buttonText;
    }

    public ChannelAction getAction() {
        return action;
    }

    public PayHandler getPayHandler() {
        return payHandler;
    }
}
