package cn.m4399.operate;

/** A China Mobile pre-login, good until it expires or a token used it. */
public class PreLoginResult extends LoginInfo {
    final long expiresAt;

    /**
     * The expiry is stored as given; nothing here checks it.
     */
    PreLoginResult(String phone, String operator, long expiresAt) {
        super(phone, operator);
        this.expiresAt = expiresAt;
    }
}
