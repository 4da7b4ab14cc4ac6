package cn.m4399.operate.account.onekey.main;

import android.app.Activity;

import cn.m4399.operate.AuthCallbacks;
import cn.m4399.operate.AuthConfig;
import cn.m4399.operate.ErrorCallback;
import cn.m4399.operate.LoginInfo;
import cn.m4399.operate.OneKeyListener;

/** A carrier's one-key login: init, pre-login (the SIM's number), and the login on its auth page. */
public interface LoginImpl {
    String getChannel();

    /**
     * By default a login is ready at once and offers one-key. A carrier overrides these when that
     * depends on its own state.
     */
    default boolean isInitialized() {
        return true;
    }

    default boolean supportsOneKey() {
        return true;
    }

    /**
     * Errors of the carrier's setup go to callback.
     */
    void init(ClientConfig config, ErrorCallback callback);

    void preLogin(ErrorCallback callback);

    LoginInfo getLoginInfo();

    void login(Activity activity, ClientConfig config, AuthConfig authConfig,
               OneKeyListener listener, AuthCallbacks callbacks);

    /** Logs in as one of the accounts of the number (its user name), with the last token. */
    void exchangeToken(String token);
}
