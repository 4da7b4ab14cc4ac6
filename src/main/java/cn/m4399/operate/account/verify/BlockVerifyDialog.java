/*
 * Runs a slide-puzzle check inside a dialog by joining a BlockVerifyLayout, which reports slides
 * and refresh clicks, to a BlockVerifyPresenter, which reports loaded puzzles and verify outcomes
 * back through the Callback methods here. A puzzle for the phone is requested as soon as the view
 * is built. A wrong answer goes through the layout's reset, which ends by asking for a fresh
 * puzzle. Success toasts, hands the RetValue to the caller's callback with AlResult.OK and closes
 * the dialog.
 */
package cn.m4399.operate.account.verify;

import android.app.Activity;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsDialog;

class BlockVerifyDialog extends AbsVerifyDialog implements BlockVerifyLayout.BlockVerifyListener, BlockVerifyPresenter.Callback {
    private BlockVerifyPresenter presenter;
    private BlockVerifyLayout layout;

    /**
     * Set only by a user-requested refresh; the next loaded puzzle clears it and starts the
     * layout's countdown, so reloads that follow a failed attempt arrive without one.
     */
    private boolean needsReset = false;
    private final String phone;

    public BlockVerifyDialog(Activity activity, String phone, ResultCallback<RetValue> callback) {
        super(activity, new AbsDialog.Builder().layout(ResUtil.layout("m4399_ope_verify_block_fragment")), callback);
        this.phone = phone;
    }

    @Override
    protected void initView() {
        super.initView();
        layout = findViewById(ResUtil.id("m4399_block_captcha_layout"));
        layout.setListener(this);
        presenter = new BlockVerifyPresenter(this);
        layout.showRefreshing();
        layout.startLoading();
        presenter.loadPuzzle(phone);
    }

    @Override
    public void onRefresh(boolean userRefresh) {
        layout.showRefreshing();
        layout.startLoading();
        presenter.loadPuzzle(phone);
        if (userRefresh) {
            needsReset = true;
        }
    }

    @Override
    public void onProgress(int x) {
        layout.showRefreshing();
        // x is the block offset already scaled by the layout to a 544-wide range; the spinner
        // keeps running until the presenter answers.
        presenter.verify(x);
    }

    @Override
    public void onVerified(RetValue result) {
        layout.hideRefreshing();
        AppUtils.showToast(ResUtil.string("m4399_ope_verify_success"));
        callback.onResult(new AlResult<>(AlResult.OK, result));
        dismiss();
    }

    @Override
    public void onPuzzleLoaded(BlockImages data) {
        layout.hideRefreshing();
        layout.showPuzzle(data);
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
        // Any message other than the network-error text is a wrong answer, and reset(true)
        // animates the slider back. Both branches call reset, so the container's reset listener
        // then calls onRefresh(false) and a new puzzle is loaded; the network branch only adds the
        // toast, stops the spinner and skips the animation.
        if (!message.equals(networkError)) {
            layout.reset(true);
        } else {
            AppUtils.showToast(message); // Network error.
            layout.hideRefreshing();
            layout.reset(false);
        }
    }
}
