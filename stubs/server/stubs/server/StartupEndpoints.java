/*
 * Stand-in for the platform's start-up services around init: the game protocol (index, agree),
 * the activation gate (dujia-check, dujia-activated), the start-up ads and the images they show,
 * the launch actions (enter-index, enter-config), the provider's, exclusive and union activity
 * lists with their code checks, the provider login, and download addresses that redirect to the
 * file. Answers are computed from the request and the state tests set here.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import static stubs.server.PlatformServer.failure;
import static stubs.server.PlatformServer.map;
import static stubs.server.PlatformServer.success;

/** Reached by tests as {@code server.startup}. */
public class StartupEndpoints {
    private final PlatformServer server;

    private volatile int protocolVersion;
    private volatile boolean agreeUnreachable;
    private final Map<String, String> agreedProtocols = new ConcurrentHashMap<>();

    private volatile boolean gateAllows = true;
    private volatile boolean gateNeedsCheck;
    private volatile Long gateCountdown;
    private volatile Map<String, Object> gateEnter;
    private volatile String gateTrouble = "";
    private volatile CountDownLatch gateHold = new CountDownLatch(0);
    private final List<String> activated = Collections.synchronizedList(new ArrayList<String>());

    private final List<Map<String, Object>> ads = Collections.synchronizedList(new ArrayList<Map<String, Object>>());
    private final List<String> imagesServed = Collections.synchronizedList(new ArrayList<String>());

    private final Map<String, Map<String, Object>> actions = new ConcurrentHashMap<>();
    private final Map<String, List<Object>> activities = new ConcurrentHashMap<>();
    private final Map<String, String> activityCodes = new ConcurrentHashMap<>();

    StartupEndpoints(PlatformServer server) {
        this.server = server;
        server.handle("/openapiv2/gameProtocol-index.html", this::protocolIndex);
        server.handle("/openapiv2/gameProtocol-agree.html", this::protocolAgree);
        server.handle("/openapiv2/dujia-check.html", this::gateCheck);
        server.handle("/openapiv2/dujia-activated.html", this::gateActivated);
        server.handle("/openapiv2/startupAd-index.html", request -> map("code", 200, "message", "success", "result", new ArrayList<>(ads)));
        server.handle("/openapiv2/enter-index.html", this::enterIndex);
        server.handle("/openapiv2/enter-config.html", request -> success(map("url", server.origin() + "/startup/download/gamebox",
                "title", "Get the Game Box", "prompt", "The Game Box opens this page.",
                "negative_text", "Later", "positive_text", "Download", "package", "com.m4399.gamecenter")));
        server.handle("/openapiv2/activity-index.html", this::activityIndex);
        server.handle("/openapiv2/activity-code.html", this::activityCode);
        server.handle("/openapiv2/provider-login.html", request -> server.byState(request.param("state")) == null
                ? failure(10901, "not logged in") : success(map("uid", request.param("uid"))));
        server.serveFiles("/startup/images/", this::image);
        server.http.createContext("/startup/download/", this::redirect);
    }

    // ---- State for tests ----

    /** Publishes this version of the game protocol: a device that agreed to less is shown it. */
    public void publishProtocol(int version) {
        protocolVersion = version;
    }

    /** While true, an agreement sent is lost on the way (the SDK sees a network error). */
    public void setAgreeUnreachable(boolean unreachable) {
        agreeUnreachable = unreachable;
    }

    /** The protocol version the device (its DEVICE_IDENTIFIER) agreed to, or null. */
    public String agreedProtocol(String device) {
        return agreedProtocols.get(device);
    }

    /** The gate lets players in, or holds them with its message (re-checking after the countdown, ms, when not null). */
    public void setGate(boolean allows, boolean needsCheck, Long countdown, Map<String, Object> enter) {
        gateAllows = allows;
        gateNeedsCheck = needsCheck;
        gateCountdown = countdown;
        gateEnter = enter;
    }

    /** While held, a gate check waits for its answer (at most 10 s), as a slow platform does. */
    public void holdGate(boolean held) {
        if (held) {
            gateHold = new CountDownLatch(1);
        } else {
            gateHold.countDown();
        }
    }

    /** Checks fail from now on: "unreachable" (a network error), "failure" (an error answer), "" (none). */
    public void troubleGate(String trouble) {
        gateTrouble = trouble;
    }

    /** The devices the gate let in, one entry each time. */
    public List<String> activated() {
        return new ArrayList<>(activated);
    }

