/*
 * Stand-in for the platform's pay server (pay.example): the pay config with its channels, the
 * player's Youbi balance and coupons, marks, order submission, the Youbi exchange with its captcha,
 * the card pay page, the WeChat H5 page, Alipay's paid notice and the order inquiry. It keeps the
 * orders it accepted and answers about them; an order is paid only when a payment reaches it
 * (Alipay's notice, a card, Youbi, a coupon) or a test says the player paid in WeChat.
 */
package stubs.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import static stubs.server.PlatformServer.failure;
import static stubs.server.PlatformServer.map;
import static stubs.server.PlatformServer.success;

/** Reached by tests as {@code server.recharge}. */
public class RechargeEndpoints {
    /** An order the pay server accepted. */
    public static class PayOrder {
        public final String no;
        public final String uid;
        public final String channel;
        public final int payable;
        public final String coupon;
        public final String mark;
        public volatile boolean paid;
        public volatile String failure;

        PayOrder(String no, PlatformServer.Request request) {
            this.no = no;
            uid = request.param("uid");
            channel = request.param("channel");
            payable = Integer.parseInt(request.param("payable"));
            coupon = request.param("coupon");
            mark = request.param("mark");
        }
    }

    private final PlatformServer server;
    private final AtomicInteger numbers = new AtomicInteger(1000);
    /** The channels the pay config lists, in chip order; tests may change them. */
    public final List<Map<String, Object>> channels = new ArrayList<>(Arrays.asList(
            channel("77", "Alipay", 1),
            channel("39", "WeChat", 2),
            channel("55", "WeChat mini program", 3),
            channel("0", "Youbi", 4),
            card("222", "YiKaTong", 5, 1),
            card("161", "Mobile card", 6, 2),
            card("162", "Unicom card", 6, 2),
            card("163", "Telecom card", 6, 2)));
    public volatile String defaultChannel = "77";
    public volatile boolean couponDisabled;
    /** Submissions are refused with this message while it is set. */
    public volatile String refusal;
    private final Map<String, PayOrder> orders = new ConcurrentHashMap<>();
    private final Map<String, Double> youbi = new ConcurrentHashMap<>();
    private final Map<String, String> captchas = new ConcurrentHashMap<>();
    private final Map<String, List<Map<String, Object>>> coupons = new ConcurrentHashMap<>();
    /** Coupons the game offers its players to claim. */
    private final List<Map<String, Object>> offered = new ArrayList<>();
    public volatile String hotline = "400-000-0000,1";
    /** Card serial to {password, value}. */
    private final Map<String, String[]> cards = new ConcurrentHashMap<>();

    RechargeEndpoints(PlatformServer server) {
        this.server = server;
        server.handle("/sdk_pay_config.php", this::config);
        server.handle("/sdk_pay_balance.php", this::balance);
        server.handle("/sdk_pay_mark.php", this::mark);
        server.handle("/sdk_pay_order.php", this::submit);
        server.handle("/sdk_pay_notify.php", this::notify);
        server.handle("/sdk_pay_captcha.php", this::captcha);
        server.handle("/sdk_pay_coupon.php", this::coupon);
        server.handle("/alipay_notify.php", this::alipayNotice);
        server.handle("/wechat_h5.php", this::wechatPage);
        server.handle("/card_pay.php", this::cardPage);
        server.handle("/sdk_pay_help.php", this::help);
    }

    private static Map<String, Object> channel(String id, String name, int rank) {
        return map("id", id, "name", name, "rank", rank, "icon", "", "inquiry_times", 3, "desc", name + " pays at once");
    }

    private static Map<String, Object> card(String id, String name, int rank, int type) {
        Map<String, Object> card = channel(id, name, rank);
        card.put("card_type", type);
        card.put("money_options", Arrays.asList(10, 30, 50, 100));
        return card;
    }

    public Map<String, Object> channel(String id) {
        for (Map<String, Object> channel : channels) {
            if (id.equals(channel.get("id"))) {
                return channel;
            }
        }
        return null;
    }

    public void setYoubi(String uid, double balance) {
        youbi.put(uid, balance);
    }

    public double youbiOf(String uid) {
        return youbi.getOrDefault(uid, 0d);
    }

    /** The player's next Youbi request asks for a captcha; returns its code. */
    public String askCaptcha(String uid) {
        String code = String.valueOf(1000 + numbers.incrementAndGet() % 9000);
        captchas.put(uid, code);
        return code;
    }

    public void addCard(String serial, String password, int value) {
        cards.put(serial, new String[]{password, String.valueOf(value)});
    }

