/*
 * Shows a caller-supplied view full screen by launching OperateActivity with
 * FullscreenVideoFragment, handing the request over through static fields because the fragment is
 * created from its class. show stores the host, view and callback in pendingRequest only when no
 * fragment is live. The fragment's constructor records itself in currentFragment, onCreate
 * attaches the host, and initView puts the view in a FullscreenDialog. onDestroy detaches the host
 * and clears both fields so the next show can start again. Closing the dialog or pressing back
 * reports OK to the callback.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import cn.m4399.operate.component.FullscreenDialog;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.AbsFragment;

public class FullscreenVideo {
    private static VideoRequest pendingRequest;
    private static FullscreenVideoFragment currentFragment;

    /**
     * Finishes the live fragment, if any; finishing leads to its onDestroy, which then clears the
     * static state.
     */
    public static void dismissFragment() {
        if (currentFragment != null) {
            currentFragment.dismiss();
        }
    }

    public static void show(Activity activity, FullscreenHost owner, View view, ResultCallback<Void> callback) {
        // A call while a fragment is live is ignored, so only one full-screen view runs at a time.
        if (currentFragment == null) {
            pendingRequest = new VideoRequest(owner, view, callback);
            AbsActivity.with(activity, OperateActivity.class).fragment(FullscreenVideoFragment.class).start();
        }
    }

    public static class FullscreenVideoFragment extends AbsFragment {
        private FullscreenDialog dialog;

        public FullscreenVideoFragment() {
            currentFragment = this;
        }

        @Override
        public void dismiss() {
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
            super.finish();
        }

        @Override
        protected int getLayoutId() {
            return ResUtil.layout("m4399_ope_fullscreen_video_fragment");
        }

        @Override
        protected void initView() {
            showDialog();
        }

        @Override
        public boolean onBackPressed() {
            if (pendingRequest != null) {
                pendingRequest.callback.onResult(AlResult.OK);
            }
            // Returning true consumes the back press after reporting OK to the callback.
            return true;
        }

        public void showDialog() {
            dialog = new FullscreenDialog(getHostActivity()) {
                @Override
                protected void onClose() {
                    if (pendingRequest != null) {
                        pendingRequest.callback.onResult(AlResult.OK);
                    }
                }

                @Override
                protected void addContent(FrameLayout container) {
                    if (pendingRequest != null) {
                        container.addView(pendingRequest.view);
                    }
                }
            };
            dialog.show();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (pendingRequest != null) {
                pendingRequest.owner.attach(getHostActivity());
            }
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            if (pendingRequest != null) {
                pendingRequest.owner.detach(getHostActivity());
            }
            // Cleared even when pendingRequest is already null, so currentFragment does not
            // outlive the fragment.
            pendingRequest = null;
            currentFragment = null;
        }
    }

    private static class VideoRequest {
        final FullscreenHost owner;
        final View view;
        final ResultCallback<Void> callback;

        public VideoRequest(FullscreenHost owner, View view, ResultCallback<Void> callback) {
            this.owner = owner;
            this.view = view;
            this.callback = callback;
        }
    }
}
