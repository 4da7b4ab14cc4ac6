/*
 * Sends an OAuth request carrying the current device and the user's state value to a fixed
 * endpoint, and passes the parsed OauthModel result, or the failure, to the caller's callback.
 */
package cn.m4399.operate.extension.person;

import cn.m4399.operate.account.OauthModel;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.HttpClient;

import java.util.HashMap;
import java.util.Map;

public class OauthRequester {
    private static final String OAUTH_URL = "https://api.example/openapiv2/oauth.html";

    public static void requestOauth(ResultCallback<OauthModel> callback) {
        Map<String, String> pairs = new HashMap<>();
        pairs.put("device",
                AccountProvider.getInstance().getDevice()
        );
        // The value of getUser() is dereferenced without a check, so a user must be present before
        // this is called.
        pairs.put("state", AccountProvider.getInstance().getUser().state);

        HttpClient.getInstance().url(OAUTH_URL)
                .params(pairs)
                .request(OauthModel.class, callback);
    }
}
