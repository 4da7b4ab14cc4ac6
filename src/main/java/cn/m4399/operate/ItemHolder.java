package cn.m4399.operate;

import android.view.View;

import cn.m4399.operate.support.AppContext;

/**
 * The views of one row of a {@link CheckableListAdapter}: made with its no-argument constructor,
 * it inflates the row once ({@link #findViews(View)} keeps its views) and binds each item shown
 * in it.
 */
public abstract class ItemHolder<M> {

    /** Inflates the row and keeps this holder as its tag. */
    public View inflate(int layout) {
        View view = AppContext.inflate(layout);
        // The tag lets a reused row give back its holder. The views are then found once, here.
        view.setTag(this);
        findViews(view);
        return view;
    }

    protected abstract void findViews(View view);

    /**
     * Called for every item the row shows.
     */
    protected abstract void bind(int position, M item);
}
