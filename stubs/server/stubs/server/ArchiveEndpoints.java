/*
 * Stand-in for the platform's cloud archive server (archive/api/list, save, get). It holds its own
 * RSA key pair, made when it starts; a game is given its public key. It opens a request as the SDK
 * seals it (AES key and IV sealed with that public key, the JSON in AES/CBC), keeps the slots per
 * game and player, and answers the JSON sealed with the request's AES key and IV, signed with
 * MD5withRSA over the Base64 text.
 */
package stubs.server;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import static stubs.server.PlatformServer.failure;
import static stubs.server.PlatformServer.map;
import static stubs.server.PlatformServer.success;

public class ArchiveEndpoints {
    private final PlatformServer server;
    private final KeyPair keys;
    /** The key answers are signed with: the server's own, unless a test makes it sign with another. */
    private volatile KeyPair signingKeys;
    /** "game key/uid" to its slots by index. */
    private final Map<String, Map<Integer, Map<String, Object>>> slots = new ConcurrentHashMap<>();

    ArchiveEndpoints(PlatformServer server) {
        this.server = server;
        keys = newKeyPair();
        signingKeys = keys;
        server.handle("/archive/api/list", request -> answer(request, "list"));
        server.handle("/archive/api/save", request -> answer(request, "save"));
        server.handle("/archive/api/get", request -> answer(request, "get"));
    }

    /** The server's public key, as a game is given it (PEM). */
    public String publicKey() {
        return "-----BEGIN PUBLIC KEY-----\n"
                + Base64.getMimeEncoder().encodeToString(keys.getPublic().getEncoded())
                + "\n-----END PUBLIC KEY-----";
    }

    /** From now on answers are signed with a key the game does not know. */
    public void signWithAnotherKey() {
        signingKeys = newKeyPair();
    }

    private Map<String, Object> answer(PlatformServer.Request request, String action) {
        byte[] aesKey;
        byte[] iv;
        Map<String, String> in;
        try {
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.DECRYPT_MODE, keys.getPrivate());
            aesKey = rsa.doFinal(Base64.getMimeDecoder().decode(request.param("es")));
            rsa.init(Cipher.DECRYPT_MODE, keys.getPrivate());
            iv = rsa.doFinal(Base64.getMimeDecoder().decode(request.param("eiv")));
            in = flatJson(new String(aes(Cipher.DECRYPT_MODE, aesKey, iv,
                    Base64.getMimeDecoder().decode(request.param("data"))), StandardCharsets.UTF_8));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return failure(400, "request not readable: " + e.getMessage());
        }
        PlatformServer.Account account = server.byState(in.getOrDefault("state", ""));
        if (account == null || !account.uid.equals(in.getOrDefault("uid", ""))
                || !request.param("gamekey").equals(in.getOrDefault("gamekey", ""))) {
            return failure(401, "not logged in");
        }
        int index = parseIndex(in.get("index"));
        Map<Integer, Map<String, Object>> player =
                slots.computeIfAbsent(in.getOrDefault("gamekey", "") + "/" + account.uid, k -> new TreeMap<>());
        Map<String, Object> out;
        synchronized (player) {
            if ("save".equals(action)) {
                Map<String, Object> slot = map("index", index, "title", in.getOrDefault("title", ""),
                        "updateTime", (int) (System.currentTimeMillis() / 1000), "data", in.getOrDefault("data", ""));
                player.put(index, slot);
                out = map("index", index);
            } else if ("list".equals(action)) {
                List<Object> list = new ArrayList<>();
                for (Map<String, Object> slot : player.values()) {
                    list.add(map("index", slot.get("index"), "title", slot.get("title"), "updateTime", slot.get("updateTime")));
                }
                out = map("list", list);
            } else {
                out = player.get(index);
                if (out == null) {
                    return failure(404, "no archive at index " + index);
                }
            }
        }
        try {
            String data = Base64.getEncoder().encodeToString(aes(Cipher.ENCRYPT_MODE, aesKey, iv,
                    PlatformServer.toJson(out).getBytes(StandardCharsets.UTF_8)));
            Signature signature = Signature.getInstance("MD5withRSA");
            signature.initSign(signingKeys.getPrivate());
            signature.update(data.getBytes(StandardCharsets.UTF_8));
            return success(map("data", data, "signature", Base64.getEncoder().encodeToString(signature.sign())));
        } catch (GeneralSecurityException e) {
            return failure(500, e.getMessage());
        }
    }

    private static int parseIndex(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** The members of a flat JSON object (strings and numbers), as the SDK writes its request. */
    static Map<String, String> flatJson(String json) {
        Map<String, String> members = new java.util.HashMap<>();
        java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|[^,}\\s]+)")
                .matcher(json);
        while (m.find()) {
            members.put(unescape(m.group(1)), m.group(3) != null ? unescape(m.group(3)) : m.group(2));
        }
        return members;
    }

    private static String unescape(String text) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c != '\\' || i + 1 >= text.length()) {
                sb.append(c);
                continue;
            }
            char e = text.charAt(++i);
            switch (e) {
                case 'n': sb.append('\n'); break;
                case 'r': sb.append('\r'); break;
                case 't': sb.append('\t'); break;
                case 'b': sb.append('\b'); break;
                case 'f': sb.append('\f'); break;
                case 'u': sb.append((char) Integer.parseInt(text.substring(i + 1, i + 5), 16)); i += 4; break;
                default: sb.append(e);
            }
        }
        return sb.toString();
    }

    private static byte[] aes(int mode, byte[] key, byte[] iv, byte[] input) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(input);
    }

    private static KeyPair newKeyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            return generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
