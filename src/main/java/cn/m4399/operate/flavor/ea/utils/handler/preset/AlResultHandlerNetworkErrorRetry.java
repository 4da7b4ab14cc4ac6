/*
 * Handles network-error results with a retry dialog and forwards every other result, success or
 * failure, to the callback. The retry button runs the supplied RetryCallback. A later result
 * passed to handle that is no longer a network error closes the dialog.
 */
package cn.m4399.operate.flavor.ea.utils.handler.preset;

import android.app.Activity;
import android.content.DialogInterface;

import cn.m4399.operate.AlResultHandler;
import cn.m4399.operate.component.NetworkErrorDialog;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsDialog;

public class AlResultHandlerNetworkErrorRetry<T> extends NetworkErrorDialog
        implements AlResultHandler<T> {
    /**
     * Only the positive retry action is set here; the rest of the dialog's look comes from
     * NetworkErrorDialog.
     */
    public AlResultHandlerNetworkErrorRetry(Activity activity, final RetryCallback retryAction) {
        super(
                activity,
                new AbsDialog.Builder()
                        .positive(
                                ResUtil.string("m4399_action_retry"),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        retryAction.onRetry();
                                    }
                                }));
    }

    @Override
    public void handle(AlResult<T> result, ResultCallback<T> callback) {
        if (result.isNetworkError()) {
            // If the dialog is already up, for example after a retry that fails again, a toast
            // reports the repeat error instead of showing the dialog a second time.
            if (isShowing()) {
                AppUtils.showToast(ResUtil.string("m4399_ope_network_error"));
            } else {
                show();
            }
        } else {
            if (isShowing()) dismiss();
            callback.onResult(result);
        }
    }
}
