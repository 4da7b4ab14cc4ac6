package cn.m4399.operate.anti;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.app.AbsDialog;

/** A dialog that the close icon of its layout (m4399_ope_id_iv_close) dismisses. */
class CloseDialog extends AbsDialog {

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
}
