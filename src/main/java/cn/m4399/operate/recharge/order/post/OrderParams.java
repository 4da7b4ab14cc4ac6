/*
 * Builds the form fields of a pay request from the signed-in player and the pay channel, in a
 * fixed order that LinkedHashMap keeps. A missing player, coupon or mark becomes an empty string.
 * The channel's extra entries go in last, so an extra with a standard field's name replaces that
 * field.
 */
package cn.m4399.operate.recharge.order.post;

import cn.m4399.operate.PayChannel;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AppContext;

import java.util.LinkedHashMap;
import java.util.Map;

/** The fields every pay request carries: the game, the player, and the order on its channel with its coupon. */
public class OrderParams {
    public static Map<String, String> create(PayChannel channel) {
        UserModel user = AccountProvider.getInstance().getUser();
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("gamekey", AppContext.getInstance().gameKey);
        fields.put("uid", user == null ? "" : user.uid);
        fields.put("state", user == null ? "" : user.state);
        fields.put("channel", channel.getChannelId());
        fields.put("money", String.valueOf(channel.getAssign()));
        fields.put("payable", String.valueOf(channel.computePayable()));
        fields.put("coupon", channel.getCouponId() == null ? "" : channel.getCouponId());
        fields.put("mark", channel.getMark() == null ? "" : channel.getMark());
        fields.put("commodity", channel.resolvePayable().getName().toString());
        // "1" when the channel's origin supports excess payment, else "0".
        fields.put("excess", channel.origin.supportExcess() ? "1" : "0");
        fields.putAll(channel.extra);
        return fields;
    }
}
