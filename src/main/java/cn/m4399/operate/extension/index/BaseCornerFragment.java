package cn.m4399.operate.extension.index;

import android.support.v4.app.Fragment;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.account.AccountActions;

/**
 * The base of the user center pages shown in the SDK's activity.
 */
public abstract class BaseCornerFragment extends Fragment {

    /** The JavaScript object "accountAction": account actions a user center page asks for. */
    public static class AccountActionJsInterface {
        /** Logs the player out, as the user center's logout does. */
        @JavascriptInterface
        public void logout() {
            AccountActions.setVerifyEnabled(true);
        }
    }
}
