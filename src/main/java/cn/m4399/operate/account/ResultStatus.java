package cn.m4399.operate.account;

import cn.m4399.operate.PhoneBindModel;
import cn.m4399.operate.support.AlResult;

/**
 * Reads the answer of the user's first heartbeat after a login (PhoneBindModel): whether the
 * request failed, and whether the user may go on to the phone binding step, which ends the login.
 * Code 100 (the account is logged out) and 203 (play refused) stop the login there.
 */
public class ResultStatus {
    private static final int CODE_LOGOUT = 100;
    private static final int CODE_REJECTED = 203;

    public static boolean isFailed(AlResult<PhoneBindModel> result) {
        return !result.success();
    }

    public static boolean needBindPhone(AlResult<PhoneBindModel> result) {
        return result.success()
                && result.code() != CODE_LOGOUT
                && result.code() != CODE_REJECTED;
    }
}
