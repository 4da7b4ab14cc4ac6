/*
 * Stand-in for the platform's one-key login verification: the SDK config's "onekey" part (the
 * carriers' app ids, keys and verify addresses, given while the switch "onekey.enabled" is on),
 * and the verify endpoints that take a carrier's token with its signed params. A token is what
 * the carrier stand-ins issue ("cm:" or "ct:", app id, number, serial, Base64); the sign is the MD5
 * of the signed values, "|"-joined, with the game key. The number's player (bindPhone) is logged
 * in as a login page's code would. Also the captchas: the slider puzzle and the click-points, their
 * pictures drawn per captcha, and the check of where the piece was let go or the letters tapped;
 * the image captcha guarding the SMS sent to the player's phone, which passes once sent.
 */
package stubs.server;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import static stubs.server.PlatformServer.failure;
import static stubs.server.PlatformServer.map;

public class AccountEndpoints {
    private static final String CM_API = "https://m.api.example/openapiv2/oauth-onekey-cm.html";
    private static final String CT_API = "https://m.api.example/openapiv2/oauth-onekey-ct.html";
    private final PlatformServer server;
    private final Map<String, String> phones = new ConcurrentHashMap<>();
    /** Slider puzzles: id to the gap's x on the 544 px picture; and the tokens of those solved. */
    private final Map<String, Integer> puzzles = new ConcurrentHashMap<>();
    private final Map<String, String> solved = new ConcurrentHashMap<>();
    /** Click-points captchas: id to the letters' centres, in the order to tap them. */
    private final Map<String, int[][]> clicks = new ConcurrentHashMap<>();
    /** Image captchas: id to the code drawn; and the phones an SMS was sent to. */
    private final Map<String, String> imageCodes = new ConcurrentHashMap<>();
    private final Map<String, Boolean> smsSent = new ConcurrentHashMap<>();
    /** The web captcha's tokens: uid to the token its passed page hands back. */
    private final Map<String, String> webTokens = new ConcurrentHashMap<>();
    private final AtomicInteger serial = new AtomicInteger();
    private final Random random = new Random();

    AccountEndpoints(PlatformServer server) {
        this.server = server;
        server.handle("/openapiv2/oauth-onekey-cm.html", request -> verify(request, "cm", "CM",
                request.param("accessToken")));
        server.handle("/openapiv2/oauth-onekey-ct.html", request -> verify(request, "ct", "CT",
                request.param("accessCode"), request.param("authCode")));
        server.handle("/openapiv2/captcha-puzzle.html", this::puzzle);
        server.handle("/openapiv2/captcha-puzzle-check.html", this::checkPuzzle);
        server.handle("/openapiv2/captcha-click.html", this::clickCaptcha);
        server.handle("/openapiv2/captcha-click-check.html", this::checkClicks);
        server.handle("/openapiv2/oauth-captcha.html", this::imageCaptcha);
        server.handle("/openapiv2/oauth-smPhoneSms.html", this::sendSms);
    }

    /** The player's phone number, which its carrier's one-key login gives. */
    public void bindPhone(String uid, String number) {
        phones.put(number, uid);
    }

    /** The gap's x of the puzzle shown last (what the player sees in the picture). */
    public int puzzleX() {
        return puzzles.get("puzzle-" + serial.get());
    }

    /** The number bound to the player, or "". */
    String phoneOf(String uid) {
        for (Map.Entry<String, String> phone : phones.entrySet()) {
            if (phone.getValue().equals(uid)) {
                return phone.getKey();
            }
        }
        return "";
    }

    /** A new token for the player's web captcha page. */
    String webToken(String uid) {
        String token = "web-" + serial.incrementAndGet();
        webTokens.put(uid, token);
        return token;
    }

