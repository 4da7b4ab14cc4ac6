package cn.m4399.operate.support.app;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.m4399.operate.support.ResUtil;

/**
 * Sets up a page's navigation bar (the m4399_navigation_bar view of the page layout).
 */
public class NavBarBuilder {
    private final View navBar;

    public NavBarBuilder(View navBar) {
        this.navBar = navBar;
    }

    /** Shows the title in the bar (m4399_nav_title). */
    public NavBarBuilder setTitle(String title) {
        ((TextView) navBar.findViewById(ResUtil.id("m4399_nav_title"))).setText(title);
        return this;
    }

    /** A tap on the bar's back button (m4399_nav_return) goes to the listener. */
    public NavBarBuilder setOnBackClick(View.OnClickListener listener) {
        // The bar must hold m4399_nav_return, or this throws NullPointerException.
        navBar.findViewById(ResUtil.id("m4399_nav_return")).setOnClickListener(listener);
        return this;
    }

    /**
     * addTool, back, title and actions are aliases of the set* methods.
     */
    public NavBarBuilder addTool(int layoutId, View.OnClickListener listener) {
        return setTools(layoutId, listener);
    }

    public NavBarBuilder back(View.OnClickListener listener) {
        return setOnBackClick(listener);
    }

    public NavBarBuilder title(String title) {
        return setTitle(title);
    }

    public NavBarBuilder actions(int layoutId, NavAction... actions) {
        return setRightActions(layoutId, actions);
    }

    /**
     * Puts the tools layout at the bar's right end (m4399_nav_tools), in place of any earlier
     * tools; a tap on it goes to the listener.
     */
    public NavBarBuilder setTools(int layoutId, View.OnClickListener listener) {
        ViewGroup tools = navBar.findViewById(ResUtil.id("m4399_nav_tools"));
        // Cleared first, so each call keeps only the newest tools; setRightActions shares this
        // slot.
        tools.removeAllViews();
        // Inflated with tools as parent but not attached, so its layout params apply; it is added
        // once, below.
        View view = LayoutInflater.from(navBar.getContext()).inflate(layoutId, tools, false);
        view.setOnClickListener(listener);
        tools.addView(view);
        return this;
    }

    public NavBarBuilder setTitle(int titleId) {
        ((TextView) navBar.findViewById(ResUtil.id("m4399_nav_title"))).setText(titleId);
        return this;
    }

    /** Puts the actions layout at the bar's right end; each action's view gets its listener. */
    public NavBarBuilder setRightActions(int layoutId, NavAction... actions) {
        ViewGroup tools = navBar.findViewById(ResUtil.id("m4399_nav_tools"));
        tools.removeAllViews();
        View view = LayoutInflater.from(navBar.getContext()).inflate(layoutId, tools, false);
        // Each action's id must exist in the actions layout, or this throws NullPointerException;
        // with no actions the layout gets no listeners.
        for (NavAction action : actions) {
            view.findViewById(action.viewId).setOnClickListener(action.listener);
        }
        tools.addView(view);
        return this;
    }

    /** A view of the actions layout and what a tap on it does. */
    public static class NavAction {
        final int viewId;
        final View.OnClickListener listener;

        public NavAction(int viewId, View.OnClickListener listener) {
            this.viewId = viewId;
            this.listener = listener;
        }
    }
}
