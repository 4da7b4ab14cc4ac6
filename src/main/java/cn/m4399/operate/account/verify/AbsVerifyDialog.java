/*
 * Base for the captcha dialogs. Every cancel, whether from back or the close icon, becomes a
 * failed result with code 3. Subclasses report a passed captcha through the shared callback.
 */
package cn.m4399.operate.account.verify;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsDialog;

/**
 * A captcha dialog: its callback gets the passed captcha's value, or code 3 when the player closes
 * the dialog (its close icon or back).
 */
abstract class AbsVerifyDialog extends AbsDialog {
    /**
     * Both paths report through this callback: the cancel listener here and the subclass's
     * success.
     */
    protected final ResultCallback<RetValue> callback;

    AbsVerifyDialog(Activity activity, AbsDialog.Builder builder, ResultCallback<RetValue> callback) {
        // Sets cancelable to true over whatever the subclass builder chose, so the back key
        // reaches the cancel listener.
        super(activity, builder.cancelable(true));
        this.callback = callback;
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                AbsVerifyDialog.this.callback.onResult(new AlResult<RetValue>(3, false,
                        ResUtil.getString("m4399_ope_verify_cancelled")));
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bindClick(ResUtil.id("m4399_ope_id_iv_close"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calls cancel() rather than dismiss() so that the cancel listener fires and the
                // callback hears of the close.
                cancel();
            }
        });
    }
}
