/*
 * Shows a message dialog whose view is the Builder's layout when one is set, or else
 * m4399_ope_confirm_dialog. The message constructors put the message on the Builder before the
 * base class receives it.
 */
package cn.m4399.operate.support.app;

import android.app.Activity;
import android.view.View;

import cn.m4399.operate.support.ResUtil;

/** A dialog with a title, a message and up to two buttons. */
public class ConfirmDialog extends AbsDialog {

    public ConfirmDialog(Activity activity, Builder builder) {
        super(activity, builder);
    }

    public ConfirmDialog(Activity activity, Builder builder, CharSequence message) {
        super(activity, builder.message(message));
    }

    public ConfirmDialog(Activity activity, Builder builder, int messageId) {
        super(activity, builder.message(messageId));
    }

    @Override
    protected View createContentView() {
        // A Builder layout of 0 selects the stock confirm layout.
        return getLayoutInflater().inflate(
                builder.layout != 0 ? builder.layout : ResUtil.layout("m4399_ope_confirm_dialog"), null);
    }
}
