package cn.m4399.operate.account;

import android.app.Activity;

import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.ResultCallback;

/**
 * The login window receiver of AccountActions.requestAuth: the same agreement step as
 * LoginRequest, then a login that first checks whether the current user is still valid.
 */
class AuthRequest extends LoginRequest {

    AuthRequest(Activity activity, int type, ResultCallback<UserModel> callback) {
        super(activity, type, callback);
    }

    @Override
    void proceed() {
        // Replaces switchUser with login, so the agreement step is shared and only the login call
        // differs.
        LoginManager.getInstance().login(activity, type, callback);
    }
}
