package cn.m4399.operate;

public class CryptoConstants {

    /**
     * AES 加密所需要的 KEY 和 IV
     */
    public static final class AesParams {
        /**
         * Not final, so these values can be reassigned at runtime.
         */
        public static String aesKey = "aes_key";
        public static String aesIv = "aes_iv";
    }
}