    /**
     * Whether the captcha a refresh carries is, once, a solved puzzle's ({"captcha_id", "token"}),
     * the player's phone that an SMS was sent to ({"phone"}) or its passed web captcha's token.
     */
    boolean passed(String captcha, String uid) {
        Map<String, String> members = ArchiveEndpoints.flatJson(captcha);
        if (members.containsKey("phone")) {
            return uid.equals(phones.get(members.get("phone"))) && smsSent.remove(members.get("phone")) != null;
        }
        if ("true".equals(members.get("pass")) && members.containsKey("")) {
            return members.get("").equals(webTokens.remove(uid));
        }
        return members.containsKey("captcha_id") && members.containsKey("token")
                && members.get("token").equals(solved.remove(members.get("captcha_id")));
    }

    /** The code of the image captcha shown last (what the player reads in the picture). */
    public String imageCode() {
        return imageCodes.get("image-" + serial.get());
    }

    /** A new image captcha: four letters drawn on a 120x48 picture. */
    private Map<String, Object> imageCaptcha(PlatformServer.Request request) {
        String id = "image-" + serial.incrementAndGet();
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            code.append((char) ('A' + random.nextInt(26)));
        }
        BufferedImage picture = new BufferedImage(120, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = picture.createGraphics();
        g.setColor(new Color(0xDDEEDD));
        g.fillRect(0, 0, 120, 48);
        g.setColor(new Color(0x3E8F2C));
        g.setFont(g.getFont().deriveFont(28f));
        g.drawString(code.toString(), 16, 36);
        imageCodes.put(id, code.toString());
        return PlatformServer.success(map("captcha_id", id, "image", png(picture)));
    }

    /** Sends the SMS to a mobile number (11 digits from 1, else 10211) when the image's code is right. */
    private Map<String, Object> sendSms(PlatformServer.Request request) {
        String phone = new String(Base64.getUrlDecoder().decode(request.param("phone")), StandardCharsets.UTF_8);
        if (!phone.matches("1\\d{10}")) {
            return failure(10211, "not a mobile number");
        }
        String code = imageCodes.remove(request.param("captcha_id"));
        if (code == null || !code.equalsIgnoreCase(request.param("captcha_code"))) {
            return failure(10212, "wrong captcha code");
        }
        smsSent.put(phone, true);
        return PlatformServer.success(map());
    }

