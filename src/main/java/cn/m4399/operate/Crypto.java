/*
 * Both methods hash with MD5 and write each byte as two lower-case hex digits, giving a
 * 32-character string. digest hashes a string's UTF-8 bytes, while checkMd5 streams a file in 8 KB
 * chunks and compares the result.
 */
package cn.m4399.operate;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** The digest that signs the platform's answers: MD5, as lower-case hex. */
public class Crypto {

    public static String digest(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                // %02x keeps the leading zero and prints bytes as unsigned: 0x0a gives 0a and -1
                // gives ff.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Java platforms are required to provide MD5, so this branch only rethrows the checked
            // exception as an unchecked one.
            throw new IllegalStateException(e);
        }
    }

    /** Whether the file's MD5 (hex, either case) is md5; false when it can't be read. */
    public static boolean checkMd5(String path, String md5) {
        try (InputStream in = new FileInputStream(path)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            // Loops until read returns -1 and updates with only the n bytes actually read, so a
            // short last chunk is not padded with stale buffer data.
            for (int n; (n = in.read(buffer)) != -1; ) {
                digest.update(buffer, 0, n);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b));
            }
            // equalsIgnoreCase lets an upper-case expected hash match, and a null md5 simply
            // yields false.
            return hex.toString().equalsIgnoreCase(md5);
        } catch (IOException | NoSuchAlgorithmException e) {
            return false;
        }
    }
}
