/*
 * Holds one payment attempt for an Order and answers which channels and coupons fit it. The
 * attempt's state is the chosen channel, coupon, currency, assigned amount and server ids. The of
 * factory picks an excess-capable or plain model from the order, and the two subclasses differ in
 * how they check channel limits and build the Payable. setChannelId computes assign from the order
 * money and channel rules and clears the extras, so extras must be put after the channel is
 * chosen. Lookups go through the RechargeManager singleton on each call.
 */
package cn.m4399.operate;

import android.text.TextUtils;

import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.recharge.coupon.CouponRule;
import cn.m4399.operate.recharge.order.history.OrderHistory;
import cn.m4399.operate.recharge.order.post.MarkRequester;
import cn.m4399.operate.recharge.order.post.OrderParams;

import java.util.HashMap;
import java.util.Map;

public abstract class PayChannel {
    public static final String EXTRA_KASTR = "kastr";
    public static final String EXTRA_KAPWD = "kapwd";

    // extra parameters of the chosen channel
    public final Map<String, String> extra = new HashMap<>();
    // the order that you wanna pay.
    public final Order origin;
    /**
     * Must be set before payableDefault or payableFor convert an amount, since both read its ratio
     * and offset.
     */
    protected CurrencyUnit currency;
    // channel id that user chosen to pay.
    protected String channelId;
    // user's coupon to use
    private String couponId;
    private String payId;
    private String mark;
    // the pay server's order for this payment
    private String order = "";
    /**
     * Stamped in setPayId and 0 until then.
     */
    private long createAt;
    // amount assigned for the chosen channel
    protected int assign;

    protected PayChannel(Order origin) {
        this.origin = origin;
    }

    /**
     * The model is chosen once, from order.supportExcess().
     */
    public static PayChannel of(Order order) {
        return order.supportExcess() ? new ExcessOrderModel(order)
                : new PlainOrderModel(order);
    }

    public void setCouponId(String couponId) {
        this.couponId = couponId;
    }

    /*
     * for channel
     */
    protected final PayOrder findPayOrder(String channelId) {
        return RechargeManager.getInstance().getPayConfig().find(channelId);
    }

    /*
     * for coupon
     */
    protected final CouponRule findCoupon(String couponId) {
        return RechargeManager.getInstance().getCouponProvider().find(couponId);
    }

    public void setMark(String mark) {
        this.mark = mark;
    }

    /**
     * 设置支付id。
     */
    public void setPayId(String payId) {
        this.payId = payId;
        // Each new pay id restamps the creation time.
        this.createAt = System.currentTimeMillis();
    }

    /**
     * Whether the channel with the given id can pay this order.
     *
     * @param channelId channel id
     */
    public boolean checkPayOrder(String channelId) {
        PayOrder payOrder = findPayOrder(channelId);
        return payOrder != null && isPayOrderApplicable(payOrder);
    }

    /**
     * @return the payable for the chosen coupon, or the default one without a coupon.
     */
    public Payable resolvePayable() {
        CouponRule coupon = findCoupon(couponId);
        // When the lookup finds no coupon, the default payable is used.
        return coupon == null ? payableDefault() : payableFor(coupon);
    }

    public boolean hasCoupon() {
        // Needs both a non-empty id and a coupon found for that id.
        return !TextUtils.isEmpty(couponId) && getCoupon() != null;
    }

    public boolean isCouponApplicable() {
        return isCouponValid(getCoupon());
    }

    public String getMark() {
        return mark;
    }

    public String getPayId() {
        return payId;
    }

    /**
     * @return the amount left to pay after the coupon.
     */
    public int computePayable() {
        if (hasCoupon()) {
            // With a coupon, this returns 0 when the coupon is valid for the order money, and
            // otherwise assign minus quota (assign 100 with quota 30 gives 70). Without a coupon
            // it returns assign.
            return isCouponApplicable() ? 0 : assign - getCoupon().quota;
        }

        return assign;
    }

    public int getStatus() {
        return RechargeManager.getInstance().getStatus().code;
    }

