package cn.m4399.operate.support.app;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.TextView;

import cn.m4399.operate.support.ResUtil;

/**
 * A loading dialog: a spinner and a text. It stays until the caller dismisses it.
 */
public class ProgressDialog extends Dialog {

    public ProgressDialog(Activity activity, String message) {
        // Back and taps outside never dismiss it, so the caller must call dismiss() itself.
        super(activity, ResUtil.style("m4399.Theme.Dialog.Base"));
        // Lets getOwnerActivity() return the activity this dialog was opened for.
        setOwnerActivity(activity);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        setContentView(ResUtil.layout("m4399_ope_progress_dialog"));
        ((TextView) findViewById(ResUtil.id("m4399_ope_id_tv_loading"))).setText(message);
    }

    public ProgressDialog(Activity activity, int messageId) {
        this(activity, ResUtil.getString(messageId));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs on the first show, after the message text was set in the constructor.
        initView();
    }

    /** Binds a subclass's views, once the dialog is first shown. */
    protected void initView() {
    }

    /** Creates the dialog and shows it. */
    public static ProgressDialog show(Activity activity, String message) {
        ProgressDialog dialog = new ProgressDialog(activity, message);
        dialog.show();
        return dialog;
    }

    public static ProgressDialog show(Activity activity, int messageId) {
        return show(activity, ResUtil.getString(messageId));
    }
}