    /** A coupon of the player: quota off orders of at least threshold. */
    public void addCoupon(String uid, String id, int quota, int threshold) {
        coupons.computeIfAbsent(uid, k -> new ArrayList<>()).add(map("id", id, "name", quota + " off " + threshold,
                "quota", quota, "threshold", threshold, "icon_title", "", "icon_type", 0));
    }

    /** A coupon the players can claim. */
    public void offerCoupon(String id, int quota, int threshold) {
        offered.add(map("id", id, "name", quota + " off " + threshold, "quota", quota, "threshold", threshold,
                "icon_title", "", "icon_type", 0));
    }

    /** The player paid the order in WeChat: its notice reaches the pay server. */
    public void settle(String orderNo) {
        orders.get(orderNo).paid = true;
    }

    /** The orders accepted, oldest first. */
    public List<PayOrder> orders() {
        List<PayOrder> list = new ArrayList<>(orders.values());
        list.sort((a, b) -> a.no.compareTo(b.no));
        return list;
    }

    private PlatformServer.Account player(PlatformServer.Request request) {
        PlatformServer.Account account = server.byState(request.param("state"));
        return account != null && account.uid.equals(request.param("uid")) ? account : null;
    }

    private Map<String, Object> config(PlatformServer.Request request) {
        PlatformServer.Account account = player(request);
        if (account == null) {
            return failure(401, "not logged in");
        }
        return success(map("channels", channels, "max_chips", 3, "default_channel", defaultChannel,
                "coupon_disabled", couponDisabled, "currency", map("ratio", 10, "offset", 0),
                "youbi", youbi.containsKey(account.uid) ? youbi.get(account.uid) : -1));
    }

    private Map<String, Object> balance(PlatformServer.Request request) {
        PlatformServer.Account account = player(request);
        if (account == null) {
            return failure(401, "not logged in");
        }
        if (captchas.containsKey(account.uid)) {
            return failure(403, "captcha needed");
        }
        return success(map("balance", youbiOf(account.uid)));
    }

    private Map<String, Object> mark(PlatformServer.Request request) {
        return player(request) == null ? failure(401, "not logged in")
                : success(map("mark", "mark-" + request.param("uid") + "-" + numbers.incrementAndGet()));
    }

    /** Checks the order's coupon and payable; null when they hold. */
    private String couponError(PlatformServer.Request request) {
        int money = Integer.parseInt(request.param("money"));
        int payable = Integer.parseInt(request.param("payable"));
        if (request.param("coupon").isEmpty()) {
            return payable == money ? null : "payable does not match the money";
        }
        for (Map<String, Object> coupon : coupons.getOrDefault(request.param("uid"), new ArrayList<>())) {
            if (coupon.get("id").equals(request.param("coupon"))) {
                int quota = (Integer) coupon.get("quota");
                return payable == Math.max(0, money - quota) ? null : "payable does not match the coupon";
            }
        }
        return "no such coupon";
    }

    private PayOrder accept(PlatformServer.Request request) {
        PayOrder order = new PayOrder("P" + numbers.incrementAndGet(), request);
        orders.put(order.no, order);
        if (!order.coupon.isEmpty()) {
            coupons.get(order.uid).removeIf(c -> c.get("id").equals(order.coupon));
        }
        return order;
    }

    private Map<String, Object> submit(PlatformServer.Request request) {
        if (player(request) == null) {
            return failure(401, "not logged in");
        }
        if (refusal != null) {
            return failure(500, refusal);
        }
        for (PayOrder order : orders.values()) {
            if (order.paid && !order.mark.isEmpty() && order.mark.equals(request.param("mark"))) {
                return failure(41, "the order " + order.mark + " is paid already");
            }
        }
        String couponError = couponError(request);
        if (couponError != null) {
            return failure(400, couponError);
        }
        PayOrder order = accept(request);
        Map<String, Object> answer = map("order", order.no);
        String channel = request.param("channel");
        if (order.payable == 0) {
            order.paid = true;
        } else if (channel.equals("77")) {
            answer.put("params", "partner=\"2088000000000000\"&out_trade_no=\"" + order.no + "\"&subject=\""
                    + request.param("commodity") + "\"&total_fee=\"" + order.payable + "\"&notify_url=\""
                    + server.origin() + "/alipay_notify.php\"");
            answer.put("sign", Integer.toHexString(order.no.hashCode()) + "+/=");
        } else if (channel.equals("39") || channel.equals("54")) {
            answer.put("url", server.origin() + "/wechat_h5.php?order=" + order.no);
        } else if (channel.equals("55") || channel.equals("126") || channel.equals("136")) {
            answer.putAll(map("is_client_jump", 1, "client_appid", "wx00000000", "gn_appid", "gh_000000000000",
                    "url", "pages/pay/index?order=" + order.no, "env_version", "release"));
        } else {
            answer.put("url", server.origin() + "/card_pay.php?order=" + order.no + "&kastr="
                    + request.param("kastr") + "&kapwd=" + request.param("kapwd"));
        }
        return success(answer);
    }

