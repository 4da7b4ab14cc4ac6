/*
 * Stand-in for the platform's user center server: the user center and coupon page addresses in
 * the SDK config, the floating ball's requests (a player's unread coupons, the delay of the
 * coupon of this login, the latest message and the complaint list page, the game's notice) and
 * the user center's pages, minimal HTML pages that call the SDK's bridge as the platform's do.
 */
package stubs.server;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static stubs.server.PlatformServer.answer;
import static stubs.server.PlatformServer.failure;
import static stubs.server.PlatformServer.map;
import static stubs.server.PlatformServer.success;

public class UserCenterEndpoints {
    /** The switch that shows the floating ball after a login. */
    public static final String POP_ENABLED = "user_center.pop_enabled";

    private final PlatformServer server;
    private final Map<String, Integer> unreadCoupons = new ConcurrentHashMap<>();
    private final Map<String, Integer> couponDelays = new ConcurrentHashMap<>();
    private final Map<String, String> latestMessages = new ConcurrentHashMap<>();
    private volatile Map<String, Object> notice;

    UserCenterEndpoints(PlatformServer server) {
        this.server = server;
        server.setSwitch(POP_ENABLED, false);
        server.handle("/openapiv2/coupon-unread.html", this::couponUnread);
        server.handle("/openapiv2/coupon-delay.html", this::couponDelay);
        server.handle("/openapiv2/provider-index.html", this::provider);
        server.handle("/openapiv2/notice-index.html", this::notice);
        server.handle("/openapiv2/message-latest.html", this::messageLatest);
        server.handle("/openapiv2/conf.html", this::customerConf);
        server.serveFiles("/usercenter/", this::page);
    }

    /** The user_center and coupon_page parts of the SDK config. */
    Map<String, Object> config() {
        return map("url", pageUrl("index"), "pop_enabled", server.on(POP_ENABLED),
                "service_url", pageUrl("service"));
    }

    Map<String, Object> couponPage() {
        return map("url", pageUrl("coupon"));
    }

    public String pageUrl(String name) {
        return server.origin() + "/usercenter/" + name + ".html";
    }

    /** The player has this many coupons not looked at. */
    public void setUnreadCoupons(String uid, int count) {
        unreadCoupons.put(uid, count);
    }

    /** The coupon of the player's login comes in so many seconds (0: it is in). */
    public void setCouponDelay(String uid, int seconds) {
        couponDelays.put(uid, seconds);
    }

    /** A new message for the player: the latest one from now on. */
    public void sendMessage(String uid, String id) {
        latestMessages.put(uid, id);
    }

    /** The game's notice to every player, from the time given; a null title takes it back. */
    public void setNotice(String time, String title, String content, String url) {
        notice = title == null ? null : map("time", time, "title", title, "content", content, "url", url);
    }

    private Map<String, Object> couponUnread(PlatformServer.Request request) {
        PlatformServer.Account account = server.byState(request.param("state"));
        if (account == null) {
            return failure(401, "Log in to see your coupons");
        }
        return success(map("count", unreadCoupons.getOrDefault(account.uid, 0)));
    }

    private Map<String, Object> couponDelay(PlatformServer.Request request) {
        PlatformServer.Account account = server.byState(request.param("state"));
        Integer delay = account == null ? null : couponDelays.get(account.uid);
        if (delay == null) {
            return failure(404, "no coupon on the way");
        }
        return success(map("delay", delay));
    }

    /** type=prompt: the latest message; type=complaintList: the complaint list page. */
    private Map<String, Object> provider(PlatformServer.Request request) {
        PlatformServer.Account account = server.byState(request.param("state"));
        if (account == null) {
            return failure(401, "Log in first");
        }
        switch (request.param("type")) {
            case "prompt":
                String id = latestMessages.get(account.uid);
                return id == null ? failure(404, "no message") : success(map("id", id));
            case "complaintList":
                return success(map("url", pageUrl("complaints") + "?uid=" + account.uid));
            default:
                return failure(400, "unknown type " + request.param("type"));
        }
    }

    /** func=customer: the online service's address and its settings for a logged-in player. */
    private Map<String, Object> customerConf(PlatformServer.Request request) {
        PlatformServer.Account account = server.byState(request.param("state"));
        if (account == null || !"customer".equals(request.param("func"))) {
            return failure(401, "no customer service");
        }
        return success(map("customer", map("enter_url", pageUrl("service"),
                "config", map("uid", account.uid, "name", account.name))));
    }

    private Map<String, Object> notice(PlatformServer.Request request) {
        Map<String, Object> current = notice;
        return current == null ? failure(404, "no notice") : success(current);
    }

    /** The latest message's id beside the code, as the red dot check reads it. */
    private Map<String, Object> messageLatest(PlatformServer.Request request) {
        PlatformServer.Account account = server.byState(request.param("state"));
        if (account == null) {
            return failure(401, "Log in first");
        }
        Map<String, Object> answer = answer(200, "success", null);
        answer.remove("result");
        answer.put("id", latestMessages.getOrDefault(account.uid, ""));
        return answer;
    }

    /** A page: once loaded it tells the SDK (the user center hides its mask) and asks for the player. */
    private byte[] page(PlatformServer.Request request) {
        String html = "<!DOCTYPE html><html><head><title>" + request.path + "</title></head><body>"
                + "<div id=\"user\"></div><video id=\"thread_video\"></video><script>"
                + "var opeApi = {onUserRefresh: function () { show(); }, onBackPressed: function () {"
                + " opeNativeApi.hideWindow(); }};"
                + "function show() { document.getElementById('user').textContent = opeNativeApi.user(); }"
                + "if (window.opeNativeApi) { opeNativeApi.hidePlaceholder(); show(); }"
                + "</script></body></html>";
        return html.getBytes(StandardCharsets.UTF_8);
    }
}
