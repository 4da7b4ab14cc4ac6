/*
 * Dismisses the dialog from two places: its close icon, and an ACTION_CLOSE broadcast received
 * while the dialog is started. The receiver is registered in onStart and unregistered in onStop,
 * so each show and hide pairs one registration with one removal.
 */
package cn.m4399.operate.anti;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import cn.m4399.operate.extension.index.WindowHelper;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.app.AbsDialog;

/**
 * A dialog that the close icon of its layout (m4399_ope_id_iv_close) dismisses, and that closes
 * on {@link #ACTION_CLOSE} (the player's real name was updated).
 */
public class CloseDialog extends AbsDialog {
    public static final String ACTION_CLOSE = "cn.m4399.operate.anti.ACTION_CLOSE";
    private final BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            dismiss();
        }
    };

    CloseDialog(Activity activity, AbsDialog.Builder builder) {
        super(activity, builder);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bindClick(ResUtil.id("m4399_ope_id_iv_close"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registering here rather than in onCreate keeps it paired with onStop, and a dialog shown
        // again after a stop registers afresh.
        WindowHelper.register(getOwnerActivity(), closeReceiver, new IntentFilter(ACTION_CLOSE));
    }

    @Override
    protected void onStop() {
        // This runs before super.onStop. Unregistering a receiver that is not registered throws,
        // so this relies on onStart having run.
        getOwnerActivity().unregisterReceiver(closeReceiver);
        super.onStop();
    }
}
