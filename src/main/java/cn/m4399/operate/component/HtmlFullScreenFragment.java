package cn.m4399.operate.component;

import android.view.WindowManager;

import cn.m4399.operate.support.app.HtmlFragment;

/**
 * An {@link cn.m4399.operate.support.app.HtmlFragment} whose host window hides the status bar.
 * A page that is not cancelable keeps the back key to itself.
 */
public class HtmlFullScreenFragment extends HtmlFragment {
    private boolean cancelable = true;

    @Override
    protected void initView() {
        super.initView();
        // The flag is set on the host activity's window, so it stays for anything else that
        // activity shows.
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /** Whether the back key may leave the page. */
    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    @Override
    public boolean onBackPressed() {
        // True marks the key handled; a page that is not cancelable takes it without calling
        // super.
        return !cancelable || super.onBackPressed();
    }
}
