package cn.m4399.operate;

import android.app.Activity;
import android.app.Dialog;

import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.network.EmptyResponse;
import cn.m4399.operate.support.network.HttpClient;

/**
 * The provider's step of a login: the player who just logged in is signed in with the provider
 * too. A failure is shown and ends the login there (the callback gets it).
 */
public class ProviderLoginStarter {
    /**
     * The HTTP client reaches this provider-login page. A failed answer is toasted here, and the
     * callback still hears it.
     */
    private static final String LOGIN_URL = "https://m.operate-api.example/openapiv2/provider-login.html";

    /**
     * Needs a logged-in user, because uid and state are read from AccountProvider's current user.
     */
    public static void start(Activity source, final ResultCallback<Void> callback) {
        final Dialog dialog = ProgressDialog.show(source, ResUtil.getString("m4399_ope_loading"));
        HttpClient.getInstance().url(LOGIN_URL)
                .param("device", AccountProvider.getInstance().getDevice())
                .param("uid", AccountProvider.getInstance().getUser().uid)
                .param("state", AccountProvider.getInstance().getUser().state)
                .send(new ResultCallback<EmptyResponse>() {
                    @Override
                    public void onResult(AlResult<EmptyResponse> result) {
                        // The dialog closes first, so neither the toast nor the caller's next step
                        // runs under it.
                        dialog.dismiss();
                        if (!result.success()) {
                            AppUtils.showToast(result.message());
                        }
                        // Reached on failure too, so the login flow can stop there; the result is
                        // built from the provider's answer.
                        callback.onResult(new AlResult<Void>(result));
                    }
                });
    }
}
