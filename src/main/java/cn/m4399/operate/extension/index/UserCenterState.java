package cn.m4399.operate.extension.index;

import android.app.Activity;

import cn.m4399.operate.FabController;
import cn.m4399.operate.provider.AccountProvider;

/**
 * Where the user center the player opened stands: a touch outside its panel closes its windows,
 * and once it is closed the floating ball comes back.
 */
public class UserCenterState {
    private final FabController fabController;
    /**
     * False until onDismiss or setClosed(true).
     */
    private boolean closed;

    public UserCenterState(FabController fabController) {
        this.fabController = fabController;
    }

    /** The player touched the page outside the user center's panel. */
    public void handleTouch() {
        // With no activity there is nothing to hide and the touch is ignored.
        Activity activity = AccountProvider.getInstance().getActivity();
        if (activity != null) {
            WindowParamsFactory.hide(activity);
        }
    }

    public void onDismiss() {
        // Set first, so isClosed is already true for anything showPopWindow sets off.
        setClosed(true);
        fabController.showPopWindow();
    }

    public void setClosed(boolean closed) {
        this.closed = closed;
    }

    public boolean isClosed() {
        return closed;
    }
}
