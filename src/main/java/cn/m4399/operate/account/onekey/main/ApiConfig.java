package cn.m4399.operate.account.onekey.main;

import android.text.TextUtils;

import cn.m4399.operate.Crypto;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.support.AppContext;

/** The one-key verify request's package name and its sign: the MD5 of the values, "|"-joined, and the game key. */
public class ApiConfig {

    public static String getPackageName() {
        // The package of the app's context, sent with the verify request.
        return AppContext.getContext().getPackageName();
    }

    /**
     * sign("a", "b") digests "a|b|" followed by the game key. The order of the values is part of
     * the sign.
     */
    public static String sign(String... values) {
        return Crypto.digest(TextUtils.join("|", values) + "|" + OperateCenter.getInstance().getConfig().getGameKey());
    }
}