    @Override
    public String toString() {
        // Calls computePayable and getStatus, so building the string queries the coupon provider
        // and the recharge status.
        return "OrderModel{" + "extra=" + extra + ", origin=" + origin + ", currency="
                + currency + ", channelId='" + channelId + '\'' + ", assign=" + assign
                + ", payable=" + computePayable() + ", couponId='" + couponId + '\'' + ", payId='"
                + payId + '\'' + ", mark='" + mark + '\'' + ", createAt='" + createAt
                + '\'' + ", status=" + getStatus() + '}';
    }

    public void setCurrency(CurrencyUnit currency) {
        this.currency = currency;
    }

    /*
     * for coupon
     */
    protected boolean isCouponValid(CouponRule coupon) {
        // Valid means the coupon is found and applies to the order's whole money, regardless of
        // channel.
        return coupon != null && coupon.isApplicableTo(origin.money());
    }

    public PayOrder getPayOrder() {
        return findPayOrder(channelId);
    }

    public String getChannelId() {
        return channelId;
    }

    public CouponRule getCoupon() {
        return RechargeManager.getInstance().getCouponProvider().find(couponId);
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
        int money = origin.money();
        // When the channel is not special and the coupon is valid for the whole order, assign is
        // the order money. Otherwise the channel's pay order resolves it from money, excess
        // support and commodity.
        if (!ChannelUtil.isSpecial(channelId) && isCouponApplicable()) {
            assign = money;
        } else {
            assign = findPayOrder(channelId).resolveAmount(money, origin.supportExcess(), origin.hasCommodity());
        }
        // Extras from the previous channel are dropped.
        extra.clear();
    }

    public String getCouponId() {
        return couponId;
    }

    public long getCreateAt() {
        return createAt;
    }

    public void setAssign(int assign) {
        this.assign = assign;
    }

    public void setCoupon(String couponId, int assign) {
        this.couponId = couponId;
        this.assign = assign;
    }

    public PayChannel putExtra(String key, CharSequence value) {
        // A null value becomes the string "null" through String.valueOf.
        extra.put(key, String.valueOf(value));
        return this;
    }

    public boolean isAmountEnough(int amount, CouponRule coupon) {
        // The coupon must exist, be usable and have a threshold no higher than the amount. A
        // threshold of 50 accepts 50 but not 49.
        return coupon != null && coupon.isUsable() && amount >= coupon.threshold;
    }

    public boolean isCouponUsable(String channelId, String couponId) {
        CouponRule coupon = findCoupon(couponId);
        return coupon != null && isCouponUsableFor(channelId, coupon);
    }

    public int getAssign() {
        return assign;
    }

    /**
     * Without a coupon, any arguments match. With one, the ids must be equal and payable must
     * equal computePayable.
     */
    public boolean matches(int payable, String couponId) {
        boolean couponUsed = hasCoupon();
        boolean matched = true;
        if (couponUsed) {
            if (!TextUtils.equals(couponId, this.couponId)) {
                return false;
            }
            getCoupon();
            if (payable != computePayable()) {
                matched = false;
            }
        }
        return matched;
    }

    /** Nothing is left to pay: the coupon covers the order. */
    public boolean needsNoPayment() {
        return isCouponApplicable();
    }

    public void setOrder(String order) {
        this.order = order;
    }

    /** The pay server's order, once it took the payment. */
    public String getSerial() {
        return order;
    }

    public OrderHistory.Record getRecord() {
        return new OrderHistory.Record(this, getStatus());
    }

    /** The pay server makes the mark when the game gave none. */
    public boolean requiresMarkRequest() {
        return TextUtils.isEmpty(origin.mark());
    }

    public MarkRequester getMarkRequester() {
        return new MarkRequester();
    }

    public Map<String, String> getRequestParams() {
        return OrderParams.create(this);
    }

    public PayOrder getConfig() {
        return getPayOrder();
    }