    /** Adds a start-up ad showing this image (its name's ending gives its type). */
    public void addAd(String id, String image) {
        ads.add(map("id", id, "activity_id", "act-" + id, "image", server.origin() + "/startup/images/" + image,
                "url", server.origin() + "/startup/ads/" + id + ".html", "title", "Ad " + id));
    }

    public List<String> imagesServed() {
        return new ArrayList<>(imagesServed);
    }

    /** The launch action the key gives: its type and args, and what it falls back to. */
    public void setAction(String key, String type, Map<String, Object> args, String fallbackType, Map<String, Object> fallbackArgs) {
        actions.put(key, map("key", key, "action_type", type, "action_args", args,
                "fallback_type", fallbackType, "fallback_args", fallbackArgs));
    }

    /** Adds an activity of this type ("provider", "dujia", "union") with the code that wins it. */
    public void addActivity(String type, String id, String code) {
        activities.computeIfAbsent(type, t -> Collections.synchronizedList(new ArrayList<>()))
                .add(map("id", id, "title", "Activity " + id, "url", server.origin() + "/startup/activities/" + id + ".html"));
        activityCodes.put(type + "/" + id, code);
    }

    // ---- Endpoints ----

    private Map<String, Object> protocolIndex(PlatformServer.Request request) {
        int version = protocolVersion;
        if (version == 0 || PlatformServer.parseInt(request.param("version")) >= version) {
            return success(map("version", version));
        }
        return success(map("version", version,
                "popup", map("title", "Game protocol " + version,
                        "content", "Read the <a href=\"" + server.origin() + "/startup/protocol.html\">game protocol</a> " + version + ".",
                        "buttons", Arrays.asList(map("name", "Decline"), map("name", "Accept"))),
                "reject", map("content", "You can only play after accepting the protocol.",
                        "buttons", Arrays.asList(map("name", "Leave"), map("name", "Read again")))));
    }

    private Map<String, Object> protocolAgree(PlatformServer.Request request) {
        if (agreeUnreachable) {
            throw new UncheckedIOException(new IOException("connection lost"));
        }
        agreedProtocols.put(PlatformServer.deviceKey(request), request.param("version"));
        return success(map("version", request.param("version"), "uid", request.param("uid")));
    }

    private Map<String, Object> gateCheck(PlatformServer.Request request) {
        try {
            gateHold.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if ("unreachable".equals(gateTrouble)) {
            throw new UncheckedIOException(new IOException("connection lost"));
        } else if (!gateTrouble.isEmpty()) {
            return failure(500, "gate out of order");
        }
        if (gateAllows) {
            return success(map("allow", true, "need_check", gateNeedsCheck));
        }
        Map<String, Object> result = map("allow", false, "config", map("content", "This game is not open to your device yet.",
                "buttons", Arrays.asList(map("name", "Find out more", "func", "enter", "enter", gateEnter))));
        if (gateCountdown != null) {
            result.put("countdown", gateCountdown);
        }
        return success(result);
    }

    private Map<String, Object> gateActivated(PlatformServer.Request request) {
        activated.add(PlatformServer.deviceKey(request));
        return success(map("activated", true));
    }

    private Map<String, Object> enterIndex(PlatformServer.Request request) {
        Map<String, Object> action = actions.get(request.param("key"));
        return action == null ? failure(404, "no action " + request.param("key")) : success(action);
    }

    private Map<String, Object> activityIndex(PlatformServer.Request request) {
        List<Object> list = activities.getOrDefault(request.param("type"), Collections.emptyList());
        return success(map("activities", list,
                "list_url", list.isEmpty() ? "" : server.origin() + "/startup/activities/" + request.param("type") + ".html"));
    }

    private Map<String, Object> activityCode(PlatformServer.Request request) {
        String code = activityCodes.get(request.param("type") + "/" + request.param("activity_id"));
        return code != null && code.equals(request.param("code")) ? success(map("activity_id", request.param("activity_id")))
                : failure(10801, "wrong code for " + request.param("activity_id"));
    }

    /** An image of the type its name ends with, in one colour computed from the name; none for other names. */
    private byte[] image(PlatformServer.Request request) {
        String name = request.path.replace("/startup/images/", "");
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        Graphics2D pen = image.createGraphics();
        pen.setColor(new Color(name.hashCode()));
        pen.fillRect(0, 0, 16, 16);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            if (!ImageIO.write(image, name.substring(name.lastIndexOf('.') + 1), out)) {
                return null;
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        imagesServed.add(name);
        return out.toByteArray();
    }

    /** A download address: it redirects to the file of that name. */
    private void redirect(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().replace("/startup/download/", "");
        exchange.getResponseHeaders().set("Location", server.origin() + "/download/" + name + ".apk");
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }
}
