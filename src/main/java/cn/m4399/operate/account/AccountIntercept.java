/*
 * Shows a login intercept confirm dialog when the account config turns the intercept on.
 * showIfNeeded checks that flag and posts a request with the device id, the user's state and a
 * fixed key. It then builds the dialog from the parsed label whether the request succeeded or not,
 * using bundled string resources for any text when it failed. The positive button starts an auth
 * request when the network is up and shows a toast otherwise. The dialog joins the login manager's
 * observers when created and leaves in dismiss. It closes once a valid user arrives, or on any
 * user update if the config asks for that.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.content.DialogInterface;

import cn.m4399.operate.ResponseValidator;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.ActivityChecker;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.network.HttpClient;
import cn.m4399.operate.support.network.ResponseParser;

import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows the login intercept dialog.
 */
public class AccountIntercept {
    private static final String LABEL_INDEX_URL =
            "https://api.example/openapiv2/label-index.html";

    /**
     * Returns without any request when the intercept flag is off; otherwise the dialog is shown
     * from the network callback, so it appears only after the request finishes, whether it
     * succeeded or failed.
     */
    public static void showIfNeeded(final Activity activity) {
        if (!AccountProvider.getInstance().config().intercept.enabled) {
            return;
        }

        fetchInterceptLabel(new ResultCallback<InterceptLabel>() {
            @Override
            public void onResult(AlResult<InterceptLabel> result) {
                // The whole result is passed on; the dialog decides for each text whether to use
                // the server value or the local fallback.
                new InterceptDialog(activity, result).show();
            }
        });
    }

    /**
     * Reads the state of the provider's current user, so a user object must be available when this
     * runs.
     */
    private static void fetchInterceptLabel(ResultCallback<InterceptLabel> callback) {
        final HashMap<String, String> params = new HashMap<>();
        params.put("device", AccountProvider.getInstance().deviceId());
        params.put("state", AccountProvider.getInstance().getUser().state);
        params.put("key", "sdk_login_popup");

        HttpClient.post()
                .url(LABEL_INDEX_URL)
                .params(params)
                .execute(InterceptLabel.class, callback);
    }

    /**
     * Starts the auth flow for the given activity; the outcome is not handled in this callback,
     * and closing the dialog relies on update() receiving the login manager's notification.
     */
    private static void runInterceptAction(final Activity activity) {
        AccountActions.requestAuth(activity, AccountActions.TYPE_TEN,
                new ResultCallback<UserModel>() {
                    @Override
                    public void onResult(AlResult<UserModel> result) {
                    }
                });
    }

    /**
     * Response parser for the intercept label: isSuccess decides whether parse runs, and only the
     * first entry of the buttons array is read.
     */
    static private class InterceptLabel implements ResponseParser {
        String buttonName;
        String content;
        String title;
        String buttonFunc;

        @Override
        public boolean isSuccess(int httpCode, JSONObject content) {
            // Accepts the response only when the validator's checks pass: 200 expected in "code"
            // and a "result" field required.
            return new ResponseValidator()
                    .expect(200, "code")
                    .require("result")
                    .validate(content);
        }

        @Override
        public void parse(JSONObject data) {
            content = data.optString("content");
            title = data.optString("title");

            // A missing buttons array or first entry leaves buttonName and buttonFunc null.
            final JSONArray buttons = data.optJSONArray("buttons");
            if (buttons != null) {
                final JSONObject button = buttons.optJSONObject(0);
                if (button != null) {
                    buttonName = button.optString("name");
                    buttonFunc = button.optString("func");
                }
            }
        }
    }

    /**
     * Confirm dialog that observes the login manager so it can close itself when the login state
     * changes.
     */
    static private class InterceptDialog extends ConfirmDialog implements Observer {
        private InterceptDialog(final Activity activity, AlResult<InterceptLabel> result) {
            // Title, positive label and content are each chosen on their own: server text when the
            // result succeeded, string resources otherwise.
            super(activity, new AbsDialog.Builder().title(result.success() ?
                            result.data().title :
                            ResUtil.getString(ResUtil.stringId("m4399_ope_account_intercept_dialog_title")))
                            .positive(result.success() ?
                                            result.data().buttonName :
                                            ResUtil.getString(ResUtil.stringId("m4399_ope_account_intercept_dialog_action"))
                                    , new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            // Checks connectivity before starting auth; with no
                                            // network only a toast is shown and the dialog stays
                                            // open.
                                            if (ActivityChecker.isNetworkAvailable()) {
                                                runInterceptAction(activity);
                                            } else {
                                                AppUtils.showToast(
                                                        ResUtil.stringId("m4399_network_error_no_connection"));
                                            }
                                        }
                                    }),
                    result.success() ?
                            result.data().content :
                            ResUtil.getString(ResUtil.stringId("m4399_ope_account_intercept_dialog_content")));
            // This registration is paired with deleteObserver in dismiss, so the login manager
            // stops notifying and referencing the dialog once it is closed.
            LoginManager.getInstance().addObserver(this);
        }

        @Override
        public void dismiss() {
            // The observer is removed before the base dismiss, so removal happens even if that
            // call throws; any throwable from the base dismiss is swallowed.
            LoginManager.getInstance().deleteObserver(this);

            try {
                super.dismiss();
            } catch (Throwable ignored) {
            }
        }

        @Override
        public void update(Observable observable, Object data) {
            // Ignores notifications whose payload is not a UserModel.
            if (!(data instanceof UserModel)) {
                return;
            }

            final UserModel user = (UserModel) data;

            // user is valid, to dismiss it asap.
            if (user.isValid()
                    // or, the config asks to dismiss on any user update.
                    || AccountProvider.getInstance().config().intercept.dismissOnUpdate) {
                dismiss();
            }
        }
    }
}
