/*
 * Stand-in for the platform's share server: share-index.html answers what a logged-in player can
 * share of the game (the channels for sharing the game and for sharing its picture, the texts and
 * the share payload handed to the game box), and /share/<game key>-<uid>.png serves that player's
 * share picture, a PNG drawn from the name, for as long as the player's login lives.
 */
package stubs.server;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import static stubs.server.PlatformServer.answer;
import static stubs.server.PlatformServer.failure;
import static stubs.server.PlatformServer.map;

public class ShareEndpoints {
    private final PlatformServer server;
    private volatile String[] channels = {"wxhy,wxpyq,qq,qzone", "make", "wxhy,wxpyq,qq,qzone", "save"};

    ShareEndpoints(PlatformServer server) {
        this.server = server;
        server.handle("/openapiv2/share-index.html", this::shareIndex);
        server.serveFiles("/share/", this::picture);
    }

    /**
     * The channel funcs (comma-separated, "" for none) of the game share (details) and the picture
     * share (pics), each in its internal and external grid.
     */
    public void setChannels(String detailsInternal, String detailsExternal, String picsInternal, String picsExternal) {
        channels = new String[]{detailsInternal, detailsExternal, picsInternal, picsExternal};
    }

    private Map<String, Object> shareIndex(PlatformServer.Request request) {
        PlatformServer.Account account = server.byState(request.param("state"));
        if (account == null || !account.uid.equals(request.param("uid"))) {
            return failure(10801, "Log in to share");
        }
        String gameKey = request.param("game_key");
        String[] lists = channels;
        boolean nothing = String.join("", lists).isEmpty();
        return answer(200, nothing ? "Nothing to share yet" : "success", map(
                "title", "Share game " + gameKey + " with friends",
                "url", "https://m.api.example/share/" + gameKey + "-" + account.uid + ".png",
                "config", "{\"game_key\":\"" + gameKey + "\",\"from\":\"" + account.uid + "\"}",
                "save_success", "Picture saved",
                "save_fail", "Picture not saved",
                "not_wechat", "WeChat is not installed",
                "not_qq", "QQ is not installed",
                "details", map("internal", items(lists[0]), "external", items(lists[1])),
                "pics", map("internal", items(lists[2]), "external", items(lists[3]))));
    }

    private static List<Map<String, Object>> items(String funcs) {
        List<Map<String, Object>> items = new ArrayList<>();
        for (String func : funcs.isEmpty() ? new String[0] : funcs.split(",")) {
            items.add(map("func", func, "name", name(func)));
        }
        return items;
    }

    private static String name(String func) {
        switch (func) {
            case "wxhy": return "WeChat";
            case "wxpyq": return "Moments";
            case "qq": return "QQ";
            case "qzone": return "Qzone";
            case "make": return "Make picture";
            case "save": return "Save picture";
            default: return func;
        }
    }

    /** The picture of "<game key>-<uid>.png" while that player is logged in: its size and colour come from the name. */
    private byte[] picture(PlatformServer.Request request) {
        String name = request.path.substring("/share/".length());
        int dash = name.lastIndexOf('-');
        if (dash < 0 || !name.endsWith(".png")
                || server.account(name.substring(dash + 1, name.length() - 4)) == null) {
            return null;
        }
        BufferedImage image = new BufferedImage(90 + name.length(), 160, BufferedImage.TYPE_INT_RGB);
        int rgb = new Color(name.hashCode() | 0x404040).getRGB();
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            return null;
        }
        return out.toByteArray();
    }
}
