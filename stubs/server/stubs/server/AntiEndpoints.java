/*
 * Stand-in for the platform's anti-addiction service (service.example/online/heartbeat) and its
 * real-name authentication (m.api.example flex-index and the id-card submit, and the id-card and
 * phone pages the authentication opens). The heartbeat hands out session tokens, adds up the play
 * time each player reports and answers from the state tests give a player: play time used up,
 * notices waiting (with a recheck too), a recheck, play refused; an expired player (PlatformServer.expire) is logged
 * out. Its answers are signed with the game's key from the SDK config, by the rule the SDK checks.
 */
package stubs.server;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import static stubs.server.PlatformServer.answer;
import static stubs.server.PlatformServer.map;
import static stubs.server.PlatformServer.success;

public class AntiEndpoints {
    /** How the heartbeat answers are signed. */
    public enum Signing { SIGNED, UNSIGNED, FORGED }

    /** What the platform knows of a player's play and identity. */
    public static class Player {
        /** Seconds played, as the heartbeats reported them. */
        public volatile int played;
        /** The play time allowed, in seconds; once it is used up the player is logged out. */
        public volatile int limit = Integer.MAX_VALUE;
        /** Play is refused (203), as at hours when the player may not play. */
        public volatile boolean refused;
        /** Notices for the next heartbeat, "limit_notice" (and remind, popup, pending, countdown) to the notice. */
        public final Map<String, Object> notices = new ConcurrentHashMap<>();
        /** The next heartbeat asks for a recheck on this page. */
        public volatile String recheckUrl;
        /** 0 not authenticated, 1 passed, 3 auditing. */
        public volatile int validateState;
        /** The real-name check puts id cards in for auditing instead of passing them. */
        public volatile boolean auditIdCards;
        /** The authentication also asks for a phone, after the id card. */
        public volatile boolean phoneRequired;
        public volatile boolean phoneBound;
        /** The authentication dialog offers a skip button. */
        public volatile boolean skippable;
    }

    private final PlatformServer server;
    private final Map<String, Player> players = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final AtomicInteger issued = new AtomicInteger();
    /** The answers' signing, and the code of an answer that has gone wrong (0: none). */
    public volatile Signing signing = Signing.SIGNED;
    public volatile int failureCode;
    /** The service cannot be reached: a heartbeat gets no answer. */
    public volatile boolean down;
    /** The retry dialog's buttons, by action: "retry", "kill_process", "exit_popup". */
    public volatile List<String> retryActions = Arrays.asList("retry", "kill_process");

    AntiEndpoints(PlatformServer server) {
        this.server = server;
        server.setSwitch("anti.sign_required", true);
        server.setSwitch("retry_policy.enabled", true);
        server.handle("/online/heartbeat", this::heartbeat);
        server.handle("/openapiv2/flex-index.html", this::flexIndex);
        server.handle("/openapiv2/user-bindIdcard.html", this::bindIdCard);
        server.handle("/auth/idcard.html", this::bindIdCard);
        server.handle("/auth/phone.html", this::bindPhone);
    }

    public Player player(String uid) {
        return players.computeIfAbsent(uid, key -> new Player());
    }

    /** The session token the player holds now, or null. */
    public String token(String uid) {
        return tokens.get(uid);
    }

    /** The player's session ends on the server: a heartbeat with its token is answered 402. */
    public void dropToken(String uid) {
        tokens.remove(uid);
    }

    /** The "anti" part of the SDK config. */
    Map<String, Object> config(String gameKey) {
        return map("interval", 300, "ptid", "pt-" + gameKey,
                "sign_required", server.on("anti.sign_required"), "sign_key", signKey(gameKey));
    }

    /** The "retry_policy" part of the SDK config. */
    Map<String, Object> retryPolicy() {
        List<Object> buttons = new ArrayList<>();
        for (String action : retryActions) {
            String text = action.equals("retry") ? "Retry" : action.equals("kill_process") ? "Quit game" : "Close";
            buttons.add(map("text", text, "action", action));
        }
        return map("enabled", server.on("retry_policy.enabled"), "max_retry", 2, "cancelable", false,
                "message", "The play time check failed.", "buttons", buttons);
    }

    private static String signKey(String gameKey) {
        return "sign-" + gameKey;
    }

    private Map<String, Object> heartbeat(PlatformServer.Request request) {
        if (down) {
            throw new IllegalStateException("the anti-addiction service is down");
        }
        String uid = request.param("uid");
        PlatformServer.Account account = server.account(uid);
        Player player = player(uid);
        Map<String, Object> result = new LinkedHashMap<>();
        Map<String, Object> answer;
        if (account == null || !account.accessToken.equals(request.param("access_token"))) {
            answer = answer(100, "not logged in", result);
        } else if (!request.param("token").isEmpty() && !request.param("token").equals(tokens.get(uid))) {
            answer = answer(402, "token expired", result);
        } else if (failureCode != 0) {
            answer = answer(failureCode, "server error", result);
        } else {
            answer = play(request, uid, player, result);
        }
        if (signing == Signing.UNSIGNED) {
            return answer;
        }
        String key = signKey(request.param("gid")) + (signing == Signing.FORGED ? "-forged" : "");
        answer.put("sign", md5(PlatformServer.toJson(answer) + key));
        return answer;
    }

