package cn.m4399.operate.account.onekey.main;

import cn.m4399.operate.AuthCallbacks;
import cn.m4399.operate.OneKeyListener;
import cn.m4399.operate.account.OauthModel;
import cn.m4399.operate.support.network.HttpClient;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands a carrier's token to the platform: posts the signed params, with the carrier SDK, its
 * version, the channel and the carrier app id, to the carrier's verify address; the oauth answer
 * goes to the listener.
 */
public class LoginReporter {
    private final String sdk;
    private final String sdkVersion;
    private final String channel;
    /**
     * Sent as "" until setAppId is called.
     */
    private String appId = "";

    public LoginReporter(String sdk, String sdkVersion, String channel) {
        this.sdk = sdk;
        this.sdkVersion = sdkVersion;
        this.channel = channel;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void verify(String api, Map<String, String> params, OneKeyListener listener, AuthCallbacks callbacks) {
        // callbacks may be null. When given, they learn of the check before the request is sent.
        if (callbacks != null) {
            callbacks.onVerify();
        }
        verifyUsername(api, params, listener);
    }

    public void verifyUsername(String api, Map<String, String> params, OneKeyListener listener) {
        // A copy, so the caller's map is left unchanged. The four fields below are put last and
        // replace a param of the same name.
        Map<String, String> form = new HashMap<>(params);
        form.put("sdk", sdk);
        form.put("sdk_version", sdkVersion);
        form.put("channel", channel);
        form.put("app_id", appId);
        // The oauth answer, success or failure, goes to listener.
        HttpClient.create().url(api).form(form).fetch(OauthModel.class, listener);
    }
}
