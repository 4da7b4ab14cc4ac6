package cn.m4399.operate.account;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;

import cn.m4399.operate.AuthConfig;
import cn.m4399.operate.LoginInfo;
import cn.m4399.operate.OneKeyListener;
import cn.m4399.operate.account.onekey.main.ClientConfig;
import cn.m4399.operate.account.onekey.main.LoginImpl;
import cn.m4399.operate.account.onekey.main.MNC;
import cn.m4399.operate.account.onekey.main.OneKeyCore;
import cn.m4399.operate.account.onekey.main.model.OnekeyResult;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.app.ProgressDialog;

/**
 * One-key login through the carrier of the SIM card (China Mobile or China Telecom). start() is
 * the pre-login: the carrier's login for the SIM ({@link OneKeyCore#create}) is set up with the
 * game's keys from the SDK config and finds the SIM's number. The one-key dialog then offers that
 * number and its two links to the other ways of logging in; its login button opens the carrier's
 * auth page, whose token the platform verifies into the oauth answer LoginManager logs in with.
 */
class OnekeyLoginFlow {
    /**
     * The flow's own failure codes: no carrier for the SIM, and a number asked for before
     * pre-login supplied one.
     */
    private static final int CODE_NO_OPERATOR = 80102;
    private static final int CODE_NOT_INIT = 80103;

    private OnekeyLoginCallback owner;
    private LoginImpl login;
    private ClientConfig config;
    private ConfirmDialog onekeyDialog;
    private Dialog verifying;

    void start(final OnekeyLoginCallback callback) {
        // Kept first, because requestOnekeyLogin and the carrier page read the model, client and
        // login manager from it.
        owner = callback;
        MNC mnc = MNC.current();
        // No carrier found: fails before the carrier SDK is touched.
        if (mnc == null) {
            callback.onResult(new AlResult<Void>(CODE_NO_OPERATOR, false,
                    ResUtil.stringId("m4399_login_error_no_operator")));
            return;
        }
        Logger.info("One-key login through %s", mnc);
        config = AccountProvider.getInstance().config().onekey;
        login = OneKeyCore.getInstance().create(mnc);
        // A holder the lambda can write to; only the first init error is kept.
        final AlResult<?>[] initError = new AlResult<?>[1];
        login.init(config, (code, message) -> {
            if (initError[0] == null) {
                initError[0] = new AlResult<Void>((int) code, false, message);
            }
        });
        // Only an error reported before init returns stops the flow here; a later one is not seen.
        if (initError[0] != null) {
            callback.onResult(new AlResult<Void>(initError[0]));
            return;
        }
        // Code 0 is success. Any other carrier code is passed through as the result code.
        login.preLogin((code, message) -> callback.onResult(code == 0
                ? new AlResult<Void>(AlResult.CODE_OK, true, message)
                : new AlResult<Void>((int) code, false, message)));
    }

    /** The pre-login's number for the dialog, with its links: the account and the phone login pages. */
    void requestOnekeyLogin(ResultCallback<OnekeyResult> callback) {
        LoginInfo info = login.getLoginInfo();
        // No login info yet means pre-login has not found a number.
        if (info == null) {
            callback.onResult(new AlResult<OnekeyResult>(CODE_NOT_INIT, false,
                    ResUtil.stringId("m4399_login_error_not_init")));
            return;
        }
        OnekeyResult result = new OnekeyResult();
        // The primary link goes to the web login page, the secondary to the SMS page.
        result.primaryLinkUrl = owner.model.webMainUrl;
        result.secondaryLinkUrl = owner.model.smsMainUrl;
        callback.onResult(new AlResult<>(AlResult.CODE_OK, true, "", result));
    }

    /** The one-key dialog, with its two links to the other ways of logging in. */
    void showOnekeyDialog(final Activity activity, View.OnClickListener primary,
                          View.OnClickListener secondary) {
        // Reads the login info without a null check, so call only after requestOnekeyLogin
        // succeeded.
        onekeyDialog = new ConfirmDialog(activity, new AbsDialog.Builder()
                .layout(ResUtil.layout("m4399_ope_onekey_dialog"))
                .width(ResUtil.getDimen("m4399_dialog_width_medium"))
                .title(ResUtil.stringId("m4399_ope_onekey_title"))
                .message(login.getLoginInfo().phone)
                .positive(ResUtil.stringId("m4399_ope_onekey_login"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Closed before the carrier page opens over it.
                        dialog.dismiss();
                        loginOnCarrierPage(activity);
                    }
                })
                .negative(ResUtil.stringId("m4399_action_cancel"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Cancel ends the whole login as user-cancelled (18) through LoginManager,
                        // not through the flow's callback.
                        LoginManager.getInstance().handleOauthResult(new AlResult<OauthModel>(18,
                                false, ResUtil.stringId("m4399_ope_account_login_user_cancelled")));
                    }
                }));
        onekeyDialog.show();
        // The links are bound after show(), once the dialog's views exist.
        onekeyDialog.bindClick(ResUtil.id("m4399_ope_id_tv_onekey_primary"), primary);
        onekeyDialog.bindClick(ResUtil.id("m4399_ope_id_tv_onekey_secondary"), secondary);
    }

    void dismissOnekeyDialog() {
        // Does nothing when the dialog was never made or is already closed.
        if (onekeyDialog != null && onekeyDialog.isShowing()) {
            onekeyDialog.dismiss();
        }
    }

    /**
     * The carrier's auth page; its extension view's link leaves it for the account login page.
     * The player closing the page cancels the login (18); any other failure ends it with 26.
     */
    private void loginOnCarrierPage(final Activity activity) {
        OneKeyListener listener = new OneKeyListener() {
            @Override
            public void onResult(AlResult<OauthModel> result) {
                // Null when the result comes before the verify dialog was shown.
                if (verifying != null) {
                    verifying.dismiss();
                }
                // Carrier pages are closed in every outcome before the result is handled.
                OneKeyCore.getInstance().getPageTracker().finish();
                if (result.success()) {
                    LoginManager.getInstance().handleOauthResult(result);
                } else if (result.code() == 80200 || result.code() == 80201) {
                    LoginManager.getInstance().handleOauthResult(new AlResult<OauthModel>(18,
                            false, ResUtil.stringId("m4399_ope_account_login_user_cancelled")));
                } else {
                    LoginManager.getInstance().handleOauthResult(
                            new AlResult<OauthModel>(26, false, result.message()));
                }
            }
        };
        // Set on OneKeyCore as well as passed to login below.
        OneKeyCore.getInstance().setListener(listener);
        AuthConfig authConfig = new AuthConfig(new AuthConfig.ClickBinding(
                ResUtil.id("m4399_ope_id_tv_onekey_other"), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Leaves the carrier page for the web login, with no loading dialog of its
                        // own (null).
                        OneKeyCore.getInstance().getPageTracker().finish();
                        owner.loginManager.loadWebOauth(activity, null, owner.model.webMainUrl,
                                owner.model.webBackupUrl, owner.client);
                    }
                }));
        // The last argument shows the verify dialog kept in verifying, which the listener above
        // dismisses.
        login.login(activity, config, authConfig, listener, () ->
                verifying = ProgressDialog.show(activity, ResUtil.stringId("m4399_ope_loading")));
    }
}
