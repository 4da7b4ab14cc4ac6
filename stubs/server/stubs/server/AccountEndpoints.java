/*
 * Stand-in for the platform's one-key login verification: the SDK config's "onekey" part (the
 * carriers' app ids, keys and verify addresses, given while the switch "onekey.enabled" is on),
 * and the verify endpoints that take a carrier's token with its signed params. A token is what
 * the carrier stand-ins issue ("cm:" or "ct:", app id, number, serial, Base64); the sign is the MD5
 * of the signed values, "|"-joined, with the game key. The number's player (bindPhone) is logged
 * in as a login page's code would.
 */
package stubs.server;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static stubs.server.PlatformServer.failure;
import static stubs.server.PlatformServer.map;

public class AccountEndpoints {
    private static final String CM_API = "https://m.api.example/openapiv2/oauth-onekey-cm.html";
    private static final String CT_API = "https://m.api.example/openapiv2/oauth-onekey-ct.html";
    private final PlatformServer server;
    private final Map<String, String> phones = new ConcurrentHashMap<>();

    AccountEndpoints(PlatformServer server) {
        this.server = server;
        server.handle("/openapiv2/oauth-onekey-cm.html", request -> verify(request, "cm", "CM",
                request.param("accessToken")));
        server.handle("/openapiv2/oauth-onekey-ct.html", request -> verify(request, "ct", "CT",
                request.param("accessCode"), request.param("authCode")));
    }

    /** The player's phone number, which its carrier's one-key login gives. */
    public void bindPhone(String uid, String number) {
        phones.put(number, uid);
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
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
