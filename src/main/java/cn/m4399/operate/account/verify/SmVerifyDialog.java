/*
 * Shows a web page in a full-screen dialog and exposes SmJsInterface to the page's script under
 * the name "SmJsInterface", so the page reports back through onSuccess and onError. A passing
 * result is built into a RetValue together with the token and type "2", sent to the callback with
 * AlResult.OK, and the dialog then closes through the parent dismiss. Any other close goes through
 * this class's dismiss, which reports a cancelled result with code 3.
 */
package cn.m4399.operate.account.verify;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.component.HtmlFullScreenDialog;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A web based dialog; a JS interface is injected into the web view.
 */
public class SmVerifyDialog extends HtmlFullScreenDialog {

    protected final ResultCallback<RetValue> callback;
    private final String token;

    public SmVerifyDialog(Activity activity, String loadingUrl, String token, ResultCallback<RetValue> callback) {
        super(activity, loadingUrl, new AbsDialog.Builder().title(ResUtil.string("m4399_ope_verify_dialog_title")));
        this.token = token;
        this.callback = callback;
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Every dismiss through this class reports a cancellation, which is why the success path
        // calls SmVerifyDialog.super.dismiss() to close without it.
        callback.onResult(new AlResult<RetValue>(3, false, ResUtil.string("m4399_ope_verify_cancelled")));
    }

    @Override
    protected void initView() {
        super.initView();
        addJsInterface(new SmJsInterface(), "SmJsInterface");
    }

    private class SmJsInterface {
        private static final String VERIFY_TYPE = "2";

        @JavascriptInterface
        public void onSuccess(String data) {
            try {
                // When "pass" is false or missing, nothing is reported and the dialog stays open;
                // unparsable data only shows a toast.
                final JSONObject obj = new JSONObject(data);

                if (obj.optBoolean("pass")) {
                    // Send the data back if success.
                    RetValue verifyResult = new RetValue()
                            .chain("", obj.optString(""))
                            .chain("pass", String.valueOf(obj.optBoolean("pass")))

                            .chain("", token)
                            .chain("type", VERIFY_TYPE);

                    callback.onResult(new AlResult<>(AlResult.OK, verifyResult));
                    SmVerifyDialog.super.dismiss();
                }
            } catch (JSONException e) {
                e.printStackTrace();

                AppUtils.showToast(ResUtil.string("m4399_network_error_parse"));
            }
        }

        @JavascriptInterface
        public void onError(String code, String message) {
            // Logs and toasts, but keeps the dialog open and does not call the callback.
            Logger.e("******> validate failed: %s, %s", code, message);

            AppUtils.showToast(message);
        }
    }
}
