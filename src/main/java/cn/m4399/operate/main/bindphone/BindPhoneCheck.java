package cn.m4399.operate.main.bindphone;

import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.support.ActivityChecker;
import cn.m4399.operate.support.ResUtil;

/**
 * Checks, before the phone binding page opens, that it can load: the listener gets code 0 when
 * the network is up, else code 1 with the no-connection message.
 */
public class BindPhoneCheck {

    public static void check(OpeResultListener listener) {
        if (ActivityChecker.isNetworkAvailable()) {
            // Code 0 with an empty message means the page may open.
            listener.onResult(0, "");
        } else {
            listener.onResult(1, ResUtil.getString(ResUtil.stringId("m4399_network_error_no_connection")));
        }
    }
}
