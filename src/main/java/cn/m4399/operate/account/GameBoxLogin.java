/*
 * Logs in through an external game box app. startGameBox launches the app for a result with game
 * and device extras. handleResult reads the returned refresh token and uid, and
 * AccountProvider.refreshOauth exchanges them for an OauthModel. If that model needs verification,
 * CaptchaVerifier runs and the refresh is repeated against refreshUrl with the captcha, until no
 * verification is needed or a step fails. Outcomes end in LoginManager.handleOauthResult and
 * finishing the proxy activity, except when the activity is dead at launch or the request code
 * does not match.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import cn.m4399.operate.ErrorReporter;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.Prefs;
import cn.m4399.operate.account.verify.CaptchaVerifier;
import cn.m4399.operate.account.verify.RetValue;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.support.ActivityChecker;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppContext;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.IdentityVerifier;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.HttpClient;

class GameBoxLogin {
    static final String actionOauth = "LoginRelayFragment.KEY_ACTION_OAUTH";
    /**
     * Matched in handleResult; results carrying any other request code are ignored.
     */
    private static final int requestCode = 520;
    private static final String refreshUrl = "https://m.api.example/openapiv2/"
            + "oauth-getinfobyrefresh.html";

    void startGameBox(final Fragment fragment, final String action) {
        final Intent intent = new Intent(action);
        // Limits the intent to one package; if no activity there handles the action,
        // startActivityForResult throws and the catch below reports the failure.
        intent.setPackage("com.m4399.gamecenter");
        AccountProvider provider = AccountProvider.getInstance();
        intent.putExtra("client_id", provider.getConfig().game.clientId);
        intent.putExtra("game_id", provider.getConfig().box.gameId);
        intent.putExtra("device_id", provider.deviceId());
        intent.putExtra("game_key", OperateCenter.getInstance().getConfig().getGameKey());
        intent.putExtra("channel", provider.getChannel());
        intent.putExtra("uid", provider.getUser().uid);

        Activity proxy = fragment.getActivity();
        // Only the extra keys are logged, the values carry the game key and uid
        Logger.verbose("Use GameBox Intent, action=[%s], extra=[%s]", intent.getAction(),
                intent.getExtras().keySet());

        // If the activity is already gone, nothing is launched and no result is passed to
        // LoginManager from here.
        if (ActivityChecker.isAlive(proxy)) {
            try {
                // Started through the fragment so Android delivers the result to that fragment.
                fragment.startActivityForResult(intent, GameBoxLogin.requestCode);

                AppContext.Transition res = AppContext.transition();
                // Applies the SDK's enter and exit animations right after the launch.
                proxy.overridePendingTransition(res.enterAnim, res.exitAnim);
            } catch (Exception e) {
                AppUtils.showToast(ResUtil.getString("m4399_ope_game_box_start_error"));
                e.printStackTrace();
                new ErrorReporter().event("operate.gamebox.launch_app").intent(intent).exception(e)
                        .source(proxy.getClass().getSimpleName()).report();
                // A launch failure ends the login with CODE_BAD and finishes the proxy.
                finishWithResult(proxy, new AlResult<OauthModel>(AlResult.CODE_BAD, false,
                        ResUtil.getString("m4399_ope_game_box_start_error")));
            }
        } else {
            Logger.warn("Use GameBox Intent, startGameBoxOauth activity invalid");
        }
    }

    void handleResult(final Activity proxy, final int requestCode, final int resultCode,
                      final Intent data) {
        // Only the extra keys are logged, the values carry the refresh token
        Logger.verbose("After GameBox Oauth: requestCode: %s, resultCode: %s, Intent: %s",
                requestCode, resultCode, null == data ? "empty intent"
                        : String.valueOf(null == data.getExtras() ? null : data.getExtras().keySet()));
        if (requestCode != GameBoxLogin.requestCode) {
            return;
        }

        // Request oauth
        if (resultCode == Activity.RESULT_OK && null != data) {
            // save deviceId
            AccountProvider.getInstance().setUdid(data.getStringExtra("udid"));
            handleOauthIntent(proxy, data);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            // Code 18 reports that the user cancelled in the other app.
            finishWithResult(proxy, new AlResult<OauthModel>(18, false,
                    ResUtil.getString("m4399_ope_account_login_user_cancelled")));
        } else {
            // Any other result code, or RESULT_OK with a null intent, is reported with stage
            // "parse" and ends the login with a parse error.
            new ErrorReporter().event("login.auth.refresh_token").intent(data).code(resultCode)
                    .extra("game_box_version", IdentityVerifier.gameBoxVersion()).extra("stage", "parse").report();
            finishWithResult(proxy, new AlResult<OauthModel>(AlResult.CODE_BAD, false,
                    ResUtil.getString("m4399_network_error_parse")));
        }
    }

    private void handleOauthIntent(final Activity proxy, final Intent data) {
        String uid = "";
        // The uid extra may be sent as a String or a long. A long stored under this key makes
        // the cast fail, so the catch reads it as a long.
        if (data.hasExtra("uid")) {
            try {
                uid = (String) data.getExtras().get("uid");
            } catch (Exception e) {
                // getLongExtra falls back to 0 for values of other types, such as an int, so those
                // uids become "0".
                uid = String.valueOf(data.getLongExtra("uid", 0));
            }
        }
        // The account type is saved before the exchange and kept even if the exchange fails.
        Prefs.putString("key_login_type", data.getStringExtra("account_type"));
        fetchOauth(proxy, data.getStringExtra("refresh_token"), uid);
    }

    private void fetchOauth(final Activity proxy, final String refreshToken, final String uid) {
        // refreshOauth replies asynchronously; both branches finish the proxy, either directly or
        // after a captcha round.
        AccountProvider.getInstance().refreshOauth(refreshToken, uid, new ResultCallback<OauthModel>() {
            @Override
            public void onResult(AlResult<OauthModel> result) {
                if (result.success()) {
                    handleOauthResult(proxy, result, refreshToken, uid);
                } else {
                    onRefreshFailed(proxy, result);
                }
            }
        });
    }

    private void onRefreshFailed(final Activity proxy, final AlResult<OauthModel> result) {
        // Failures from the first refresh and from the captcha refresh are both reported with
        // stage "refresh" and passed on unchanged to LoginManager.
        new ErrorReporter().event("login.auth.refresh_token").source(proxy.getClass().getSimpleName()).code(result.code())
                .message(result.message()).extra("game_box_version", IdentityVerifier.gameBoxVersion())
                .extra("stage", "refresh").report();
        LoginManager.getInstance().handleOauthResult(result);
        proxy.finish();
    }

    private void handleOauthResult(final Activity proxy, final AlResult<OauthModel> result,
                                   final String refreshToken, final String uid) {
        OauthModel oauth = result.data();
        // A successful refresh can still require a captcha. refreshWithCaptcha's success comes
        // back here, so several captcha rounds are possible.
        if (oauth.needVerify()) {
            new CaptchaVerifier().verify(proxy, oauth.verifyModel, uid, new ResultCallback<RetValue>() {
                @Override
                public void onResult(AlResult<RetValue> result) {
                    if (result.success()) {
                        refreshWithCaptcha(proxy, refreshToken, uid, result.data());
                    } else {
                        // A failed captcha ends the login, with its result converted into an
                        // OauthModel result.
                        finishWithResult(proxy, new AlResult<OauthModel>(result));
                    }
                }
            });
        } else {
            finishWithResult(proxy, result);
        }
    }

    private void finishWithResult(final Activity proxy, final AlResult<OauthModel> result) {
        // LoginManager receives the result before the proxy activity finishes.
        LoginManager.getInstance().handleOauthResult(result);
        proxy.finish();
    }

    private void refreshWithCaptcha(final Activity proxy, final String token, final String uid,
                                    final RetValue retValue) {
        ChainedMap forms = new ChainedMap<>();
        // The captcha is sent in its JSON form together with the refresh token and a device value
        // tied to the uid.
        forms.chain("captcha", retValue.jsonfy()).chain("refresh_token", token)
                .chain("device", AccountProvider.getInstance().getUidDevice(uid));

        // Unlike the first exchange, this posts straight to refreshUrl and parses the OauthModel
        // here.
        HttpClient.create().url(refreshUrl).form(forms).fetch(OauthModel.class, new ResultCallback<OauthModel>() {
            @Override
            public void onResult(AlResult<OauthModel> result) {
                if (result.success()) {
                    handleOauthResult(proxy, result, token, uid);
                } else {
                    onRefreshFailed(proxy, result);
                }
            }
        });
    }
}
