/*
 * Ends user sessions on the server and on the device. logout reports a valid user to the logout
 * endpoint, revokes any oauth session, and clears account actions only when silent is set.
 * logoutAccount performs a full logout of the current user: it revokes the session and reports the
 * user, then always clears account actions, the session and the user store, tells the global
 * listener and shows the intercept. Responses from both calls are ignored.
 */
package cn.m4399.operate.account;

import cn.m4399.operate.ActivatedResult;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.User;
import cn.m4399.operate.UserSession;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.EmptyResponse;
import cn.m4399.operate.support.network.HttpClient;

import java.util.HashMap;
import java.util.Map;

class LogoutHelper {
    private static final String logoutUrl = "https://m.sdkapi.example/openapiv2/oauth-out.html";

    /**
     * Reports the logout of the given user and revokes the oauth session.
     *
     * @param user The user to report.
     * @param silent Whether the account actions are logged out as well.
     */
    static void logout(UserModel user, boolean silent) {
        // An invalid user is not reported, but the session is still revoked.
        if (user.isValid()) {
            reportLogout(user);
        }
        if (AccountProvider.instance().oauthSession() != null) {
            AccountProvider.instance().oauthSession().revoke();
        }
        if (silent) {
            AccountActions.logout();
        }
    }

    /**
     * Logout an account.
     */
    static void logoutAccount(final boolean serious) {
        final UserModel model = AccountProvider.instance().currentUser();
        // With no valid user the network step is skipped, but the local clearing below still runs.
        if (model.isValid()) {
            if (AccountProvider.instance().oauthSession() != null) {
                AccountProvider.instance().oauthSession().revoke();
            }
            Map<String, String> params = new HashMap<>();
            params.put("device", AccountProvider.instance().deviceId());
            params.put("state", model.state);
            // The reply is ignored, and local state is cleared without waiting for it.
            HttpClient.getInstance().url(logoutUrl)
                    .params(params).execute(ActivatedResult.class,
                    new ResultCallback<ActivatedResult>() {
                        @Override
                        public void onResult(AlResult<ActivatedResult> result) {
                        }
                    });
        }
        AccountActions.logout();
        UserSession.setUser(false, new User());
        AccountProvider.instance().userStore().clear();

        OperateCenter.getInstance().getOnInitGlobalListener().onUserAccountLogout(serious);
        AccountIntercept.showIfNeeded(AccountProvider.instance().context());
    }

    private static void reportLogout(UserModel user) {
        Map<String, String> params = new HashMap<>();
        // The device id is taken for this user's uid, unlike logoutAccount, which uses the default
        // device id.
        params.put("device", AccountProvider.instance().deviceId(user.uid));
        params.put("state", user.state);
        HttpClient.getInstance().url(logoutUrl)
                .params(params)
                .execute(new ResultCallback<EmptyResponse>() {
                    @Override
                    public void onResult(AlResult<EmptyResponse> result) {

                    }
                });
    }
}
