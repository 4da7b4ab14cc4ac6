package cn.m4399.operate.component;

import android.app.Activity;

import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;

/** Tells the player the network is not reachable; the Builder gives its buttons. */
public class NetworkErrorDialog extends ConfirmDialog {

    public NetworkErrorDialog(Activity activity, AbsDialog.Builder builder) {
        super(activity, builder, ResUtil.string("m4399_network_error_no_connection"));
    }
}
