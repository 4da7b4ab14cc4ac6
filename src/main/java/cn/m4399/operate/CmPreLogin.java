/*
 * prepare answers from the cached PreLoginResult while it is unexpired; otherwise it asks
 * GenAuthnHelper for phone info using the ids from the config that init stored. A successful
 * answer replaces the cache, and a failure passes on the parsed code and message without touching
 * it. init must run before prepare, because prepare dereferences config.
 */
package cn.m4399.operate;

import cn.m4399.operate.account.onekey.main.ClientConfig;
import cn.m4399.operate.account.onekey.main.MNC;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppContext;
import cn.m4399.operate.support.ResultCallback;

import com.cmic.gen.sdk.auth.GenAuthnHelper;

/**
 * The China Mobile pre-login: asks the SDK for the SIM's masked number. A pre-login is kept for
 * two minutes, until a token used it ({@link #reset()}).
 */
class CmPreLogin {
    /**
     * Set to 120000 ms and added to the current time to give expiresAt; for example, a fetch at
     * t=0 is served from cache until just before t=120000.
     */
    private static final long VALID_MILLIS = 2 * 60 * 1000L;
    private static final int REQUEST_CODE = 100;

    private ClientConfig config;
    private PreLoginResult info;

    void init(ClientConfig config, ErrorCallback errorCallback) {
        this.config = config;
        // Clearing the cache means a number fetched under the old config is never served under the
        // new one.
        info = null;
    }

    void prepare(final ResultCallback<PreLoginResult> callback) {
        // The comparison is strict, so at exactly expiresAt the cache is treated as stale and a
        // new request goes out.
        if (info != null && info.expiresAt > System.currentTimeMillis()) {
            callback.onResult(new AlResult<>(AlResult.CODE_OK, true, "", info));
            return;
        }
        GenAuthnHelper.getInstance(AppContext.getContext()).getPhoneInfo(config.cmId(), config.cmKey(),
                (reqCode, json) -> {
                    // Only code is checked, not isSuccess, so an answer without a token still
                    // succeeds here.
                    CmTokenResult result = CmTokenResult.parse(json);
                    if (result.code == 0) {
                        info = new PreLoginResult(json.optString("securityphone"), MNC.value(),
                                System.currentTimeMillis() + VALID_MILLIS);
                        callback.onResult(new AlResult<>(AlResult.CODE_OK, true, result.message, info));
                    } else {
                        callback.onResult(new AlResult<PreLoginResult>(result.code, false, result.message));
                    }
                }, REQUEST_CODE);
    }

    /**
     * Returns null before the first success and after init or reset.
     */
    LoginInfo getInfo() {
        return info;
    }

    void reset() {
        info = null;
    }
}
