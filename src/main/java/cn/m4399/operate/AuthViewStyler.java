/*
 * Attaches click listeners to views inside an activity's container. applyExtendViews finds the
 * container by resource name and hands it to bindViews, which looks up each id/listener pair.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import cn.m4399.operate.support.ResUtil;

@SuppressWarnings("unused")
public class AuthViewStyler {

    public static void applyExtendViews(Activity activity, AuthConfig.ClickBinding[] bindings) {
        bindViews((ViewGroup) activity.findViewById(
                ResUtil.id("ct_account_extend_view_container")), bindings);
    }

    /**
     * Returns false without binding when the root is null or the array is null or empty, and true
     * otherwise, even if no id matched. Pairs whose view is missing or whose listener is null are
     * skipped. Bound views are made focusable and clickable.
     */
    public static boolean bindViews(ViewGroup root, AuthConfig.ClickBinding[] bindings) {
        if (root == null || bindings == null || bindings.length <= 0) {
            return false;
        }

        for (AuthConfig.ClickBinding binding : bindings) {
            View view = root.findViewById(binding.id);
            if (view != null && binding.listener != null) {
                view.setFocusable(true);
                view.setClickable(true);
                view.setOnClickListener(binding.listener);
            }
        }

        return true;
    }
}
