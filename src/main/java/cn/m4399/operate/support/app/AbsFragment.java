package cn.m4399.operate.support.app;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.m4399.operate.support.ClassFactory;

/**
 * The base of the SDK's fragments, each shown alone in its host activity: the view comes from
 * {@link #getLayoutId()} and {@link #initView()} binds it. The host asks
 * {@link #onBackPressed()} first when the back key is pressed.
 */
public abstract class AbsFragment extends Fragment {
    protected View rootView;

    /** A new fragment of the class with the arguments, or null when it can't be made. */
    public static AbsFragment newInstance(Class<? extends AbsFragment> type, Bundle args) {
        AbsFragment fragment = ClassFactory.newInstance(type);
        if (fragment != null) {
            // Must be set before the fragment is attached; Fragment.setArguments throws once its
            // state is saved.
            fragment.setArguments(args);
        }
        return fragment;
    }

    protected int getLayoutId() {
        return layoutId();
    }

    /**
     * 0 by default; a subclass overrides this or getLayoutId, or else inflating fails.
     */
    protected int layoutId() {
        return 0;
    }

    /** Binds the views; {@link #findView(int)} works from here on. */
    protected abstract void initView();

    /** Reads the arguments before the view is made; false closes the page. */
    protected boolean initData() {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returning null leaves the fragment without a view, so rootView stays null and findView
        // must not be used.
        if (!initData()) {
            close();
            return null;
        }
        // attachToRoot is false because the fragment manager adds the view to the container
        // itself.
        rootView = inflater.inflate(getLayoutId(), container, false);
        initView();
        return rootView;
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T findView(int id) {
        // The cast is unchecked; a wrong T fails with ClassCastException at the caller.
        return (T) rootView.findViewById(id);
    }

    /** Sets the host activity's orientation, an ActivityInfo.SCREEN_ORIENTATION_* value. */
    public void setOrientation(int orientation) {
        // Needs an attached fragment; getActivity() is null before attach and after detach.
        getActivity().setRequestedOrientation(orientation);
    }

    public void setVisible(int id, boolean visible) {
        findView(id).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** Closes the page: finishes the host activity, if the fragment still has one. */
    public void close() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    public void dismiss() {
        close();
    }

    public void finish() {
        close();
    }

    public Activity getHostActivity() {
        return getActivity();
    }

    /** The host activity is finishing. */
    public void onFinish() {
    }

    /**
     * @return true when the fragment handled the back key; false lets the host close
     */
    public boolean onBackPressed() {
        return false;
    }
}
