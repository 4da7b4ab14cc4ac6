package cn.m4399.operate;

/** A China Telecom pre-login: the SIM's masked number. */
public class LoginResult extends LoginInfo {

    /**
     * The operator code comes from MNC at pre-login time.
     */
    LoginResult(String phone, String operator) {
        super(phone, operator);
    }
}
