package cn.m4399.operate.component;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.AbsFragment;

/**
 * A full-screen page of OperateActivity: {@link #initUI()} (by default {@link #initViews()}) binds
 * the page's layout, unless the page overrides initView itself; a page may
 * open the next one over it ({@link #showFragment}) and go back to it ({@link #navigateBack()}).
 */
public abstract class AbsFullScreenFragment extends AbsFragment {

    protected void initUI() {
        initViews();
    }

    protected void initViews() {
    }

    @Override
    protected void initView() {
        // A page that overrides initView skips initUI and initViews.
        initUI();
    }

    /** @return true when the page handled the back key */
    public boolean handleBackPressed() {
        // false by default, so back leaves the page unless consumesBack keeps it.
        return consumesBack();
    }

    /** Whether the page keeps the back key from leaving it. */
    public boolean consumesBack() {
        return false;
    }

    @Override
    public boolean onBackPressed() {
        return handleBackPressed();
    }

    /**
     * The view with this id must be a TextView.
     */
    public void setText(int id, CharSequence text) {
        ((TextView) findView(id)).setText(text);
    }

    public void setOnClick(int id, View.OnClickListener listener) {
        findView(id).setOnClickListener(listener);
    }

    protected void bindClick(int id, View.OnClickListener listener) {
        setOnClick(id, listener);
    }

    /** Puts the fragment in this page's place; with addToBackStack, back returns to this page. */
    public void showFragment(Fragment fragment, boolean addToBackStack) {
        ((AbsActivity) getActivity()).replaceFragment(fragment, addToBackStack);
    }

    /**
     * Only a second name for showFragment, which casts the host to AbsActivity. Another host fails
     * on that cast.
     */
    protected void replaceFragment(Fragment fragment, boolean addToBackStack) {
        showFragment(fragment, addToBackStack);
    }

    /** Back to the page this one was opened over, or closes the host when there is none. */
    public void navigateBack() {
        // With no fragment manager (a detached page) or an empty back stack, the host is closed.
        if (getFragmentManager() != null && getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
        } else {
            close();
        }
    }
}
