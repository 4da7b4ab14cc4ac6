/*
 * Shows a captcha picture for the signed-in player and posts what they type back to the server.
 * Confirm calls verify, which closes the dialog and reports 0 only once the server accepts. A
 * rejection shows the server's message as a toast and leaves the dialog open for another try.
 * Cancel closes the dialog and reports 1, and subclasses decide what follows.
 */
package cn.m4399.operate.recharge.order.post;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;

import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.network.EmptyResponse;
import cn.m4399.operate.support.network.HttpClient;
import cn.m4399.operate.support.network.NetworkImageView;

/**
 * The captcha the pay server asks for when a request looks unusual: the player types the code of
 * the picture; once the server takes it, {@link #onCaptchaResult(int)} hears 0, and 1 when the
 * player gives up.
 */
public abstract class OrderCaptcha extends AbsDialog {
    private static final String CAPTCHA_URL = "https://pay.example/sdk_pay_captcha.php";

    public OrderCaptcha(Activity activity) {
        // The builder is marked not cancelable, and each of the buttons added below dismisses the
        // dialog itself.
        super(activity, new AbsDialog.Builder()
                .layout(ResUtil.layout("m4399_pay_captcha_dialog"))
                .title(ResUtil.string("m4399_pay_captcha_title"))
                .cancelable(false));
        // The buttons are added after super() because their listeners call this instance's
        // methods, which can't be referenced before the superclass constructor runs.
        builder.positive(ResUtil.string("m4399_action_confirm"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                verify();
            }
        }).negative(ResUtil.string("m4399_action_cancel"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
                onCaptchaResult(1);
            }
        });
    }

    /**
     * The picture's URL carries the player's uid, read from user() without a null check, so a
     * player must be signed in when the dialog opens.
     */
    @Override
    protected void initViews() {
        ((NetworkImageView) findViewById(ResUtil.id("m4399_pay_captcha_image")))
                .load(CAPTCHA_URL + "?uid=" + user().uid);
    }

    private UserModel user() {
        return AccountProvider.getInstance().getUser();
    }

    /**
     * Reads the typed text at click time and posts it with the player's uid and state.
     */
    private void verify() {
        String input = ((EditText) findViewById(ResUtil.id("m4399_pay_captcha_input"))).getText().toString();
        HttpClient.post().url(CAPTCHA_URL).param("uid", user().uid).param("state", user().state)
                .param("captcha", input).execute(new ResultCallback<EmptyResponse>() {
                    @Override
                    public void onResult(AlResult<EmptyResponse> result) {
                        // On rejection the dialog stays up with the same picture, and only the
                        // toast tells the player.
                        if (result.success()) {
                            dismiss();
                            onCaptchaResult(0);
                        } else {
                            AppUtils.showToast(result.message());
                        }
                    }
                });
    }

    /** @param inputCode 0 when the server took the code, 1 when the player gave up */
    protected abstract void onCaptchaResult(int inputCode);
}
