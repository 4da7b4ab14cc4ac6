/*
 * Adapts the CtAuth SDK to the LoginImpl contract. init checks the key, secret and api values,
 * initialises CtAuth and starts the LoginSession. login runs a session request, then opens the
 * SDK's auth page with views built from AuthConfig and a lifecycle listener that styles the page
 * on each resume. A successful auth result is kept in authResult and read by buildParams for both
 * the verify call and a later exchangeToken, so exchangeToken needs an earlier successful auth.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.CheckBox;

import cn.com.chinatelecom.account.sdk.AuthViewConfig;
import cn.com.chinatelecom.account.sdk.CtAuth;
import cn.com.chinatelecom.account.sdk.ResultListener;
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

public class TianyiLoginProvider implements LoginImpl {
    private final LoginSession session;
    private final LoginReporter loginHelper;
    private final String appId;

    /**
     * Set only by initCt after CtAuth.init has been called. login reads it to decide whether to
     * initialise on the spot.
     */
    private boolean ctInitialized;
    private String ctKey;
    private String ctApi;
    /**
     * Holds the last successful auth result. buildParams reads it for both verify and
     * exchangeToken.
     */
    private AuthResult authResult;

    public TianyiLoginProvider(String appId) {
        this.appId = appId;
        this.session = new LoginSession();
        // Built with the constructor's appId, which init later replaces with the client key.
        this.loginHelper = new LoginReporter(
                "tianyi", "3.8.12", appId);
    }

    @Override
    public String getChannel() {
        return appId;
    }

    @Override
    public boolean isInitialized() {
        return ctInitialized;
    }

    @Override
    public void init(ClientConfig config, ErrorCallback callback) {
        // A missing value is reported, and the SDK is not set up with it.
        if (TextUtils.isEmpty(config.ctKey())
                || TextUtils.isEmpty(config.ctSecret())
                || TextUtils.isEmpty(config.ctApi())) {
            callback.onResult(180L, ResUtil.getString(ResUtil.stringId("m4399_login_error_config_miss")));
            return;
        }
        // The key is used for the session start, the reporter id and failure reports, so it is
        // stored before initCt reads it.
        ctKey = config.ctKey();
        initCt(config);

        // The session is started with the key and the caller's callback, only after CtAuth has
        // been set up.
        session.start(ctKey, callback);
        loginHelper.setAppId(ctKey);
    }

    private void initCt(ClientConfig config) {
        CtAuth.getInstance().init(AppContext.getContext(),
                ctKey,
                config.ctSecret(),
                AppContext.getInstance().debugMode());
        ctInitialized = true;
        Logger.info("====== 1.2 Init 3rd service: %s ======", getChannel() + ", " + isInitialized());
    }

    @Override
    public LoginInfo getLoginInfo() {
        return session.current();
    }

    @Override
    public void preLogin(final ErrorCallback callback) {
        // Before init, the caller gets code 80103 with the not-initialised message and no request
        // is made. Otherwise the session result's code and message are passed on unchanged.
        if (isInitialized()) {
            session.request(new ResultCallback<LoginResult>() {
                @Override
                public void onResult(AlResult<LoginResult> result) {
                    callback.onResult(result.code(), result.message());
                }
            });
        } else {
            callback.onResult(
                    80103L,
                    ResUtil.getString(ResUtil.stringId("m4399_login_error_not_init")));
        }
    }

    @Override
    public void login(
            final Activity act,
            final ClientConfig config,
            final AuthConfig authConfig,
            final OneKeyListener listener,
            final AuthCallbacks authCallbacks) {

        // Login initialises the SDK lazily if init() was never called, using the config passed in
        // here; a config error then comes from the session request below.
        if (!ctInitialized) {
            // The error callback here ignores what it receives, so a missing config value produces
            // no error at this point and ctInitialized stays false.
            init(config, (code, message) -> { });
            Logger.info("====== 3.1 CtUnion: 3rd service OK: %s", ctInitialized);
        }

        session.request(new ResultCallback<LoginResult>() {
            @Override
            public void onResult(AlResult<LoginResult> result) {
                if (!result.success()) {
                    OneKeyCore.notifyError(listener,
                            result.code(), result.message());
                    return;
                }
                // ctApi is taken only after the session request succeeds, and the later verify and
                // exchangeToken calls use it.
                ctApi = config.ctApi();
                startCtAuth(act, authConfig, authCallbacks);
            }
        });
    }

    private void startCtAuth(
            final Activity act,
            final AuthConfig authConfig,
            final AuthCallbacks authCallbacks) {
        final OneKeyListener listener = OneKeyCore.getInstance().getListener();
        final AuthViewInflater views = new AuthViewInflater(act.getLayoutInflater());

        Logger.debug("====== 3.2 CtUnion use 3rd service...");
        MNC.showAuthProvider(act, ResUtil.stringId("m4399_login_3rd_ct"));

        // The page listener is registered before the auth page opens, so it is in place for that
        // page's first resume.
        registerAuthPageListener(act, authConfig);

        AuthViewConfig vConfig = views.buildViewConfig(authConfig);
        CtAuth.getInstance().openAuthActivity(
                act,
                views.buildSetting(authConfig), vConfig, new ResultListener() {
                    @Override
                    public void onResult(String result) {
                        AuthResult ctRes = AuthResult.parse(result);
                        Logger.info("====== 3.3 CtUnion callback: %s", ctRes.isSuccess());
                        Logger.verbose("****** 3.3 CtUnion callback: %s", result);
                        if (ctRes.isSuccess()) {
                            // On success the auth page is closed first. The result is then kept
                            // and verified, with the caller's extra params copied into a new map
                            // and an empty username.
                            CtAuth.getInstance().finishAuthActivity();

                            authResult = ctRes;

                            // Use auth result to login and callback.
                            loginHelper.verify(ctApi,
                                    buildParams("", new HashMap<>(authConfig.getExtraParams())),
                                    listener,
                                    authCallbacks);
                        } else {
                            int code = ctRes.code();
                            // Codes 80200 and 80201 always close the page and are not reported.
                            // Other codes close it only when finishOnFailure is set and no custom
                            // views were inflated, and they are reported. For example, another
                            // code with finishOnFailure true and views inflated leaves the page
                            // open and sends a report.
                            boolean needFeedback = code == 80200 || code == 80201;
                            if (needFeedback || (authConfig.finishOnFailure() && !views.inflated)) {
                                CtAuth.getInstance().finishAuthActivity();
                            }

                            if (!needFeedback) {
                                reportFailure(code, ctRes);
                            }
                            OneKeyCore.notifyError(listener, code, ctRes.message());
                        }
                        // The session for this thirdly service has finished.
                        session.finish();
                    }
                });
    }

    private void registerAuthPageListener(
            final Activity act,
            final AuthConfig authConfig) {
        // Each login attempt adds one, which goes when its auth page is finished and destroyed.
        act.getApplication().registerActivityLifecycleCallbacks(new LifecycleAdapter() {
            @Override
            public void onActivityResumed(Activity activity) {
                // Matches by class name, so it acts on any instance of the SDK auth page resumed
                // while registered. It re-applies the extension views, page tracking and the
                // privacy box on every resume.
                if (activity.getClass().getName().equals("cn.com.chinatelecom.account.sdk.ui.AuthActivity")) {
                    AuthViewStyler.applyExtendViews(activity, authConfig.getExtension());

                    OneKeyCore.getInstance().getPageTracker().attach(activity);

                    CheckBox check = activity.findViewById(ResUtil.id("ct_auth_privacy_checkbox"));
                    if (check != null) {
                        check.setChecked(authConfig.isPrivacyChecked());
                    }
                }
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // Only a destroy that is finishing removes the listener. A destroy for recreation
                // keeps it, so the new instance is handled too.
                if (activity.isFinishing() && activity.getClass().getName()
                        .equals("cn.com.chinatelecom.account.sdk.ui.AuthActivity")) {
                    activity.getApplication().unregisterActivityLifecycleCallbacks(this);
                }
            }
        });
    }

    /**
     * Sends a 3rd_login event that carries the code, the parsed auth result, and the SDK name,
     * version, network value and client key.
     */
    private void reportFailure(int code, AuthResult result) {
        EventReporter.report(new EventRecord()
                .setAction("3rd_login")
                .setResult(new AlResult<>(
                        code,
                        false,
                        "3rd login failure",
                        result))
                .setSdk("tianyi",
                        "3.8.12",
                        MNC.value(),
                        ctKey)
                .build());
    }

    @Override
    public void exchangeToken(String token) {
        // Reuses the stored auth codes with the token as username. It needs a successful auth and
        // the ctApi set by an earlier login.
        loginHelper.verifyUsername(ctApi,
                buildParams(token, new HashMap<String, String>()),
                OneKeyCore.getInstance().getListener());
    }

    /**
     * Writes into the given map and returns it. The sign covers accessCode, authCode, clientId,
     * packageName, service and username in that order, so changing any of these values or their
     * order changes the sign.
     */
    private Map<String, String> buildParams(String token, Map<String, String> params) {
        params.put("accessCode", authResult.accessCode);
        params.put("authCode", authResult.authCode);

        String clientId = OneKeyCore.getInstance().getClientId();
        params.put("clientId", clientId);

        String packageName = ApiConfig.getPackageName();
        params.put("packageName", packageName);

        String serviceType = MNC.mnType();
        params.put("service", serviceType);

        params.put("username", token);

        String sign = ApiConfig.sign(new String[]{authResult.accessCode,
                authResult.authCode,
                clientId,
                packageName,
                serviceType,
                token});
        params.put("sign", sign);

        return params;
    }
}
