/*
 * Stand-in for the platform's video-edit servers: abiLoad-get.html answers which ffmpeg library a
 * device of the requested ABI should load (its md5, its download URL, whether the device's copy is
 * out of date, and the md5 signed with this stand-in's own RSA key, which is not the key the SDK
 * embeds), /ffmpeg/ serves that library (the ffmpeg stand-in the build makes, stubs/native/ffmpeg.c),
 * and videoEdit-tips.html answers the editor's tips for a logged-in player.
 */
package stubs.server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;

import static stubs.server.PlatformServer.failure;
import static stubs.server.PlatformServer.map;
import static stubs.server.PlatformServer.success;

public class VideoEditEndpoints {
    /** The key the SDK signs its abiLoad-get request with. */
    private static final String REQUEST_KEY = "YOUR_SIGN_KEY";
    private final PlatformServer server;
    private final KeyPair keys;

    VideoEditEndpoints(PlatformServer server) {
        this.server = server;
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            keys = generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        server.handle("/openapiv2/abiLoad-get.html", this::abiLoad);
        server.serveFiles("/ffmpeg/", request -> library());
        server.handle("/openapiv2/videoEdit-tips.html", this::tips);
    }

    /** The ffmpeg library served to every supported ABI: the stand-in in the native library path. */
    public static File libraryFile() {
        for (String dir : System.getProperty("java.library.path", "").split(File.pathSeparator)) {
            File file = new File(dir, "libffmpeg.so");
            if (file.isFile()) {
                return file;
            }
        }
        throw new IllegalStateException("libffmpeg.so is in no java.library.path folder");
    }

    private static byte[] library() {
        try {
            return Files.readAllBytes(libraryFile().toPath());
        } catch (IOException e) {
            return null;
        }
    }

    public static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private Map<String, Object> abiLoad(PlatformServer.Request request) {
        Map<String, String> params = new TreeMap<>(request.params);
        String sign = params.remove("sign");
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            text.append(text.length() > 0 ? "&" : "").append(param.getKey()).append('=').append(param.getValue());
        }
        if (!md5(text.append(REQUEST_KEY).toString().getBytes(StandardCharsets.UTF_8)).equals(sign)) {
            return failure(403, "bad sign");
        }
        if (server.byState(request.param("state")) == null) {
            return failure(10801, "Log in to edit videos");
        }
        String type = request.param("type");
        if (!type.matches("[1-4]")) {
            return failure(10901, "no ffmpeg for ABI type " + type);
        }
        String md5 = md5(library());
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, keys.getPrivate());
            String signed = Base64.getEncoder().encodeToString(cipher.doFinal(md5.getBytes(StandardCharsets.UTF_8)));
            return success(map("md5", md5, "url", "https://m.api.example/ffmpeg/ffmpeg_" + type + "_" + md5 + ".so",
                    "isUpgrade", md5.equals(request.param("md5")) ? 0 : 1,
                    "time", String.valueOf(libraryFile().lastModified()), "sign", signed));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private Map<String, Object> tips(PlatformServer.Request request) {
        PlatformServer.Account account = server.byState(request.param("state"));
        if (account == null) {
            return failure(10801, "Log in to edit videos");
        }
        return success(map("text", "Drag the two handles to keep a part of the video, " + account.name));
    }
}
