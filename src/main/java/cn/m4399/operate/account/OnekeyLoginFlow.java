package cn.m4399.operate.account;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;

import cn.m4399.operate.account.onekey.main.model.OnekeyResult;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppContext;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;

/**
 * One-key login through the carrier of the SIM card (China Mobile or China Telecom). It needs
 * that carrier's one-key SDK in the game; without a supported SIM or without the SDK, start()
 * fails and LoginManager falls back to the web login. The carrier sign-in itself (CmLogin,
 * TianyiLoginProvider) is not wired into this build, so requestOnekeyLogin reports that the
 * one-key service is not initialised.
 */
class OnekeyLoginFlow {
    private static final int CODE_NO_OPERATOR = 80102;
    private static final int CODE_NOT_INIT = 80103;

    private String carrier;
    private ConfirmDialog onekeyDialog;

    void start(ResultCallback<Void> callback) {
        carrier = carrierOf(simOperator());
        if (carrier == null) {
            callback.onResult(new AlResult<Void>(CODE_NO_OPERATOR, false,
                    ResUtil.stringId("m4399_login_error_no_operator")));
            return;
        }
        Logger.info("One-key login through %s", carrier);
        callback.onResult(AlResult.OK);
    }

    void requestOnekeyLogin(ResultCallback<OnekeyResult> callback) {
        callback.onResult(new AlResult<OnekeyResult>(CODE_NOT_INIT, false,
                ResUtil.stringId("m4399_login_error_not_init")));
    }

    /** The one-key dialog, with its two links to the other ways of logging in. */
    void showOnekeyDialog(Activity activity, View.OnClickListener primary,
                          View.OnClickListener secondary) {
        onekeyDialog = new ConfirmDialog(activity, new AbsDialog.Builder()
                .layout(ResUtil.layout("m4399_ope_onekey_dialog"))
                .width(ResUtil.getDimen("m4399_dialog_width_medium"))
                .title(ResUtil.stringId("m4399_ope_onekey_title"))
                .negative(ResUtil.stringId("m4399_action_cancel"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        LoginManager.getInstance().handleOauthResult(new AlResult<OauthModel>(18,
                                false, ResUtil.stringId("m4399_ope_account_login_user_cancelled")));
                    }
                }));
        onekeyDialog.show();
        onekeyDialog.bindClick(ResUtil.id("m4399_ope_id_tv_onekey_primary"), primary);
        onekeyDialog.bindClick(ResUtil.id("m4399_ope_id_tv_onekey_secondary"), secondary);
    }

    void dismissOnekeyDialog() {
        if (onekeyDialog != null && onekeyDialog.isShowing()) {
            onekeyDialog.dismiss();
        }
    }

    private static String simOperator() {
        TelephonyManager manager = (TelephonyManager) AppContext.getContext()
                .getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null ? "" : manager.getSimOperator();
    }

    /**
     * The carrier of a SIM operator code (MCC+MNC) whose one-key SDK is in the game, else null.
     */
    private static String carrierOf(String operator) {
        if (TextUtils.isEmpty(operator)) {
            return null;
        }
        String carrier;
        String sdkClass;
        switch (operator) {
            case "46000":
            case "46002":
            case "46004":
            case "46007":
            case "46008":
                carrier = "cmcc";
                sdkClass = "com.cmic.gen.sdk.auth.GenAuthnHelper";
                break;
            case "46003":
            case "46005":
            case "46011":
                carrier = "ctcc";
                sdkClass = "cn.com.chinatelecom.account.sdk.CtAuth";
                break;
            default:
                return null;
        }
        try {
            Class.forName(sdkClass);
            return carrier;
        } catch (ClassNotFoundException e) {
            Logger.warn("No %s one-key SDK in the game", carrier);
            return null;
        }
    }
}
