/*
 * Static entry points for account operations, each handing off to the AccountProvider or
 * LoginManager singletons; login and auth requests both go through LoginManager.fetchLoginWindow
 * and differ only in the request object. Error handling acts only while a user is logged in. Codes
 * 606 to 609 hide the floating window, call LogoutHelper.logoutAccount(false) and toast the
 * message on the UI thread. Code 104 does the same and then shows a confirm dialog that starts
 * identity verification. setServer2 validates a server id before storing it on the current user.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.content.DialogInterface;

import cn.m4399.operate.User;
import cn.m4399.operate.extension.index.WindowParamsFactory;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.IdentityVerifier;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;

import org.json.JSONArray;

public class AccountActions {
    public static final int TYPE_NORMAL = 1;
    public static final int TYPE_TEN = 10;
    public static final int TYPE_TWENTY = 20;
    public static final int TYPE_TWENTY_ONE = 21;
    public static final int TYPE_TWENTY_TWO = 22;
    public static final int TYPE_TWENTY_THREE = 23;
    public static final int TYPE_TWENTY_FOUR = 24;

    /**
     * Used with String.matches, which must match the whole string, so "12a" fails and "007"
     * passes.
     */
    private static final String DIGITS_PATTERN = "[0-9]+";

    public static void logout() {
        AccountProvider.getInstance().logout();
    }

    public static void requestLogin(final Activity proxy, final int type,
                                    final ResultCallback<UserModel> callback) {
        LoginManager.getInstance().fetchLoginWindow(new LoginRequest(proxy, type, callback));
    }

    public static void requestAuth(final Activity proxy, final int type,
                                   final ResultCallback<UserModel> callback) {
        // Same path as requestLogin; only the request class handed to LoginManager differs.
        LoginManager.getInstance().fetchLoginWindow(new AuthRequest(proxy, type, callback));
    }

    public static User getCurrentUser() {
        // Converts the provider's current UserModel into the public User type on every call.
        return AccountProvider.getInstance().getUser().toUser();
    }

    public static void verifyUser(final Activity proxy, final UserModel user, final int type,
                                  final ResultCallback<UserModel> callback) {
        LoginManager.getInstance().loginWithUser(proxy, user, type, callback);
    }

    public static void setVerifyEnabled(boolean enabled) {
        // Delegates straight to LogoutHelper.logoutAccount; handleFatalError passes false here.
        LogoutHelper.logoutAccount(enabled);
    }

    public static void handleFatalError(final Activity activity, int code, final String msg) {
        // With no logged-in user the error is dropped, so errors that arrive after logout have no
        // effect.
        if (!AccountProvider.getInstance().isLoggedIn()) {
            return;
        }
        // Only these four codes act; any other code passed in is ignored.
        if (code == 606 || code == 607 || code == 608 || code == 609) {
            // runOnUiThread lets callers on any thread use this method, since hiding the window
            // and the toast touch the UI.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    WindowParamsFactory.hide(activity);
                    setVerifyEnabled(false);
                    AppUtils.showToast(msg);
                }
            });
        }
    }

    public static void showConfirmError(final Activity activity, int code, final String msg,
                                        final JSONArray buttons) {
        if (!AccountProvider.getInstance().isLoggedIn()) {
            return;
        }
        // Code 104 first runs the 606 path with an empty message and then offers identity
        // verification. The button label is the "name" of the first entry in buttons, so buttons
        // needs at least one object.
        if (code == 104) {
            handleFatalError(activity, 606, "");
            ConfirmDialog tip = new ConfirmDialog(activity, new AbsDialog.Builder().message(msg)
                    .rightButton(buttons.optJSONObject(0).optString("name"),
                            new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            IdentityVerifier.start(activity);
                        }
                    }));
            tip.show();
        } else {
            // Other codes go to handleFatalError, which ignores anything outside 606 to 609.
            handleFatalError(activity, code, msg);
        }
    }

    public static void setServer2(final String server2) {
        // Rejects "0", any text with a non-digit and more than ten digits. For example,
        // "12345678901" (11 digits) shows the error toast, while "42" is stored as the server.
        if ("0".equals(server2) || !server2.matches(DIGITS_PATTERN) || server2.length() > 10) {
            AppUtils.showToast(ResUtil.getString("m4399_ope_api_account_server_error"));
        } else {
            AccountProvider.getInstance().getUser().setServer(server2);
        }
    }
}