    /** A new puzzle: a 544x272 picture with a 48 px square gap at a random x, and the piece. */
    private Map<String, Object> puzzle(PlatformServer.Request request) {
        String id = "puzzle-" + serial.incrementAndGet();
        int x = 100 + random.nextInt(380);
        int y = 40 + random.nextInt(180);
        BufferedImage background = new BufferedImage(544, 272, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = background.createGraphics();
        g.setPaint(new GradientPaint(0, 0, new Color(0x3E8F2C), 544, 272, new Color(0xDDEEDD)));
        g.fillRect(0, 0, 544, 272);
        g.setColor(new Color(0, 0, 0, 120));
        g.fillRect(x, y, 48, 48);
        BufferedImage block = new BufferedImage(48, 272, BufferedImage.TYPE_INT_ARGB);
        Graphics2D b = block.createGraphics();
        b.setColor(new Color(0xFFFFFF));
        b.fillRect(0, y, 48, 48);
        puzzles.put(id, x);
        return PlatformServer.success(map("captcha_id", id, "background", png(background), "block", png(block)));
    }

    /** The centres of the letters of the click-points captcha shown last, in the order to tap. */
    public int[][] clickPoints() {
        return clicks.get("click-" + serial.get());
    }

    /** A new click-points captcha: three letters drawn at random places on a 544x272 picture. */
    private Map<String, Object> clickCaptcha(PlatformServer.Request request) {
        String id = "click-" + serial.incrementAndGet();
        BufferedImage picture = new BufferedImage(544, 272, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = picture.createGraphics();
        g.setPaint(new GradientPaint(0, 0, new Color(0xDDEEDD), 544, 272, new Color(0x3E8F2C)));
        g.fillRect(0, 0, 544, 272);
        g.setColor(Color.WHITE);
        g.setFont(g.getFont().deriveFont(36f));
        int[][] centres = new int[3][];
        StringBuilder words = new StringBuilder("依次点击");
        for (int i = 0; i < 3; i++) {
            char letter = (char) ('A' + random.nextInt(26));
            centres[i] = new int[]{40 + i * 170 + random.nextInt(100), 50 + random.nextInt(180)};
            g.drawString(String.valueOf(letter), centres[i][0] - 12, centres[i][1] + 12);
            words.append(' ').append(letter);
        }
        clicks.put(id, centres);
        return PlatformServer.success(map("captcha_id", id, "image", png(picture), "contents", words.toString()));
    }

    /** Taps within 20 px of each letter, in order, pass (once) and give the refresh its token. */
    private Map<String, Object> checkClicks(PlatformServer.Request request) {
        int[][] centres = clicks.remove(request.param("captcha_id"));
        if (centres == null) {
            return failure(10901, "no such captcha");
        }
        java.util.regex.Matcher point = java.util.regex.Pattern.compile("\\[(-?\\d+),(-?\\d+)\\]")
                .matcher(request.param("points"));
        for (int[] centre : centres) {
            if (!point.find() || Math.abs(centre[0] - Integer.parseInt(point.group(1))) > 20
                    || Math.abs(centre[1] - Integer.parseInt(point.group(2))) > 20) {
                return failure(10902, "the taps miss the letters");
            }
        }
        String token = "solved-" + request.param("captcha_id");
        solved.put(request.param("captcha_id"), token);
        return PlatformServer.success(map("token", token));
    }

    /** The piece let go within 6 px of the gap passes (once) and gives the refresh its token. */
    private Map<String, Object> checkPuzzle(PlatformServer.Request request) {
        Integer x = puzzles.remove(request.param("captcha_id"));
        if (x == null) {
            return failure(10901, "no such puzzle");
        }
        if (Math.abs(x - PlatformServer.parseInt(request.param("x"))) > 6) {
            return failure(10902, "the piece does not fit");
        }
        String token = "solved-" + request.param("captcha_id");
        solved.put(request.param("captcha_id"), token);
        return PlatformServer.success(map("token", token));
    }

    private static String png(BufferedImage image) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    Map<String, Object> onekeyConfig(String gameKey) {
        if (!server.on("onekey.enabled")) {
            return map();
        }
        return map("cm_id", "cm-" + gameKey, "cm_key", "cm-key-" + gameKey, "cm_api", CM_API,
                "ct_key", "ct-" + gameKey, "ct_secret", "ct-secret-" + gameKey, "ct_api", CT_API);
    }

    private Map<String, Object> verify(PlatformServer.Request request, String carrier, String service,
                                       String... tokens) {
        String clientId = request.param("clientId");
        String gameKey = clientId.replaceFirst("^client-", "");
        StringBuilder signed = new StringBuilder();
        for (String token : tokens) {
            signed.append(token).append('|');
        }
        signed.append(clientId).append('|').append(request.param("packageName")).append('|')
                .append(request.param("service")).append('|').append(request.param("username"))
                .append('|').append(gameKey);
        if (!md5(signed.toString()).equals(request.param("sign"))) {
            return failure(10801, "sign not accepted");
        }
        if (!service.equals(request.param("service"))) {
            return failure(10802, "not a " + service + " token");
        }
        String[] token;
        try {
            token = new String(Base64.getUrlDecoder().decode(tokens[0]), StandardCharsets.UTF_8).split(":");
        } catch (IllegalArgumentException e) {
            return failure(10803, "token not accepted");
        }
        if (token.length != 4 || !token[0].equals(carrier) || !token[1].equals(carrier + "-" + gameKey)) {
            return failure(10803, "token not accepted");
        }
        String uid = phones.get(token[2]);
        Map<String, Object> answer = uid == null ? null : server.signIn(uid);
        return answer != null ? answer : failure(10804, "no player with the number " + token[2]);
    }

    private static String md5(String text) {
        return VideoEditEndpoints.md5(text.getBytes(StandardCharsets.UTF_8));
    }
}
