package cn.m4399.operate.account.verify;

import android.app.Activity;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;

/**
 * Runs the captcha an oauth answer asks for and hands back what the server needs to accept it.
 * The web captcha opens its page in SmVerifyDialog, the slider puzzle BlockVerifyDialog, the
 * click-points ClickVerifyDialog; a captcha
 * of another type is not offered by this build, and the callback gets the server's message as a
 * failure.
 */
public class CaptchaVerifier {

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
        } else {
            callback.onResult(new AlResult<RetValue>(AlResult.CODE_BAD, false, model.message));
        }
    }
}
