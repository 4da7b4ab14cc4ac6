/*
 * Runs a click-the-points captcha in a dialog by joining a ClickVerifyLayout, which reports the
 * chosen points and refresh clicks, to a ClickVerifyPresenter, which reports loaded captchas and
 * verify results back here. The first captcha for the phone is requested in initView. A wrong
 * answer shows the failure bar and reloads 800 ms later through the handler, while a network error
 * leaves the current image in place. Success passes the RetValue to the caller with AlResult.OK
 * and closes the dialog.
 */
package cn.m4399.operate.account.verify;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Pair;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsDialog;

import java.util.List;

class ClickVerifyDialog extends AbsVerifyDialog implements ClickVerifyLayout.ClickVerifyListener, ClickVerifyPresenter.Callback {
    /**
     * Bound to the thread that builds the dialog; used only to delay the reload after a wrong
     * answer.
     */
    private final Handler handler = new Handler();
    private ClickVerifyLayout layout;
    private ClickVerifyPresenter presenter;
    private boolean needsReset = false;
    private final String phone;

    /**
     * Kept as one shared instance so onVerifyFailed can remove a pending run before posting again,
     * leaving at most one reload queued.
     */
    private final Runnable loadCaptchaTask = new Runnable() {

        @Override
        public void run() {
            // Puts the loading placeholder back before the new request, so the failed image is not
            // left on screen.
            layout.resetCaptcha();
            presenter.loadCaptcha(phone);
        }
    };

    public ClickVerifyDialog(Activity activity, String phone, ResultCallback<RetValue> callback) {
        super(activity, new AbsDialog.Builder().layout(ResUtil.layout("m4399_ope_verify_click_fragment")), callback);
        this.phone = phone;
    }

    @Override
    protected void initView() {
        super.initView();
        layout = findViewById(ResUtil.id("m4399_click_captcha_layout"));
        layout.setListener(this);

        presenter = new ClickVerifyPresenter(this);

        layout.showRefreshing();
        layout.resetCaptcha();
        presenter.loadCaptcha(phone);
    }

    @Override
    public void onSelect(List<Pair<Integer, Integer>> points) {
        layout.showRefreshing();
        presenter.verify(points);
    }

    @Override
    public void onRefresh(boolean userRefresh) {
        layout.showRefreshing();
        layout.resetCaptcha();
        presenter.loadCaptcha(phone);
        // Unlike the slide dialog, every call here arms the countdown, whether userRefresh is true
        // or not. The delayed reload after a wrong answer does not come through here, so it does
        // not arm it.
        needsReset = true;
    }

    @Override
    public void onVerified(RetValue result) {
        layout.hideRefreshing();
        AppUtils.showToast(ResUtil.string("m4399_ope_verify_success"));
        callback.onResult(new AlResult<>(AlResult.OK, result));
        dismiss();
    }

    @Override
    public void onCaptchaLoaded(Bitmap image, String contents) {
        layout.hideRefreshing();
        layout.showCaptcha(image, contents);
        if (needsReset) {
            needsReset = false;
            layout.startCountdown();
        }
    }

    @Override
    public void onLoadFailed(String message) {
        layout.hideRefreshing();
        layout.stopCountdown();
        AppUtils.showToast(message);
    }

    @Override
    public void onVerifyFailed(String message) {
        final String networkError = ResUtil.getString(ResUtil.string("m4399_ope_verify_network_err_text"));
        // An empty message is treated like the network error: toast, stop the spinner and keep the
        // current captcha. Any other message marks the answer wrong and schedules a single reload
        // 800 ms later.
        if (TextUtils.isEmpty(message) || message.equals(networkError)) {
            AppUtils.showToast(message); // Network error.
            layout.hideRefreshing();
        } else {
            layout.showFailed();
            handler.removeCallbacks(loadCaptchaTask);
            handler.postDelayed(loadCaptchaTask, 800);
        }
    }
}
