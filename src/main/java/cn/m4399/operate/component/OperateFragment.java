package cn.m4399.operate.component;

import cn.m4399.operate.support.AppContext;
import cn.m4399.operate.support.app.AbsFragment;

/**
 * A fragment of the SDK's host activity whose view comes from {@link #contentLayout()}; it can
 * tell whether the SDK's environment is still set up ({@link #sdkState()}), which it is not when
 * the system has recreated the page in a new process.
 */
public abstract class OperateFragment extends AbsFragment {

    protected abstract int contentLayout();

    @Override
    protected int getLayoutId() {
        return contentLayout();
    }

    protected SdkState sdkState() {
        // The state holds nothing, so each reading is live.
        return new SdkState();
    }

    /** The state of the SDK as a page sees it. */
    public static class SdkState {
        /** Whether the SDK's environment (AppContext) has been set up in this process. */
        public boolean isReady() {
            // Null in a process the system started anew, where the SDK was never set up.
            return AppContext.getInstance() != null;
        }
    }
}
