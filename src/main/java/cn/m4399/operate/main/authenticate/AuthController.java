/*
 * Starts the authentication flow for the current account. If the user has already skipped this
 * auth state, it answers at once without a request. Otherwise it fetches the dialog config while a
 * progress dialog is shown and passes the parsed AuthConfig to handleConfig. handleConfig reports
 * 50 right away when the mapped status says no check is needed, shows the dialog from
 * DialogFactory when a main button exists, and reports 57 otherwise. Every outcome reaches the
 * caller through the listener as a result code and a message.
 */
package cn.m4399.operate.main.authenticate;

import android.app.Activity;

import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.network.HttpClient;

import java.util.HashSet;

public class AuthController {
    private static final String INDEX_URL = "https://m.4399api.com/openapiv2/flex-index.html";
    // States the user chose to skip
    final static HashSet<String> skippedStates = new HashSet<>();

    public void authenticate(final Activity activity, final OpeResultListener listener) {
        String state = AccountProvider.getInstance().getAuthInfo().state;
        // A skipped state answers 53 without any network request or dialog.
        if (skippedStates.contains(state)) {
            showResult(listener, 53,
                    ResUtil.getStringId("m4399_ope_auth_logic_skip"));
            return;
        }

        final ProgressDialog progress = ProgressDialog.show(activity,
                ResUtil.getStringId("m4399_ope_loading"));

        HttpClient.create()
                .url(INDEX_URL)
                .param("device", AccountProvider.getInstance().getDevice())
                .param("state", AccountProvider.getInstance().getAuthInfo().state)
                .request(AuthConfig.class, new ResultCallback<AuthConfig>() {
                    @Override
                    public void onResult(AlResult<AuthConfig> r) {
                        // The progress dialog is dismissed before either branch, so it never stays
                        // on screen over the auth dialog or after an error.
                        progress.dismiss();
                        if (r.success()) {
                            handleConfig(activity, r.data(), listener);
                        } else {
                            // A failed request reports 57 with the request's own message rather
                            // than a string resource.
                            listener.onResult(57, r.message());
                        }
                    }
                });
    }

    private void handleConfig(final Activity activity, final AuthConfig config,
                              final OpeResultListener listener) {
        /*
         * no need to authentication.
         */
        if (config.status == 50) {
            showResult(listener, 50,
                    ResUtil.getStringId("m4399_ope_auth_logic_passed"));
            return;
        }

        // A null mainButton leaves the dialog nothing to act on; this also covers a response
        // without config.
        if (config.mainButton != null) {
            DialogFactory.create(activity, config, new OpeResultListener() {
                @Override
                public void onResult(int resultCode, String resultMessage) {
                    Logger.debug(
                            "///===/// Authentication: %d, %s", resultCode,
                            resultMessage);
                    /*
                      Auditing: finish if the main button is close, otherwise
                      start the authentication again.
                     */
                    if (resultCode == 54) {
                        if (config.mainButton.isClose()) {
                            listener.onResult(resultCode, resultMessage);
                        } else {
                            // Running authenticate again fetches a fresh config and may show a new
                            // dialog; the caller's listener is passed on, so it does not hear this
                            // 54 and receives only the later result.
                            authenticate(activity, listener);
                        }
                    } else {
                        listener.onResult(resultCode, resultMessage);
                    }
                }
            }).show();
        } else {
            showResult(listener, 57,
                    ResUtil.getStringId("m4399_ope_auth_logic_miss_config"));
        }
    }

    /**
     * The string resource is resolved before reporting, so the listener gets text rather than a
     * resource id.
     */
    private void showResult(OpeResultListener listener, int resultCode,
                            int resId) {
        listener.onResult(resultCode, ResUtil.getString(resId));
    }
}
