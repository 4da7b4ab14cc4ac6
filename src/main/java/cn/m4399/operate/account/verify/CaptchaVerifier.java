package cn.m4399.operate.account.verify;

import android.app.Activity;
import android.content.DialogInterface;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.ResultCallback;

/**
 * Runs the captcha an oauth answer asks for and hands back what the server needs to accept it.
 * The web captcha opens its page in SmVerifyDialog, the slider puzzle BlockVerifyDialog, the
 * click-points ClickVerifyDialog, the image captcha that sends an SMS to the player's phone
 * SMSCaptchaDialog; a captcha of another type is not offered by this build, and the callback gets
 * the server's message as a failure.
 */
public class CaptchaVerifier {
    /**
     * The other types are VerifyModel.TYPE_WEB, BlockVerifyPresenter.TYPE and
     * ClickVerifyPresenter.TYPE.
     */
    static final String TYPE_SMS = "4";

    /**
     * @param phone the uid or phone the captcha concerns (game box login: the uid); the web
     *              captcha's page knows its subject from the token.
     */
    public void verify(Activity activity, VerifyModel model, String phone,
                       ResultCallback<RetValue> callback) {
        if (VerifyModel.TYPE_WEB.equals(model.type)) {
            new SmVerifyDialog(activity, model.url, model.token, callback).show();
        } else if (BlockVerifyPresenter.TYPE.equals(model.type)) {
            new BlockVerifyDialog(activity, phone, callback).show();
        } else if (ClickVerifyPresenter.TYPE.equals(model.type)) {
            new ClickVerifyDialog(activity, phone, callback).show();
        } else if (TYPE_SMS.equals(model.type)) {
            // The SMS goes to the model's phone; the phone argument goes to the dialog as its uid.
            verifySms(activity, model.phone, phone, callback);
        } else {
            // model.message is the server's message kept by VerifyModel.parse.
            callback.onResult(new AlResult<RetValue>(AlResult.CODE_BAD, false, model.message));
        }
    }

    /** The SMS sent to the phone passes; the dialog closed otherwise (a refused phone too) is cancelled. */
    private void verifySms(Activity activity, final String phone, String uid, final ResultCallback<RetValue> callback) {
        // An array, so the anonymous listeners can share it. The dismiss listener reports a cancel
        // only if onConfirm has not run by then, so the callback gets one result.
        final boolean[] sent = new boolean[1];
        SMSCaptchaDialog dialog = new SMSCaptchaDialog(activity, uid);
        dialog.setPhone(phone);
        dialog.setListener(new SMSCaptchaDialog.SmsCaptchaListener() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onConfirm() {
                sent[0] = true;
                callback.onResult(new AlResult<>(AlResult.OK, new RetValue().chain("phone", phone).chain("type", TYPE_SMS)));
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                if (!sent[0]) {
                    callback.onResult(new AlResult<RetValue>(3, false, ResUtil.getString("m4399_ope_verify_cancelled")));
                }
            }
        });
        dialog.show();
    }
}
