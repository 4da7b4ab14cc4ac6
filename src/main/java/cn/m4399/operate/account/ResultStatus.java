package cn.m4399.operate.account;

import cn.m4399.operate.PhoneBindModel;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResultCallback;

/**
 * Reads the answer of the user's first heartbeat after a login (PhoneBindModel): whether the
 * request failed, and whether the user may go on to the phone binding step, which ends the login.
 * Code 100 (the account is logged out) and 203 (play refused) stop the login there. An answer
 * that came carries its model whatever its code; a failed request (no answer, a bad signature)
 * carries none.
 */
public class ResultStatus {
    private static final int CODE_LOGOUT = 100;
    private static final int CODE_REJECTED = 203;

    /** A heartbeat failed and the retry dialog is off: the failure is only logged. */
    public static void fail() {
        Logger.warn("Heartbeat failed, and no retry is offered");
    }

    /** The phone binding the platform asks of the player follows (none when it asks none). */
    public static void followUp() {
        LoginBindPhone.startBindPhone(AccountProvider.getInstance().getActivity(), new ResultCallback<Void>() {
            @Override
            public void onResult(AlResult<Void> result) {
                // The binding's result is only logged; nothing else waits on it.
                Logger.info("Phone binding after the real-name update: %s", result);
            }
        });
    }

    /**
     * A failed request carries no model. An answer with any code, 100 and 203 included, has one,
     * so it does not count as failed.
     */
    public static boolean isFailed(AlResult<PhoneBindModel> result) {
        return result.data() == null;
    }

    /**
     * Binding follows only an answer that came with a code other than logout (100) or play refused
     * (203). A failed request never leads to it.
     */
    public static boolean needBindPhone(AlResult<PhoneBindModel> result) {
        return result.data() != null
                && result.code() != CODE_LOGOUT
                && result.code() != CODE_REJECTED;
    }
}
