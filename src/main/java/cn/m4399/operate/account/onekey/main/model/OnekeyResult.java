package cn.m4399.operate.account.onekey.main.model;

/**
 * What a one-key pre-login gives the login dialog: the addresses of its two links to the other
 * ways of logging in.
 */
public class OnekeyResult {
    /**
     * Public fields, filled by whoever builds the result, and null until then.
     */
    public String primaryLinkUrl;
    public String secondaryLinkUrl;
}