    /** The chosen channel when it takes no coupon, or null. */
    public PayOrder getChannelState() {
        PayOrder payOrder = getPayOrder();
        return payOrder != null && payOrder.rejectsCoupon() ? payOrder : null;
    }

    abstract protected Payable payableFor(CouponRule coupon);

    public abstract boolean isPayOrderApplicable(PayOrder payOrder);

    public abstract boolean isCouponUsableFor(String channelId, CouponRule coupon);

    abstract protected Payable payableDefault();

    /**
     * Orders that do not support excess payment.
     */
    static private class PlainOrderModel extends PayChannel {

        protected PlainOrderModel(Order origin) {
            super(origin);
        }

        @Override
        public boolean isPayOrderApplicable(PayOrder payOrder) {
            // Plain orders need an open channel that accepts the exact order money.
            return !payOrder.closed && payOrder.accepts(origin.money());
        }

        @Override
        public Payable payableDefault() {
            // A commodity order pays by commodity. Otherwise assign is converted with ratio and
            // offset, so assign 10 with ratio 10 and offset 0 gives 100.
            return origin.hasCommodity() ?
                    new Payable(origin.commodity()) :
                    new Payable(assign * currency.ratio + currency.offset);
        }

        @Override
        public boolean isCouponUsableFor(String channelId, CouponRule coupon) {
            PayOrder target = findPayOrder(channelId);
            // Requires an open channel that takes coupons and money at or above the coupon
            // threshold. It also requires either a coupon valid for the full money or a channel
            // that accepts money minus quota; money 100 with quota 20 checks 80.
            return target != null && !target.closed && !target.rejectsCoupon()
                    && isAmountEnough(origin.money(), coupon) &&
                    (isCouponValid(coupon) || target.accepts(origin.money() - coupon.quota));
        }

        @Override
        public Payable payableFor(CouponRule coupon) {
            // A coupon does not change the plain payable.
            return payableDefault();
        }
    }

    /**
     * Orders that support excess payment.
     */
    static private class ExcessOrderModel extends PayChannel {

        protected ExcessOrderModel(Order origin) {
            super(origin);
        }

        private boolean checkExcessCoupon(String channelId, CouponRule coupon) {
            PayOrder target = findPayOrder(channelId);
            boolean applicable = target != null && !target.closed && !target.rejectsCoupon();
            if (!applicable) {
                return false;
            }

            // A coupon valid for the whole order is enough once the channel is open and takes
            // coupons; the threshold is not checked in that case.
            if (isCouponValid(coupon)) {
                return true;
            }

            int money = origin.money();
            // Otherwise the reduced amount, money minus quota, must pass the threshold and the
            // channel's amount rules.
            return isAmountEnough(money, coupon) &&
                    target.acceptsAmount(money - coupon.quota, origin.supportExcess(), origin.hasCommodity());
        }

        @Override
        public boolean isPayOrderApplicable(PayOrder payOrder) {
            return !payOrder.closed
                    && payOrder.acceptsAmount(origin.money(), origin.supportExcess(), origin.hasCommodity());
        }

        @Override
        public boolean isCouponUsableFor(String channelId, CouponRule coupon) {
            return checkExcessCoupon(channelId, coupon);
        }

        @Override
        public Payable payableFor(CouponRule coupon) {
            // With a coupon, the payable is the commodity or the full order money converted, not
            // assign.
            if (origin.hasCommodity()) {
                return new Payable(origin.commodity());
            }
            return new Payable(origin.money() * currency.ratio + currency.offset);
        }

        @Override
        public Payable payableDefault() {
            if (origin.hasCommodity()) {
                String commodity = origin.commodity();
                // Any excess of assign over the order money is added as extra. Assign 120 for
                // money 100 adds 20, converted by ratio and offset; assign at or below the money
                // adds nothing.
                int remained = assign - origin.money();
                return remained > 0 ?
                        new Payable(commodity).addExtra(remained * currency.ratio + currency.offset) :
                        new Payable(commodity);
            }
            return new Payable(assign * currency.ratio + currency.offset);
        }
    }
}
