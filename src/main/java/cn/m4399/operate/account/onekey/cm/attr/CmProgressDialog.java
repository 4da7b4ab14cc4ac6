package cn.m4399.operate.account.onekey.cm.attr;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.ProgressBar;

/** The spinner over the auth page while the carrier fetches the token. */
class CmProgressDialog extends Dialog {

    CmProgressDialog(Context context, int style) {
        super(context, style);
        // Back and a touch outside do not close the spinner; whoever shows it must dismiss it.
        setCancelable(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A bare ProgressBar is the whole content, so the look comes from the style passed in.
        setContentView(new ProgressBar(getContext()));
    }
}
