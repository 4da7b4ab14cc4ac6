/*
 * Runs one authentication step chosen by a link's type. "phone" opens a full-screen web page whose
 * script reports back through a JavaScript bridge, and "idcard" opens the real-name binding
 * screen. createStep picks the runner, and AuthDialog calls start with the link's URL and a
 * listener that receives the step's result code and message. Each runner keeps a running flag so
 * that a second start while its screen is open is ignored; the flag is cleared when the ID card
 * result arrives or when the phone dialog is dismissed.
 */
package cn.m4399.operate.main.authenticate;

import android.app.Activity;
import android.content.DialogInterface;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.component.HtmlFullScreenDialog;
import cn.m4399.operate.extension.person.BindIdCardFragment;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResUtil;

public class AuthStep {
    private static final String PHONE_TYPE = "phone";
    private static final String ID_CARD_TYPE = "idcard";

    /**
     * Any other type returns null, which AuthDialog turns into a step error with 57; the
     * comparison is case sensitive.
     */
    static AuthStepRunner createStep(AuthConfig.UrlLink step) {
        String type = step.type;
        if (type.equals(PHONE_TYPE)) {
            return new PhoneStep();
        } else if (type.equals(ID_CARD_TYPE)) {
            return new IdCardStep();
        }
        return null;
    }

    static class IdCardStep implements AuthStepRunner {
        private boolean running;

        @Override
        public void start(final Activity activity, String url,
                          final OpeResultListener listener) {
            // A validateState of 1 answers 50 at once, without opening a screen or touching the
            // running flag.
            if (AccountProvider.getInstance().getAuthInfo().validateState == 1) {
                listener.onResult(50,
                        ResUtil.getString(ResUtil.getStringId("m4399_ope_auth_logic_passed")));
                return;
            }
            // Ignore a second start while the real name step is still running.
            if (running) {
                Logger.warn("///===///=== StIdCard already start, ignore this time...");
                return;
            }
            running = true;
            // Each callback clears running after reporting, so the step can be started again after
            // the screen returns.
            BindIdCardFragment.openFull(activity, true,
                    OperateCenter.getInstance().getConfig().getOrientation(),
                    ResUtil.getString(
                            ResUtil.getStringId("m4399_ope_auth_real_name_title")),
                    url,
                    false,
                    new ResultCallback<Void>() {
                        // Defaults to 51 with an empty message; mapValidateState overwrites both
                        // on success.
                        private int resultCode = 51;
                        private String resultMessage = "";

                        @Override
                        public void onResult(AlResult<Void> r) {
                            Logger.debug(
                                    "///===/// Authentication after real name: %s", r);
                            // On success the result comes from the refreshed validateState, not
                            // from r; a network error passes r's own code and message through, and
                            // any other failure reports 55.
                            if (r.success()) {
                                mapValidateState();
                                listener.onResult(resultCode,
                                        resultMessage);
                            } else {
                                if (r.isNetworkError()) {
                                    listener.onResult(r.code(), r.message());
                                } else {
                                    listener.onResult(55, ResUtil.getString(
                                            ResUtil.getStringId("m4399_ope_auth_logic_cancel")));
                                }
                            }
                            running = false;
                        }

                        // Example mapping: 1 gives 50 with the passed text, 0 gives 51 rejected, 2
                        // gives 57 with the rejected text, and any other value, such as 3, gives
                        // 54 with the auditing text.
                        private void mapValidateState() {
                            int apiCode = AccountProvider.getInstance().getAuthInfo().validateState;
                            Logger.debug(
                                    "***///=== map real name state: %d", apiCode);
                            int messageId;
                            if (apiCode == 1) {
                                resultCode = 50;
                                messageId = ResUtil.getStringId("m4399_ope_auth_logic_passed");
                            } else if (apiCode == 0) {
                                resultCode = 51;
                                messageId = ResUtil.getStringId("m4399_ope_auth_logic_rejected");
                            } else if (apiCode == 2) {
                                resultCode = 57;
                                messageId = ResUtil.getStringId("m4399_ope_auth_logic_rejected");
                            } else {
                                resultCode = 54;
                                messageId = ResUtil.getStringId("m4399_ope_auth_logic_auditing");
                            }
                            resultMessage = ResUtil.getString(messageId);
                        }
                    });
        }
    }

    /**
     * Unlike IdCardStep it checks no saved account state first and always opens the page, unless a
     * page from this runner is still open.
     */
    static class PhoneStep implements AuthStepRunner {
        boolean running;

        @Override
        public void start(Activity activity, String url,
                          final OpeResultListener listener) {
            if (running) {
                Logger.warn("///===///=== StIdCard already start, ignore this time...");
                return;
            }
            running = true;
            new HtmlFullScreenDialog(activity, url, 2,
                    new AbsDialog.Builder()) {
                // 55 is reported if the dialog is dismissed without the page sending a final code.
                private int resultCode = 55;
                private String resultMessage = "";

                /*
                 * Allow the phone step to start again once the dialog is gone.
                 */
                @Override
                public void dismiss() {
                    super.dismiss();
                    running = false;
                }

                @Override
                protected void initView() {
                    super.initView();

                    // The page calls bindPhoneCallback.onResult, which only stores the result; the
                    // dismiss listener then reports it, so the step's listener runs once for each
                    // dismissal, not once for each script call.
                    webView.addJavascriptInterface(new JsInterface(), "bindPhoneCallback");

                    setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            listener.onResult(resultCode, resultMessage);
                        }
                    });
                }

                class JsInterface {
                    @JavascriptInterface
                    public void onResult(int code, String msg) {
                        Logger.debug(
                                "///=== Authentication after phone: %d, %s",
                                code, msg);
                        // Code 1 keeps the dialog open
                        if (code != 1) {
                            if (code == 2) {
                                resultCode = 50;
                                AccountProvider.getInstance().getAuthInfo().phoneBound = 2;
                            } else if (code == -2) {
                                resultCode = 55;
                            }
                            resultMessage = msg;
                            dismiss();
                        }
                    }
                }
            }.show();
        }
    }

    /**
     * The one operation every step exposes; a result may come later through the listener or, as
     * with an already verified ID card, right away.
     */
    interface AuthStepRunner {
        void start(Activity activity, String url,
                   OpeResultListener listener);
    }
}
