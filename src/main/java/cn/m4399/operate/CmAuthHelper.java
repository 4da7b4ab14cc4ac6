/*
 * Holds one wrapper around the China Mobile GenAuthnHelper and forwards the page listener, theme
 * config, login and page closing to it.
 */
package cn.m4399.operate;

import android.content.Context;

import com.cmic.gen.sdk.auth.GenAuthnHelper;
import com.cmic.gen.sdk.view.a;
import com.cmic.gen.sdk.view.g;

/** The China Mobile SDK's auth helper, as CmLogin uses it. */
class CmAuthHelper {
    private static CmAuthHelper instance;
    private final GenAuthnHelper sdk;

    private CmAuthHelper(Context context) {
        sdk = GenAuthnHelper.getInstance(context);
    }

    /**
     * Lazy singleton, synchronized; the SDK helper is built from the first caller's context, and
     * contexts passed in later calls are ignored.
     */
    static synchronized CmAuthHelper getInstance(Context context) {
        if (instance == null) {
            instance = new CmAuthHelper(context);
        }
        return instance;
    }

    void setPageListener(g listener) {
        sdk.setPageInListener(listener);
    }

    void setAuthConfig(a config) {
        sdk.setAuthThemeConfig(config);
    }

    void loginAuth(String appId, String appKey, final CmTokenListener listener, int requestCode) {
        // The method reference adapts CmTokenListener to the SDK's callback type, passing reqCode
        // and the JSON through unchanged.
        sdk.loginAuth(appId, appKey, listener::onTokenResult, requestCode);
    }

    void closeAuthPage() {
        sdk.quitAuthActivity();
    }
}
