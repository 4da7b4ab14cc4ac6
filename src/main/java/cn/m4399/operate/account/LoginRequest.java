package cn.m4399.operate.account;

import android.app.Activity;

import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.IdentityVerifier;
import cn.m4399.operate.support.ResultCallback;

/**
 * Receives the login window of AccountActions.requestLogin: when the server sends one, the player
 * must accept its agreement first; then the account login (or switch) starts. Declining reports
 * the agreement's result to the caller; "kill_process" quits the game.
 */
class LoginRequest implements ResultCallback<LoginWindowInfo> {
    final Activity activity;
    final int type;
    final ResultCallback<UserModel> callback;

    LoginRequest(Activity activity, int type, ResultCallback<UserModel> callback) {
        this.activity = activity;
        this.type = type;
        this.callback = callback;
    }

    @Override
    public void onResult(AlResult<LoginWindowInfo> window) {
        // No window to show (or it could not be fetched): log in at once.
        if (!window.success()) {
            proceed();
            return;
        }
        new AgreementDialog(activity, window.data(), new ResultCallback<Void>() {
            @Override
            public void onResult(AlResult<Void> agreement) {
                if (agreement.success()) {
                    proceed();
                } else if (agreement.code() == 5) {
                    IdentityVerifier.verify(activity);
                } else {
                    // Declined: the caller gets the agreement's code and message with an empty
                    // user, never null data.
                    callback.onResult(new AlResult<UserModel>(agreement, new UserModel()));
                }
            }
        }).show();
    }

    /** Starts the login itself: from requestLogin it lets the player pick an account. */
    void proceed() {
        // Subclasses override this to change the login call only.
        LoginManager.getInstance().switchUser(activity, type, callback);
    }
}