    /** A beat of a live session: its play time counts, and the player's state gives the code. */
    private Map<String, Object> play(PlatformServer.Request request, String uid, Player player, Map<String, Object> result) {
        if (request.param("token").isEmpty()) {
            tokens.put(uid, "hb-" + uid + "-" + issued.incrementAndGet());
        }
        player.played += Integer.parseInt(request.param("duration"));
        result.put("token", tokens.get(uid));
        result.put("interval", 300);
        result.put("time_remaining", Math.max(0, player.limit - player.played));
        result.put("verify_status", player.validateState == 1 ? 1 : 0);
        result.put("idcard_status", player.validateState == 1 ? 1 : 0);
        if (player.refused) {
            result.put("limit_notice", notice("Play is closed now", "You may not play at this hour."));
            return answer(203, "play refused", result);
        }
        if (player.played >= player.limit) {
            Map<String, Object> limit = notice("Play time used up", "You played " + player.played / 60 + " minutes today.");
            limit.put("logout", true);
            result.put("limit_notice", limit);
            return answer(202, "play time used up", result);
        }
        if (player.recheckUrl != null) {
            result.put("recheck", map("notice", notice("Confirm who plays", "Please confirm your identity again."),
                    "url", player.recheckUrl, "title", "Identity check"));
            player.recheckUrl = null;
            result.putAll(player.notices);
            player.notices.clear();
            return answer(202, "recheck", result);
        }
        if (!player.notices.isEmpty()) {
            result.putAll(player.notices);
            player.notices.clear();
            return answer(201, "notices", result);
        }
        return success(result);
    }

    public static Map<String, Object> notice(String title, String content) {
        return map("title", title, "content", content, "button", "OK");
    }

    /** The authentication the player's account still needs, with the dialog that asks for it. */
    private Map<String, Object> flexIndex(PlatformServer.Request request) {
        PlatformServer.Account account = server.byState(request.param("state"));
        if (account == null) {
            return PlatformServer.failure(401, "no login with this state");
        }
        Player player = player(account.uid);
        boolean phoneDue = player.phoneRequired && !player.phoneBound;
        if (player.validateState == 1 && !phoneDue) {
            return success(map("status", 1));
        }
        if (player.validateState == 3) {
            return success(map("status", 2, "config", map("title", "Authentication", "content",
                    "Your id card is being checked.", "buttons", Arrays.asList(map("name", "OK", "func", "close")))));
        }
        List<Object> steps = new ArrayList<>();
        steps.add(map("type", "idcard", "value", server.origin() + "/auth/idcard.html"));
        if (phoneDue) {
            steps.add(map("type", "phone", "value", server.origin() + "/auth/phone.html"));
        }
        Map<String, Object> config = map("title", "Authentication", "content",
                "Players must give their real name to play.", "btn_x", map("name", "Close"),
                "buttons", Arrays.asList(map("name", "Authenticate", "func", "auth", "url", steps)));
        if (player.skippable) {
            config.put("btn_skip", map("name", "Skip", "func", "skip"));
        }
        return success(map("status", 0, "config", config));
    }

    /** The real name and id card the player gives: passed (or in for auditing) when both are sound. */
    private Map<String, Object> bindIdCard(PlatformServer.Request request) {
        PlatformServer.Account account = server.byState(request.param("state"));
        if (account == null) {
            return PlatformServer.failure(401, "no login with this state");
        }
        Player player = player(account.uid);
        boolean sound = !request.param("real_name").isEmpty() && request.param("id_card").matches("\\d{17}[\\dX]");
        player.validateState = !sound ? 0 : player.auditIdCards ? 3 : 1;
        return success(map("idcard_state", sound ? 1 : 0, "validate_state", player.validateState));
    }

    /** The phone the player binds: 2 bound, 1 (the page stays) for a number that is not one. */
    private Map<String, Object> bindPhone(PlatformServer.Request request) {
        PlatformServer.Account account = server.byState(request.param("state"));
        boolean sound = account != null && request.param("phone").matches("1\\d{10}");
        if (sound) {
            player(account.uid).phoneBound = true;
        }
        return success(map("code", sound ? 2 : 1, "message", sound ? "bound" : "not a phone number"));
    }

    private static String md5(String text) {
        return VideoEditEndpoints.md5(text.getBytes(StandardCharsets.UTF_8));
    }
}
