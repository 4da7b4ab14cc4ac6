package cn.m4399.operate;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One pay channel as the pay config describes it: its name and icon, its chip rank, the amounts
 * it takes (a range, or fixed card amounts), whether it is closed, in maintenance or takes no
 * coupon, and how often its result is inquired.
 */
public class PayOrder {
    public final String id;
    public final String name;
    public final String iconUrl;
    public final int rank;
    public final String tag;
    public final boolean closed;
    public final boolean inMaintenance;
    public final String maintenanceMessage;
    public final int cardType;
    public final String title;
    public final String description;
    public final int inquiryTimes;
    private final int min;
    private final int max;
    private final boolean couponRejected;
    private final List<Integer> moneyOptions = new ArrayList<>();

    public PayOrder(JSONObject json) {
        id = json.optString("id");
        name = json.optString("name");
        iconUrl = json.optString("icon");
        rank = json.optInt("rank");
        tag = json.optString("tag");
        closed = json.optBoolean("closed");
        inMaintenance = json.optBoolean("maintain");
        maintenanceMessage = json.optString("maintain_msg");
        cardType = json.optInt("card_type");
        // The channel's name when no title is given.
        title = json.optString("title", name);
        description = json.optString("desc");
        // 5 inquiries when the field is missing.
        inquiryTimes = json.optInt("inquiry_times", 5);
        // min is 1 when missing. A missing max reads as 0, meaning no top.
        min = json.optInt("min", 1);
        max = json.optInt("max");
        couponRejected = json.optBoolean("coupon_rejected");
        JSONArray options = json.optJSONArray("money_options");
        // An item that is not a number reads as 0.
        for (int i = 0; options != null && i < options.length(); i++) {
            moneyOptions.add(options.optInt(i));
        }
    }

    /** Whether the channel takes this amount: one of its card amounts, or within its range (max 0: no top). */
    public boolean accepts(int money) {
        // When card amounts are listed, the range is ignored. With options [10, 30] and a range of
        // 1 to 100, an amount of 20 is refused.
        if (!moneyOptions.isEmpty()) {
            return moneyOptions.contains(money);
        }
        return money >= min && (max <= 0 || money <= max);
    }

    /** Whether the channel can pay the amount: as it is, or with more when the order allows excess. */
    public boolean acceptsAmount(int money, boolean excess, boolean commodity) {
        // With options [10, 30, 50] and excess allowed, 20 is accepted, since 30 covers it.
        // Without options excess adds nothing.
        return accepts(money) || (excess && smallestOptionFrom(money) > 0);
    }

    /** The amount the channel takes for the order's money: the money, or the next card amount when excess is allowed. */
    public int resolveAmount(int money, boolean excess, boolean commodity) {
        // With options [10, 30, 50] and excess allowed, 20 becomes 30. 60 has no option above it,
        // so it stays 60.
        if (accepts(money) || !excess) {
            return money;
        }
        int option = smallestOptionFrom(money);
        return option > 0 ? option : money;
    }

    /**
     * The smallest option at or above the money, or 0 when there is none.
     */
    private int smallestOptionFrom(int money) {
        int found = 0;
        for (int option : moneyOptions) {
            if (option >= money && (found == 0 || option < found)) {
                found = option;
            }
        }
        return found;
    }

    public boolean rejectsCoupon() {
        return couponRejected;
    }

    /** Open and not in maintenance. */
    public boolean isUsable() {
        return !closed && !inMaintenance;
    }

    public List<Integer> getMoneyOptions() {
        return moneyOptions;
    }

    @Override
    public String toString() {
        return "PayOrder{id='" + id + "', name='" + name + "', rank=" + rank + '}';
    }
}
