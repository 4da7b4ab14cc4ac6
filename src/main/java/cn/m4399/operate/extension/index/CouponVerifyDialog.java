/*
 * Dialog that shows a title and message with an optional close icon and an optional confirm button
 * that opens a bind-phone page in a full-screen dialog. The caller's callback receives OK only
 * when that page closes with result 1 or 2, and the dialog then dismisses itself. While open it
 * observes AccountProvider: initView registers it, a UserModel notification dismisses it, and
 * dismiss unregisters it, so closing by the icon, the back key or a successful bind all end the
 * observation.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.MaxHeightScrollView;
import cn.m4399.operate.extension.person.BindPhoneFullScreenDialog;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsDialog;

import java.util.Observable;
import java.util.Observer;

public class CouponVerifyDialog extends AbsDialog implements Observer {
    private final String title;
    private final String content;
    private final String buttonText;
    private final String bindUrl;
    private final boolean closeVisible;

    private final ResultCallback<Void> resultCallback;

    /**
     * Time of the last accepted confirm click in milliseconds; starting at 0 lets the first click
     * through.
     */
    private long lastClickTime;

    public CouponVerifyDialog(Activity activity, String title, String content,
                              String buttonText, String bindUrl, boolean closeVisible, ResultCallback<Void> resultCallback) {
        super(activity,
                new AbsDialog.Builder()
                        .layout(ResUtil.layout("m4399_ope_coupon_verify_dialog"))
                        .cancelable(true)
                        .width(ResUtil.dimen("m4399_ope_dialog_width_304")));
        // Touches outside are ignored, while the builder's cancelable(true) still lets the back
        // key close it.
        setCanceledOnTouchOutside(false);
        setOwnerActivity(activity);

        this.title = title;
        this.content = content;
        this.buttonText = buttonText;
        this.bindUrl = bindUrl;
        this.closeVisible = closeVisible;

        this.resultCallback = resultCallback;
    }

    @Override
    public void dismiss() {
        super.dismiss();
        AccountProvider.getInstance().unregister(this);
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void initView() {
        MaxHeightScrollView mhs = findViewById(ResUtil.id("m4399_ope_id_mhs"));
        mhs.setMaxHeight(ResUtil.dimen("m4399_ope_aga_auth_dialog_height"));

        // Close button
        View buttonClose = findViewById(ResUtil.id("m4399_ope_id_iv_close"));
        // INVISIBLE rather than GONE keeps the icon's space in the layout when it is hidden.
        buttonClose.setVisibility(closeVisible ? View.VISIBLE : View.INVISIBLE);
        buttonClose.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dismiss();
                    }
                });
        AlignTextView titleView = findViewById(ResUtil.id("m4399_ope_id_atv_coupon_verify_title"));
        AlignTextView contentView = findViewById(ResUtil.id("m4399_ope_id_atv_coupon_verify_content"));
        Button confirmButton = findViewById(ResUtil.id("m4399_ope_id_btn_coupon_verify_confirm"));

        titleView.setContent(title,
                ResUtil.color("m4399_ope_color_333333"), 4.5f, 16);
        contentView.setContent(content,
                ResUtil.color("m4399_ope_color_666666"), 2.0f, 14);
        // The confirm button needs both a label and a bind page; if either is empty it is
        // hidden and the dialog can only be closed.
        if (TextUtils.isEmpty(buttonText) || TextUtils.isEmpty(bindUrl)) {
            confirmButton.setVisibility(View.GONE);
        } else {
            confirmButton.setText(buttonText);
            confirmButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Clicks within 2000 ms of the last accepted one are dropped, e.g.
                            // accepted at t=0, ignored at t=1500, accepted at t=2100, so one quick
                            // double tap cannot open two bind dialogs.
                            if (System.currentTimeMillis() - lastClickTime < 1000 * 2) {
                                return;
                            }
                            lastClickTime = System.currentTimeMillis();

                            final BindPhoneFullScreenDialog bindDialog = new BindPhoneFullScreenDialog(getOwnerActivity(), bindUrl);
                            bindDialog.setOnDismissListener(new OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    // Any other result leaves this dialog open and the callback
                                    // uncalled, so the user can press confirm again.
                                    if (bindDialog.result == 1
                                            || bindDialog.result == 2) {
                                        resultCallback.onResult(AlResult.OK);
                                        dismiss();
                                    }
                                }
                            });
                            bindDialog.show();
                        }
                    }
            );
        }

        // Registered last, after the views exist; update may call dismiss, which unregisters
        // again.
        AccountProvider.getInstance().register(this);
    }

    @Override
    public void update(Observable o, Object arg) {
        // The isShowing check keeps a notification arriving after close from running dismiss and
        // unregister a second time.
        if (arg instanceof UserModel && isShowing()) {
            dismiss();
        }
    }
}
