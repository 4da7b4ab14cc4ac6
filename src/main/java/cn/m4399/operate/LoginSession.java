package cn.m4399.operate;

import android.text.TextUtils;

import cn.com.chinatelecom.account.sdk.CtAuth;
import cn.m4399.operate.account.onekey.main.MNC;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.ResultCallback;

import org.json.JSONException;
import org.json.JSONObject;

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
        if (TextUtils.isEmpty(key)) {
            callback.onResult(new AlResult<LoginResult>(180, false, ResUtil.stringId("m4399_login_error_config_miss")));
            return;
        }
        if (current != null) {
            callback.onResult(new AlResult<>(AlResult.CODE_OK, true, "", current));
            return;
        }
        CtAuth.getInstance().requestPreLogin(json -> {
            try {
                JSONObject answer = new JSONObject(json);
                int code = Integer.parseInt(answer.optString("result", "-1"));
                JSONObject data = answer.optJSONObject("data");
                if (code == 0 && data != null) {
                    current = new LoginResult(data.optString("number"), MNC.value());
                    callback.onResult(new AlResult<>(AlResult.CODE_OK, true, answer.optString("msg"), current));
                } else {
                    callback.onResult(new AlResult<LoginResult>(code, false, answer.optString("msg")));
                }
            } catch (JSONException | NumberFormatException e) {
                callback.onResult(new AlResult<LoginResult>(80001, false, e.getMessage()));
            }
        });
    }

    void finish() {
        current = null;
    }
}
