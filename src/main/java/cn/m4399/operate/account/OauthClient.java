package cn.m4399.operate.account;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.HttpClient;
import cn.m4399.operate.support.network.Method;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Talks to the oauth endpoint for one login flow: asks whether a session is still valid (or for
 * the login page addresses when it is not), picks the login page that answers, and re-checks the
 * session of a known user.
 */
class OauthClient {
    private static final String oauthUrl = "https://api.example/openapiv2/oauth.html";

    /**
     * A single thread, so probes run one after another and overlapping fetchWebOauth calls queue
     * in order.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * fetchWebOauth posts its callbacks here, so they run on the UI thread.
     */
    private static final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Requests oauth for this device. With checkUser the current user's state goes along, so a
     * session that is still valid comes back as the user (code 200/100); without it, or when the
     * session is gone, the server answers 607/608 with the login page addresses.
     */
    void fetchOauth(boolean checkUser, ResultCallback<OauthModel> callback) {
        AccountProvider provider = AccountProvider.getInstance();
        Map<String, String> params = new HashMap<>();
        params.put("device", provider.deviceId());
        // An empty state asks only for the login page addresses.
        params.put("state", checkUser ? provider.getUser().state : "");

        HttpClient.getInstance().url(oauthUrl).params(params).execute(OauthModel.class, callback);
    }

    /**
     * Re-checks the session of the given user with the device id tied to its uid; the answer
     * carries the refreshed user when the session is valid.
     */
    void refreshOauth(UserModel user, ResultCallback<OauthModel> callback) {
        Map<String, String> params = new HashMap<>();
        // Uses the device id tied to user.uid rather than the current user's.
        params.put("device", AccountProvider.getInstance().deviceId(user.uid));
        params.put("state", user.state);

        HttpClient.getInstance().url(oauthUrl).params(params).execute(OauthModel.class, callback);
    }

    /**
     * Picks the login page to open: the main address when it answers, else the backup one. The
     * callback, on the main thread, gets the address, or a network error when neither answers.
     */
    void fetchWebOauth(final String mainUrl, final String backupUrl,
                       final ResultCallback<String> callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final AlResult<String> result;
                // The backup is probed only when the main address fails, so a working main address
                // costs one request.
                if (reachable(mainUrl)) {
                    result = new AlResult<>(AlResult.CODE_OK, true, "", mainUrl);
                } else if (reachable(backupUrl)) {
                    result = new AlResult<>(AlResult.CODE_OK, true, "", backupUrl);
                } else {
                    // data is null on failure, so check success before using it.
                    result = new AlResult<>(AlResult.CODE_NETWORK_ERROR, false,
                            ResUtil.getString(ResUtil.stringId("m4399_network_error_no_connection")), null);
                }
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(result);
                    }
                });
            }
        });
    }

    private static boolean reachable(String url) {
        // An empty address counts as down without a request, so a missing backup costs nothing.
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        try {
            HttpURLConnection connection = Method.HEAD.openConnection(
                    HttpClient.getInstance().resolve(url));
            // getResponseCode sends the request.
            int status = connection.getResponseCode();
            connection.disconnect();
            // 2xx and 3xx count as up: 302 yes, 404 or 503 no.
            return status < 400;
        } catch (IOException e) {
            // An address that cannot be reached at all is logged and counts as down.
            Logger.warn("Login page %s not reachable: %s", url, e);
            return false;
        }
    }
}
