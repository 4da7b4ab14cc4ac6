package cn.m4399.operate;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The pay config the pay page reads: the channels in chip order, how many chips show, the
 * currency, the default channel and whether coupons are off.
 */
public class PayConfig {
    private final List<PayOrder> payOrders = new ArrayList<>();
    private final int maxChips;
    public final CurrencyUnit currency;
    public final String defaultChannel;
    public final boolean couponDisabled;

    public PayConfig(JSONObject json) {
        JSONArray channels = json.optJSONArray("channels");
        // A missing array means no channels. The server's order is kept as chip order.
        for (int i = 0; channels != null && i < channels.length(); i++) {
            payOrders.add(new PayOrder(channels.optJSONObject(i)));
        }
        // 4 chips when the field is missing.
        maxChips = json.optInt("max_chips", 4);
        currency = new CurrencyUnit(json.optJSONObject("currency"));
        // An empty string when the field is missing.
        defaultChannel = json.optString("default_channel");
        couponDisabled = json.optBoolean("coupon_disabled");
    }

    /**
     * The live list, so changes to it show in find() and getCards().
     */
    public List<PayOrder> getPayOrders() {
        return payOrders;
    }

    public int getMaxChips() {
        return maxChips;
    }

    /** The card channels (card type set). */
    public Iterable<PayOrder> getCards() {
        List<PayOrder> cards = new ArrayList<>();
        for (PayOrder order : payOrders) {
            if (order.cardType != 0) {
                cards.add(order);
            }
        }
        return cards;
    }

    public PayOrder find(String channelId) {
        for (PayOrder order : payOrders) {
            // The first channel with that id, or null when none matches.
            if (order.id.equals(channelId)) {
                return order;
            }
        }
        return null;
    }
}
