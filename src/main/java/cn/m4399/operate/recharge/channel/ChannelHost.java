package cn.m4399.operate.recharge.channel;

/** The pay page, told when the player picked another channel or coupon. */
public interface ChannelHost {
    /**
     * Gets the id of the channel the player chose.
     */
    void onChannelSelected(String channelId);
}
