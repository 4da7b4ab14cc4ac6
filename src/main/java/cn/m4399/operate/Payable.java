package cn.m4399.operate;

/** What the player gets for the payment: the commodity, or an amount of game currency, with an extra amount on top. */
public class Payable {
    private final String commodity;
    private final int amount;
    private int extra;

    public Payable(String commodity) {
        this.commodity = commodity;
        this.amount = 0;
    }

    public Payable(int amount) {
        this.commodity = null;
        this.amount = amount;
    }

    /**
     * Extras add up: addExtra(5) twice gives 10.
     */
    public Payable addExtra(int extra) {
        this.extra += extra;
        return this;
    }

    public CharSequence getName() {
        String name = commodity != null ? commodity : String.valueOf(amount);
        // An amount of 100 with an extra of 10 shows "100 + 10". An extra of zero or below shows
        // no suffix.
        return extra > 0 ? name + " + " + extra : name;
    }
}
