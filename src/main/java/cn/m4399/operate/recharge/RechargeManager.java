package cn.m4399.operate.recharge;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import cn.m4399.operate.GameInfo;
import cn.m4399.operate.Order;
import cn.m4399.operate.PayChannel;
import cn.m4399.operate.PayConfig;
import cn.m4399.operate.PayOrder;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.recharge.channel.ChannelFragment;
import cn.m4399.operate.recharge.coupon.CouponProvider;
import cn.m4399.operate.recharge.coupon.CouponRule;
import cn.m4399.operate.recharge.order.history.OrderHistory;
import cn.m4399.operate.recharge.status.PayStatusStore;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppContext;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.network.HttpClient;
import cn.m4399.operate.support.network.ResponseParser;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The recharge side of the SDK, one per process. {@link #recharge} opens the pay page for a game's
 * order: it holds that payment (the order on its channel with its coupon), its status, the pay
 * config, the player's coupons and Youbi balance, and tells the game's listener. At start-up it
 * asks the pay server again about the orders {@link RechargeRecorder} kept, and forgets each one
 * the server confirms as paid.
 */
public class RechargeManager {
    /**
     * retryVerifyOrders also uses this URL, and sends only ac and porder, without the gamekey, uid
     * and state that request() adds.
     */
    public static final String INQUIRY_URL = "https://pay.example/sdk_pay_notify.php";
    private static final String CONFIG_URL = "https://pay.example/sdk_pay_config.php";
    private static final String BALANCE_URL = "https://pay.example/sdk_pay_balance.php";
    private static final String HELP_URL = "https://pay.example/sdk_pay_help.php";

    /**
     * Built eagerly. getInstance and instance both return this same object.
     */
    private static final RechargeManager instance = new RechargeManager();

    /** What the game hears of its order. */
    public interface OrderListener {
        /** The order was paid (status 0) or is being paid (2). */
        void onOrderUpdated(PayChannel order);

        /** The pay page closed: the payment's last code (0 paid, 1 cancelled, 2 processing, 3 failed), its message and the order. */
        void onRechargeFinished(int code, String message, PayChannel order);
    }

    /** The payment help: the channels' descriptions and the hotline. */
    public static class HelpInfo implements ResponseParser {
        public String hotline = "";
        private final List<PayOrder> channels = new ArrayList<>();

        public List<PayOrder> channels() {
            return channels;
        }

        @Override
        public boolean isSuccess(int code, JSONObject body) {
            // The body's "code" field decides success. The HTTP code counts only when the body has
            // no such field. ConfigAnswer and BalanceAnswer follow the same rule.
            return body.optInt("code", code) == 200;
        }

        @Override
        public void parse(JSONObject json) {
            hotline = json.optString("hotline");
            JSONArray list = json.optJSONArray("channels");
            // A missing "channels" array gives no channels. A missing hotline reads as the empty
            // string.
            for (int i = 0; list != null && i < list.length(); i++) {
                channels.add(new PayOrder(list.optJSONObject(i)));
            }
        }
    }

    private PayChannel session;
    /**
     * An empty config until the first answer, so getPayConfig and isCouponDisabled work before any
     * recharge.
     */
    private PayConfig payConfig = new PayConfig(new JSONObject());
    private final CouponProvider coupons = new CouponProvider();
    /**
     * Starts as cancelled (1). Each recharge replaces it.
     */
    private PayStatusStore status = new PayStatusStore(1);
    private final OrderHistory history = new OrderHistory();
    private HelpInfo help = new HelpInfo();
    private OrderListener listener;
    /**
     * -1 means unknown. A failed balance request keeps the last value.
     */
    private double youbiBalance = -1;
    private boolean pageOpen;

    public static RechargeManager getInstance() {
        return instance;
    }

    public static RechargeManager instance() {
        return getInstance();
    }

    /**
     * Opens the pay page for the game's order: loads the pay config and the player's coupons,
     * sets the order on its default channel with the best coupon, and shows the channels. The
     * listener hears the order paid or being paid, and the page's last status when it closes.
     */
    public void recharge(final Activity activity, final Order order, final OrderListener listener) {
        // Replaces the previous listener. If an earlier page is still open, this listener hears
        // that page close.
        this.listener = listener;
        // The game gets this status if the page closes before a channel sets another one:
        // cancelled (1) with its message.
        status = new PayStatusStore(1).setMessage(ResUtil.getString(ResUtil.string("m4399_pay_status_cancelled_details")));
        request(CONFIG_URL).param("money", String.valueOf(order.money()))
                .execute(ConfigAnswer.class, new ResultCallback<ConfigAnswer>() {
                    @Override
                    public void onResult(AlResult<ConfigAnswer> result) {
                        if (!result.success()) {
                            // The page never opens. The game hears failed (3), the server's
                            // message and no order.
                            listener.onRechargeFinished(3, result.message(), null);
                            return;
                        }
                        payConfig = result.data().config;
                        youbiBalance = result.data().youbi;
                        // The page opens whatever the coupon request returned, with whatever
                        // coupons the provider then holds.
                        coupons.requestNewCoupon(order.money(), new ResultCallback<Void>() {
                            @Override
                            public void onResult(AlResult<Void> loaded) {
                                open(activity, order);
                            }
                        });
                    }
                });
    }

    private void open(Activity activity, Order order) {
        session = PayChannel.of(order);
        session.setCurrency(payConfig.currency);
        // If the session rejects the default channel, this takes the first config channel it
        // accepts. If it accepts none, the default is kept anyway.
        String channelId = payConfig.defaultChannel;
        if (!session.checkPayOrder(channelId)) {
            for (PayOrder channel : payConfig.getPayOrders()) {
                if (session.checkPayOrder(channel.id)) {
                    channelId = channel.id;
                    break;
                }
            }
        }
        session.setChannelId(channelId);
        // Picked after the channel is set, because a coupon's usability depends on the channel.
        session.setCouponId(pickCoupon(channelId));
        // Set before the activity starts, so that its finish reports to the game.
        pageOpen = true;
        // Not awaited: the page starts at once. A failed answer keeps the previous help.
        request(HELP_URL).execute(HelpInfo.class, new ResultCallback<HelpInfo>() {
            @Override
            public void onResult(AlResult<HelpInfo> result) {
                if (result.success()) {
                    help = result.data();
                }
            }
        });
        AbsActivity.with(activity, RechargeActivity.class).fragment(ChannelFragment.class).start();
    }

    /** The pay page closed: the game hears the payment's last status. */
    void onPageClosed() {
        // Only a page opened by open() reports, and only once.
        if (pageOpen && listener != null) {
            listener.onRechargeFinished(status.getCode(), status.getMessage(), session);
        }
        pageOpen = false;
    }

    /** The coupon that takes most off the order on this channel, or null. */
    public String pickCoupon(String channelId) {
        // Returns null before the first open and whenever the config disables coupons. Coupons are
        // checked against the origin amount. Among the usable ones, the largest quota wins; on a
        // tie, the first listed stays.
        CouponRule best = null;
        if (session == null || isCouponDisabled()) {
            return null;
        }
        for (CouponRule rule : coupons.getCoupons()) {
            if (session.isAmountEnough(session.origin.money(), rule) && session.isCouponUsableFor(channelId, rule)
                    && (best == null || rule.quota > best.quota)) {
                best = rule;
            }
        }
        return best == null ? null : best.id;
    }

    public boolean isCouponDisabled() {
        return payConfig.couponDisabled;
    }

    public PayChannel payChannel() {
        return session;
    }

    public PayChannel currentChannel() {
        return payChannel();
    }

    public PayStatusStore getStatus() {
        return status;
    }

    public PayConfig getPayConfig() {
        return payConfig;
    }

    public CouponProvider getCouponProvider() {
        return coupons;
    }

    public OrderHistory getHistory() {
        return history;
    }

    public OrderListener getOrderListener() {
        return listener;
    }

    public HelpInfo helpInfo() {
        return help;
    }

    /** The player's Youbi, or -1 while unknown. */
    public double getYoubiBalance() {
        return youbiBalance;
    }

    /** Asks the pay server for the player's Youbi; it may ask for a captcha first (a failed answer). */
    public void fetchYoubiBalance(final ResultCallback<Double> callback) {
        request(BALANCE_URL).execute(BalanceAnswer.class, new ResultCallback<BalanceAnswer>() {
            @Override
            public void onResult(AlResult<BalanceAnswer> result) {
                if (result.success()) {
                    youbiBalance = result.data().balance;
                }
                // On failure, the callback still gets the last known balance, or -1, together with
                // the failed result.
                callback.onResult(new AlResult<>(result, youbiBalance));
            }
        });
    }

    /** The balance changed with a Youbi payment. */
    public void refresh() {
        // Only refreshes the kept balance; the answer is only logged.
        fetchYoubiBalance(new ResultCallback<Double>() {
            @Override
            public void onResult(AlResult<Double> result) {
                Logger.debug("Youbi balance: %s", result.data());
            }
        });
    }

    /** No payment is open (the SDK's state was lost). */
    public boolean isInvalid() {
        return session == null;
    }

    /** A player who is no longer logged in can't pay: the page says so and closes. */
    public boolean isPayBlocked(FragmentActivity activity) {
        if (AccountProvider.getInstance().isLoggedIn()) {
            return false;
        }
        // reportError finishes the activity. On a RechargeActivity, that also reports the last
        // status to the game.
        reportError(activity, ResUtil.string("m4399_error_broken_state"));
        return true;
    }

    /** Tells the player the pay page can't go on, and closes it. */
    public void reportError(Activity activity, int messageId) {
        AppUtils.showToast(messageId);
        activity.finish();
    }

    /** The game, as the SDK config describes it. */
    public GameInfo getGameInfo() {
        return AccountProvider.getInstance().config().game;
    }

    /** A pay server request of the game and player. */
    public static HttpClient request(String url) {
        // With no user, uid and state are sent as empty strings.
        UserModel user = AccountProvider.getInstance().getUser();
        return HttpClient.getInstance().url(url).param("gamekey", AppContext.getInstance().gameKey)
                .param("uid", user == null ? "" : user.uid).param("state", user == null ? "" : user.state);
    }

    /** Asks about each kept order; one the server reports paid is dropped, the others wait for the next start. */
    public void retryVerifyOrders() {
        // The list is read once. Each serial is removed when its own answer arrives, in any order.
        // Empty serials are skipped and stay kept.
        for (final String serial : RechargeRecorder.pending()) {
            if (TextUtils.isEmpty(serial)) {
                continue;
            }
            HttpClient.getInstance().url(INQUIRY_URL)
                    .param("ac", "display")
                    .param("porder", serial)
                    .execute(OrderState.class, new ResultCallback<OrderState>() {
                        @Override
                        public void onResult(AlResult<OrderState> result) {
                            // A failed request or an unpaid answer keeps the serial for the next
                            // start.
                            if (result.success() && result.data().paid) {
                                // Removed even when the history has no record of it; in that case
                                // the game hears nothing.
                                RechargeRecorder.remove(serial);
                                reportPaid(serial);
                            } else {
                                Logger.info("Order %s not confirmed yet: %s", serial, result.message());
                            }
                        }
                    });
        }
    }

    /**
     * The history keeps a kept order the server confirmed paid as paid, and the game's listener,
     * when there is one and no payment is open, hears of it as the history recorded it.
     */
    private void reportPaid(String serial) {
        for (OrderHistory.Record record : history.records()) {
            if (record.serial.equals(serial)) {
                history.putRecord(new OrderHistory.Record(record, 0));
                // While a page is open, only the history changes, so the open payment's status and
                // session stay as they are.
                if (listener != null && !pageOpen) {
                    // The order the game hears is rebuilt from the record's payable and commodity,
                    // and the serial is set afterwards.
                    PayChannel order = PayChannel.of(new Order(record.payable, "", record.commodity, false));
                    order.setOrder(serial);
                    // The status becomes paid (0) even though no page is open.
                    status = new PayStatusStore(0);
                    listener.onOrderUpdated(order);
                }
                return;
            }
        }
    }

    /** The pay config answer, with the player's Youbi (-1 when unknown). */
    private static class ConfigAnswer implements ResponseParser {
        PayConfig config;
        double youbi;

        @Override
        public boolean isSuccess(int code, JSONObject body) {
            return body.optInt("code", code) == 200;
        }

        @Override
        public void parse(JSONObject json) {
            config = new PayConfig(json);
            // A missing "youbi" gives -1, the unknown balance.
            youbi = json.optDouble("youbi", -1);
        }
    }

    private static class BalanceAnswer implements ResponseParser {
        double balance;

        @Override
        public boolean isSuccess(int code, JSONObject body) {
            return body.optInt("code", code) == 200;
        }

        @Override
        public void parse(JSONObject json) {
            // A missing "balance" gives -1, which fetchYoubiBalance then stores.
            balance = json.optDouble("balance", -1);
        }
    }

    /** The pay server's answer about one order: stat "success" once it knows it, order_stat "1" when paid. */
    private static class OrderState implements ResponseParser {
        boolean paid;

        @Override
        public boolean isSuccess(int code, JSONObject body) {
            // Only the "stat" string counts here; the HTTP code is ignored.
            return "success".equals(body.optString("stat"));
        }

        @Override
        public void parse(JSONObject json) {
            // Any other or missing order_stat reads as not paid.
            paid = "1".equals(json.optString("order_stat"));
        }
    }
}
