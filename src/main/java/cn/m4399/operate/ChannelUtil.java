package cn.m4399.operate;

/** Channels by id. */
public class ChannelUtil {
    /** The card channels: they take card amounts, so their amount comes from the channel even when a coupon covers the order. */
    public static boolean isSpecial(String channelId) {
        // Exact string compare: null gives false, and ids with spaces or leading zeros don't
        // match.
        return "222".equals(channelId) || "160".equals(channelId) || "161".equals(channelId)
                || "162".equals(channelId) || "163".equals(channelId);
    }
}
