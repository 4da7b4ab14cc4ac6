/*
 * Keeps the Telecom key and the last successful pre-login, so the SDK is asked at most once until
 * the result is dropped. start sets the key and drops the result, request answers from the kept
 * result or asks CtAuth, and finish drops it so the next request asks again.
 */
package cn.m4399.operate;

import android.text.TextUtils;

import cn.com.chinatelecom.account.sdk.CtAuth;
import cn.m4399.operate.account.onekey.main.MNC;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.ResultCallback;

/**
 * The China Telecom pre-login session: the SIM's number, asked of the SDK once and kept until a
 * login used it ({@link #finish()}).
 */
class LoginSession {
    private String key;
    private LoginResult current;

    void start(String key, ErrorCallback callback) {
        this.key = key;
        current = null;
    }

    LoginInfo current() {
        return current;
    }

    void request(final ResultCallback<LoginResult> callback) {
        // Without a key no SDK call is made, and the callback fails at once with code 180.
        if (TextUtils.isEmpty(key)) {
            callback.onResult(new AlResult<LoginResult>(180, false, ResUtil.stringId("m4399_login_error_config_miss")));
            return;
        }
        if (current != null) {
            callback.onResult(new AlResult<>(AlResult.CODE_OK, true, "", current));
            return;
        }
        CtAuth.getInstance().requestPreLogin(json -> {
            AuthResult answer = AuthResult.parse(json);
            // Only code 0 with a number is kept; any other answer passes its code and message on
            // and keeps nothing.
            if (answer.code() == 0 && answer.number != null) {
                current = new LoginResult(answer.number, MNC.value());
                callback.onResult(new AlResult<>(AlResult.CODE_OK, true, answer.message(), current));
            } else {
                callback.onResult(new AlResult<LoginResult>(answer.code(), false, answer.message()));
            }
        });
    }

    void finish() {
        current = null;
    }
}
