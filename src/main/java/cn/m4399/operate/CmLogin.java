/*
 * Runs a one-key login channel on top of a third-party auth SDK. init checks the config and
 * creates the helper. prepare on the CmPreLogin core must succeed before login starts the SDK auth
 * page, and a lifecycle hook registered at that point decorates the page with extra views. On a
 * successful token the page is closed and signed parameters go to the verify API through
 * LoginReporter. The stored token and API URL are reused later by exchangeToken, and the core is
 * reset after every token callback.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import cn.m4399.operate.account.onekey.cm.attr.CmAuthPage;
import cn.m4399.operate.account.onekey.main.ApiConfig;
import cn.m4399.operate.account.onekey.main.ClientConfig;
import cn.m4399.operate.account.onekey.main.LoginImpl;
import cn.m4399.operate.account.onekey.main.LoginReporter;
import cn.m4399.operate.account.onekey.main.MNC;
import cn.m4399.operate.account.onekey.main.OneKeyCore;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppContext;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.component.LifecycleAdapter;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CmLogin implements LoginImpl {

    public static final String CM_SUCCESS_CODE = "200087";
    /**
     * Handed to loginAuth and passed back as reqCode in the token callback, where it is only
     * logged.
     */
    private static final int REQUEST_CODE = 110;

    private final String channel;
    private final LoginReporter client;
    /**
     * Does the pre-login step. Its prepare callback gates both preLogin and login, and its reset
     * runs after each token result.
     */
    private final CmPreLogin sdkCore;
    /**
     * Set only in init after the config check passes. startAuth and the lifecycle hook both use
     * it, so login has to follow a successful init.
     */
    private CmAuthHelper sdk;
    /**
     * Last successful token result. buildSignedParams reads its accessToken, so exchangeToken
     * relies on an earlier successful login.
     */
    private CmTokenResult loginResult;
    /**
     * Copied from the config when login's prepare succeeds, then reused by exchangeToken.
     */
    private String apiUrl;

    public CmLogin(String channel) {
        this.channel = channel;
        this.sdkCore = new CmPreLogin();
        this.client = new LoginReporter("cmcc", "5.9.3", channel);
    }

    /**
     * Bound to the application context from AppContext rather than to any activity.
     */
    static CmAuthHelper createSdk() {
        return CmAuthHelper.getInstance(AppContext.getContext());
    }

    @Override
    public String getChannel() {
        return channel;
    }

    @Override
    public void init(ClientConfig config, ErrorCallback errorCallback) {
        // Id, key and API URL must all be non-empty. Otherwise the callback gets code 180 with the
        // config-missing message, and neither the helper nor the core is set up.
        if (TextUtils.isEmpty(config.cmId())
                || TextUtils.isEmpty(config.cmKey())
                || TextUtils.isEmpty(config.cmApi())) {
            errorCallback.onResult(180L, ResUtil.getString(ResUtil.stringId("m4399_login_error_config_miss")));
            return;
        }

        Logger.detail("****** 0 CmUnion version: %s", "quick_login_android_5.9.3");

        sdk = createSdk();
        sdkCore.init(config, errorCallback);

        client.setAppId(config.cmId());
    }

    @Override
    public void preLogin(final ErrorCallback callback) {
        // Forwards the prepare outcome's code and message unchanged, so success and failure both
        // reach the callback.
        sdkCore.prepare(new ResultCallback<PreLoginResult>() {
            @Override
            public void onResult(AlResult<PreLoginResult> result) {
                callback.onResult(result.code(), result.message());
            }
        });
    }

    @Override
    public LoginInfo getLoginInfo() {
        return sdkCore.getInfo();
    }

    @Override
    public void login(final Activity activity, final ClientConfig config,
                      final AuthConfig authConfig,
                      final OneKeyListener listener, final AuthCallbacks callbacks) {

        // login runs prepare again instead of relying on an earlier preLogin. Only on success is
        // the API URL saved and the auth page started; otherwise the listener gets the prepare
        // error.
        sdkCore.prepare(new ResultCallback<PreLoginResult>() {
            @Override
            public void onResult(AlResult<PreLoginResult> result) {
                if (result.success()) {
                    apiUrl = config.cmApi();
                    startAuth(activity, config.cmId(), config.cmKey(), authConfig, callbacks);
                } else {
                    OneKeyCore.notifyError(listener, result.code(), result.message());
                }
            }
        });
    }

    private void startAuth(final Activity activity, final String cmId, String cmKey,
                           AuthConfig authConfig, AuthCallbacks callbacks) {
        // Taken from the OneKeyCore singleton rather than from login's listener argument, so page
        // and token errors go to the globally registered listener.
        final OneKeyListener listener = OneKeyCore.getInstance().getListener();

        // Any code other than 200087 means the auth page did not start.
        sdk.setPageListener(new com.cmic.gen.sdk.view.g() {
            @Override
            public void a(String code, JSONObject json) {
                Logger.debug("====== 3.3 CmUnion activity start result: %s(%s)", code, CM_SUCCESS_CODE);

                if (!code.equals(CM_SUCCESS_CODE)) {
                    // The code string is parsed to an int. The JSON is passed in string form,
                    // which is "null" when absent.
                    OneKeyCore.notifyError(listener, Integer.parseInt(code), String.valueOf(json));
                }
            }
        });

        Logger.info("====== 3.2 CmUnion use 3rd service...");
        // Registered before loginAuth so the hook receives the auth activity's creation callbacks.
        registerAuthActivityHook(activity, authConfig);

        sdk.loginAuth(cmId, cmKey, new CmTokenListener() {
            @Override
            public void onTokenResult(int reqCode, JSONObject json) {
                CmTokenResult result = CmTokenResult.parse(json);

                Logger.debug("====== 3.3 CmUnion callback: %s", result.isSuccess());
                Logger.detail("****** 3.3 CmUnion callback: %s, %s", reqCode, result.code);

                if (result.isSuccess()) {
                    // Stored before verify so that buildSignedParams can read the access token.
                    loginResult = result;

                    sdk.closeAuthPage();
                    // The auth config's extra params are copied into a new map, so signing writes
                    // to the copy and not to the config's map. The username is empty here.
                    client.verify(apiUrl, buildSignedParams("", new HashMap<>(authConfig.getExtraParams())),
                            listener, callbacks);
                } else {
                    // Codes 80200 and 80201 always close the page and skip the failure event, but
                    // they still notify the listener. Other failures close the page only when
                    // needsClosePage says so, and they are reported.
                    boolean agreementFinished = result.code == 80200 || result.code == 80201;
                    if (agreementFinished || result.needsClosePage()) {
                        sdk.closeAuthPage();
                    }

                    if (!agreementFinished) {
                        reportFailure(result.code, result, cmId);
                    }
                    OneKeyCore.notifyError(listener, result.code, result.message);
                }

                // Runs after both the success and the failure branch.
                sdkCore.reset();
            }
        }, REQUEST_CODE);
    }

    /**
     * Hooks the CM auth activity: attaches the extra views when it is created and
     * binds it when resumed. The hook unregisters itself once an activity is destroyed.
     */
    private void registerAuthActivityHook(Activity activity, final AuthConfig authConfig) {
        activity.getApplication().registerActivityLifecycleCallbacks(
                new LifecycleAdapter() {

                    // Matches by fully qualified class name, because the SDK activity is not
                    // referenced as a type here.
                    private boolean isAuthActivity(Activity a) {
                        return a.getClass().getName().equals("com.cmic.gen.sdk.view.GenLoginAuthActivity");
                    }

                    private void showAuthPage(Activity a) {
                        // the hook on auth activity's create: attach extra ui.
                        if (!isAuthActivity(a)) {
                            return;
                        }

                        // A new CmAuthPage is built for each matching creation, and the config
                        // from its attached views is handed to the helper.
                        CmAuthPage attaching = new CmAuthPage();
                        // Configure and binding events after view created.
                        attaching.configure(authConfig);
                        com.cmic.gen.sdk.view.a.b authViews = attaching.attachExtendView(a, authConfig);

                        sdk.setAuthConfig(authViews.a());
                    }

                    @Override
                    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                        Logger.verbose("++++ onActivityCreated  ++++");
                        // From Android 10 on, onActivityPreCreated has attached them already.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                            showAuthPage(activity);
                        }
                    }

                    @Override
                    public void onActivityDestroyed(Activity activity) {
                        // There is no class check here, so the destruction of any activity in the
                        // application, including the host, removes the hook.
                        activity.getApplication().unregisterActivityLifecycleCallbacks(this);
                    }

                    @Override
                    public void onActivityPreCreated(Activity activity, Bundle savedInstanceState) {
                        Logger.verbose("---- onActivityPreCreated  ----");
                        // onActivityPreCreated is dispatched only on Android 10 and later.
                        // onActivityCreated covers the earlier API levels.
                        showAuthPage(activity);
                    }

                    @Override
                    public void onActivityResumed(Activity activity) {
                        if (isAuthActivity(activity)) {
                            // Runs on every resume of the auth activity, not only the first.
                            OneKeyCore.getInstance().getPageTracker().attach(activity);
                        }
                    }
                });
    }

    /**
     * Builds a 3rd_login failure event that carries the code and the whole token result, plus the
     * SDK name, version, network value and app id, then sends it.
     */
    private void reportFailure(int code, CmTokenResult result, String cmId) {
        EventRecord record = new EventRecord()
                .setAction("3rd_login")
                .setResult(new AlResult<>(code, false, "cm union login failure", result))
                .setSdk("cmcc", "3.8.12", MNC.value(), cmId);
        EventReporter.report(record.build());
    }

    @Override
    public void exchangeToken(String token) {
        // Uses the given token as the username with an empty extra map, reusing the API URL and
        // access token from the last successful login.
        client.verifyUsername(apiUrl, buildSignedParams(token, new HashMap<String, String>()),
                OneKeyCore.getInstance().getListener());
    }

    /**
     * Writes six entries into the given map and returns that same map; existing keys with these
     * names are overwritten. The sign is computed over access token, client id, package name,
     * network type and username, in that order.
     */
    private Map<String, String> buildSignedParams(String username,
                                                  Map<String, String> params) {

        params.put("accessToken", loginResult.accessToken);
        String clientId = OneKeyCore.getInstance().getClientId();
        params.put("clientId", clientId);

        String packageName = ApiConfig.getPackageName();
        params.put("packageName", packageName);

        String mno = MNC.mnType();
        params.put("service", mno);

        params.put("username", username);

        params.put("sign", ApiConfig.sign(loginResult.accessToken, clientId, packageName, mno, username));

        return params;
    }

    @Override
    public boolean supportsOneKey() {
        return true;
    }
}