    private Map<String, Object> notify(PlatformServer.Request request) {
        String action = request.param("ac");
        if (action.equals("display")) {
            PayOrder order = orders.get(request.param("porder"));
            if (order == null) {
                return map("code", 200, "stat", "error", "msg", "no such order " + request.param("porder"));
            }
            boolean known = order.paid || order.failure != null;
            return map("code", 200, "stat", "success", "upstat", known ? 1 : 0,
                    "order_stat", order.paid ? "1" : known ? "2" : "0", "msg", order.failure == null ? "" : order.failure);
        }
        // Youbi: "exchange" pays with Youbi, "coupon" with a coupon that covers the order.
        PlatformServer.Account account = player(request);
        if (account == null) {
            return map("code", 200, "stat", "error", "msg", "not logged in");
        }
        if (captchas.containsKey(account.uid)) {
            return map("code", 200, "stat", "request_unusual", "msg", "captcha needed");
        }
        String couponError = couponError(request);
        if (couponError != null) {
            return map("code", 200, "stat", "error", "msg", couponError);
        }
        int payable = Integer.parseInt(request.param("payable"));
        double balance = youbiOf(account.uid);
        if (action.equals("exchange") && balance < payable) {
            return map("code", 200, "stat", "error", "msg", "not enough Youbi");
        }
        PayOrder order = accept(request);
        youbi.put(account.uid, action.equals("exchange") ? balance - payable : balance);
        order.paid = true;
        return map("code", 200, "stat", "success", "order", order.no, "ordernum", order.no, "order_stat", "1");
    }

    private Map<String, Object> captcha(PlatformServer.Request request) {
        String expected = captchas.get(request.param("uid"));
        if (player(request) == null || expected == null || !expected.equals(request.param("captcha"))) {
            return failure(400, "wrong captcha");
        }
        captchas.remove(request.param("uid"));
        return success(map());
    }

    private Map<String, Object> coupon(PlatformServer.Request request) {
        if (player(request) == null) {
            return failure(401, "not logged in");
        }
        List<Map<String, Object>> own = coupons.computeIfAbsent(request.param("uid"), k -> new ArrayList<>());
        if (request.param("ac").equals("claimable")) {
            return success(map("coupons", offered));
        }
        if (request.param("ac").equals("claim")) {
            for (Map<String, Object> coupon : offered) {
                if (coupon.get("id").equals(request.param("coupon"))) {
                    offered.remove(coupon);
                    own.add(coupon);
                    return success(map());
                }
            }
            return failure(404, "no such coupon");
        }
        return success(map("coupons", own));
    }

    /** The payment help: the hotline and what each channel does. */
    private Map<String, Object> help(PlatformServer.Request request) {
        if (player(request) == null) {
            return failure(401, "not logged in");
        }
        List<Map<String, Object>> described = new ArrayList<>();
        for (Map<String, Object> channel : channels) {
            described.add(map("id", channel.get("id"), "name", channel.get("name"), "desc", channel.get("desc")));
        }
        return success(map("hotline", hotline, "channels", described));
    }

    /** Alipay's server tells the platform an order was paid. */
    private Map<String, Object> alipayNotice(PlatformServer.Request request) {
        PayOrder order = orders.get(request.param("out_trade_no"));
        if (order == null || !"TRADE_SUCCESS".equals(request.param("trade_status"))) {
            return failure(404, "no such order");
        }
        order.paid = true;
        return success(map());
    }

    /** The WeChat H5 page: it goes on to WeChat with the order. */
    private Map<String, Object> wechatPage(PlatformServer.Request request) {
        return orders.containsKey(request.param("order"))
                ? success(map("redirect", "weixin://wap/pay?prepayid=" + request.param("order")))
                : failure(404, "no such order");
    }

    /** The card pay page: it takes the card for the order, then goes on to the order's display address. */
    private Map<String, Object> cardPage(PlatformServer.Request request) {
        PayOrder order = orders.get(request.param("order"));
        if (order == null) {
            return failure(404, "no such order");
        }
        String[] card = cards.remove(request.param("kastr"));
        if (card == null || !card[0].equals(request.param("kapwd"))) {
            order.failure = "card not valid";
        } else if (Integer.parseInt(card[1]) < order.payable) {
            order.failure = "card value too low";
        } else {
            order.paid = true;
        }
        return success(map("redirect", server.origin() + "/sdk_pay_notify.php?ac=display&porder=" + order.no));
    }
}
