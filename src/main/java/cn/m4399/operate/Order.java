package cn.m4399.operate;

import android.text.TextUtils;

/**
 * The game's order: the money to pay (yuan), the game's mark for it, the commodity bought (or
 * none: the money buys game currency), and whether the player may pay more than the money.
 */
public class Order {
    private final int money;
    private final String mark;
    private final String commodity;
    private final boolean supportExcess;

    /**
     * Stored as given: neither the money's sign nor a null mark is checked.
     */
    public Order(int money, String mark, String commodity, boolean supportExcess) {
        this.money = money;
        this.mark = mark;
        this.commodity = commodity;
        this.supportExcess = supportExcess;
    }

    public int money() {
        return money;
    }

    public String mark() {
        return mark;
    }

    public String commodity() {
        return commodity;
    }

    /**
     * A null or empty commodity means the money buys game currency.
     */
    public boolean hasCommodity() {
        return !TextUtils.isEmpty(commodity);
    }

    public boolean supportExcess() {
        return supportExcess;
    }

    @Override
    public String toString() {
        return "Order{money=" + money + ", mark='" + mark + "', commodity='" + commodity
                + "', supportExcess=" + supportExcess + '}';
    }
}
