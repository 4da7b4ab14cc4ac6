package cn.m4399.operate;

/** What a carrier's pre-login found: the masked number of the SIM and its operator code. */
public class LoginInfo {
    public final String phone;
    public final String operator;

    /**
     * Both values are kept as given, and neither is checked.
     */
    public LoginInfo(String phone, String operator) {
        this.phone = phone;
        this.operator = operator;
    }
}
