/*
 * Holds one session's crypto: a random 128-bit AES key and IV made at construction, both wrapped
 * with the server's RSA public key for sending. The same pair is reused for every AES encrypt and
 * decrypt. The public key also checks reply signatures. All state is final and set in the
 * constructor, so an instance never changes its key.
 */
package cn.m4399.operate.cloud.archive;

import android.util.Base64;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * Security tools for Cloud Archive:
 * <p/>
 * 1. Encrypt/decrypt data with AES/CBC/PKCS5Padding;
 * <p/>
 * 2. Encrypt AES key with RSA Public Key;
 * <p/>
 * 3. Verify the signature with the given RSA Public Key.
 */
class ArchiveCrypto {

    private final static String RSA_TRANSFORM = "RSA/ECB/PKCS1Padding";
    private static final String AES_TRANSFORM = "AES/CBC/PKCS5Padding";
    private final PublicKey publicKey;
    private final SecretKey aesKey;
    private final IvParameterSpec iv;
    private final String encryptedKey;
    private final String encryptedIv;

    /**
     * Init tools;
     *
     * @param serverPublicKey the server's RSA Public Key;
     * @throws NoSuchPaddingException
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeyException
     * @throws BadPaddingException
     * @throws IllegalBlockSizeException
     * @throws InvalidKeySpecException
     */
    ArchiveCrypto(String serverPublicKey) throws NoSuchAlgorithmException, IllegalBlockSizeException,
            InvalidKeyException, BadPaddingException, NoSuchPaddingException, InvalidKeySpecException {
        // Order matters: the public key is needed to wrap the key and IV, and the IV length comes
        // from the key.
        publicKey = parsePublicKey(serverPublicKey);

        aesKey = generateAesKey();
        // A 128-bit key encodes to 16 bytes, so the IV is 16 bytes, the AES block size that CBC
        // requires.
        iv = generateIv(aesKey.getEncoded().length);
        encryptedKey = rsaEncryptKey(publicKey, aesKey);
        encryptedIv = rsaEncryptIv(publicKey, iv);
    }

    // [IMPORTANT] When encrypt with it, we must drop the more chars, such as prefix, postfix,
    // NewLine and WhiteSpace.
    private static PublicKey parsePublicKey(String serverPublicKey) throws NoSuchAlgorithmException,
            InvalidKeySpecException {
        // Strips the PEM header and footer plus newlines, carriage returns and spaces, leaving
        // only the Base64 body; only the PUBLIC KEY label is removed.
        String replaced = serverPublicKey.replaceAll("(-----BEGIN PUBLIC KEY-----)|" + "[\n\r ]" +
                "|(-----END PUBLIC KEY-----)", "");
        byte[] encodedKey = Base64.decode(replaced, Base64.DEFAULT);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        // The decoded bytes must be an X.509 SubjectPublicKeyInfo structure; a bare PKCS#1 RSA key
        // fails with InvalidKeySpecException.
        return keyFactory.generatePublic(new X509EncodedKeySpec(encodedKey));
    }

    private static SecretKey generateAesKey() throws NoSuchAlgorithmException {
        KeyGenerator aesKeyGen = KeyGenerator.getInstance("AES");
        aesKeyGen.init(128);
        return aesKeyGen.generateKey();
    }

    private static IvParameterSpec generateIv(int ivLength) {
        byte[] iv = new byte[ivLength];
        // A fresh SecureRandom fills every byte of the IV.
        new SecureRandom().nextBytes(iv);
        return new IvParameterSpec(iv);
    }

    private static String rsaEncryptKey(PublicKey publicKey, SecretKey aesKey) throws
            NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException,
            BadPaddingException, IllegalBlockSizeException {
        Cipher cipher = Cipher.getInstance(RSA_TRANSFORM);
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        // The 16 key bytes fit in a single RSA block with PKCS#1 padding.
        byte[] encryptAesKeyBytes = cipher.doFinal(aesKey.getEncoded());
        // DEFAULT adds line breaks to longer output, so these strings may span several lines.
        return Base64.encodeToString(encryptAesKeyBytes, Base64.DEFAULT);
    }

    private static String rsaEncryptIv(PublicKey publicKey, IvParameterSpec iv) throws
            NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException,
            IllegalBlockSizeException, BadPaddingException {
        Cipher cipher = Cipher.getInstance(RSA_TRANSFORM);
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        byte[] encryptIvBytes = cipher.doFinal(iv.getIV());
        return Base64.encodeToString(encryptIvBytes, Base64.DEFAULT);
    }

    public String getEncryptedKey() {
        return encryptedKey;
    }

    public String getEncryptedIv() {
        return encryptedIv;
    }

    public byte[] encryptAes(byte[] plainText) throws IllegalBlockSizeException, InvalidKeyException,
            BadPaddingException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException {
        Cipher cipher = Cipher.getInstance(AES_TRANSFORM);
        // PKCS5 pads to 16-byte blocks, so 20 bytes encrypt to 32 bytes, and 16 bytes also encrypt
        // to 32 because a full padding block is added.
        cipher.init(Cipher.ENCRYPT_MODE, aesKey, iv);
        return cipher.doFinal(plainText);
    }

    public byte[] decryptAes(byte[] cipherText) throws IllegalBlockSizeException,
            NoSuchPaddingException, BadPaddingException, NoSuchAlgorithmException,
            InvalidKeyException, InvalidAlgorithmParameterException {
        Cipher cipher = Cipher.getInstance(AES_TRANSFORM);
        cipher.init(Cipher.DECRYPT_MODE, aesKey, iv);
        // A wrong key or IV, or damaged input, usually surfaces as BadPaddingException from the
        // padding check.
        return cipher.doFinal(cipherText);
    }

    public boolean verifySignature(byte[] message, byte[] sign) throws NoSuchAlgorithmException,
            InvalidKeyException, SignatureException {
        // Expects an MD5withRSA signature made with the private half of the given key; false means
        // a mismatch, while a malformed signature may throw SignatureException instead.
        Signature sig = Signature.getInstance("MD5withRSA");
        sig.initVerify(publicKey);
        sig.update(message);
        return sig.verify(sign);
    }
}
