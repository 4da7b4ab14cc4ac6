/*
 * Handles failed results with a confirm dialog that cannot be cancelled and passes successful
 * results on to the callback. The dialog's retry button runs the supplied RetryCallback. The same
 * dialog instance is shown and dismissed by handle, so each later result passed in either keeps it
 * up or closes it.
 */
package cn.m4399.operate.flavor.ea.utils.handler.preset;

import android.app.Activity;
import android.content.DialogInterface;

import cn.m4399.operate.AlResultHandler;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;

public class AlResultHandlerFailureRetry<T> extends ConfirmDialog implements AlResultHandler<T> {
    /**
     * Built not cancelable; the positive button's label is the retry string and its click runs
     * retryAction, while width, title and message come from named resources.
     */
    public AlResultHandlerFailureRetry(Activity activity, final RetryCallback retryAction) {
        super(
                activity,
                new AbsDialog.Builder().width(ResUtil.dimen("m4399_dialog_width_304"))
                        .title(ResUtil.string("m4399_ea_al_result_handler_failure_dialog_title"))
                        .cancelable(false)
                        .positive(
                                ResUtil.string("m4399_action_retry"),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        retryAction.onRetry();
                                    }
                                }),
                ResUtil.string("m4399_ea_al_result_handler_failure_dialog_message"));
    }

    @Override
    public void handle(AlResult<T> result, ResultCallback<T> callback) {
        // A failure only shows the dialog and never reaches the callback; a success closes a
        // showing dialog first and then calls the callback.
        if (!result.success()) {
            show();
        } else {
            if (isShowing()) dismiss();
            callback.onResult(result);
        }
    }
}
