/*
 * Shows an HTML maintenance dialog with a fixed theme, layout and medium width, optionally
 * closable. initViews exposes a JavaScript bridge named opeNativeApi. Its performAction clears the
 * dim-behind flag on the UI thread, runs the base action, and restores the dim a second later on
 * the main thread. When closable, a close icon is shown that dismisses the dialog.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.extension.index.UserCenterJsInterface;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.HtmlDialog;

import org.json.JSONException;

class MaintainDialog extends HtmlDialog {
    private final boolean closable;

    MaintainDialog(final Activity activity, String jumpUrl, String content, boolean closable) {
        super(activity, jumpUrl, 2,
                new AbsDialog.Builder()
                        .theme(ResUtil.style("m4399.Theme.Dialog.Base"))
                        .layout(ResUtil.layout("m4399_ope_maintain_dialog"))
                        .width(ResUtil.dimen("m4399_dialog_width_medium"))
                        .content(content)
                        .closable(closable));
        // Kept so initViews can decide on the close icon; the builder receives the same value.
        this.closable = closable;
        this.setOwnerActivity(activity);
    }

    @Override
    protected void initViews() {
        super.initViews();

        webView.addJavascriptInterface(
                new UserCenterJsInterface(getOwnerActivity(), webView,
                        this, "", new ResultCallback<Void>() {
                    @Override
                    public void onResult(AlResult<Void> result) {
                        // ignore
                    }
                }) {
                    @JavascriptInterface
                    @Override
                    public void performAction(String params) throws JSONException {
                        // Clear the dim flag while the action runs and restore it a second later.
                        MaintainDialog.this.getOwnerActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MaintainDialog.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                            }
                        });

                        // Sits between the two posts: the clear is queued before the action runs,
                        // and the restore is scheduled only after it returns.
                        super.performAction(params);

                        // Posted through the main looper, so the flag is restored on the UI thread
                        // one second later.
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                MaintainDialog.this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                            }
                        }, 1000);
                    }
                },
                "opeNativeApi");

        // When not closable, the close icon keeps the layout's default visibility and gets no
        // listener.
        if (closable) {
            setViewVisible(ResUtil.id("m4399_ope_id_iv_close"), true);

            bindClick(ResUtil.id("m4399_ope_id_iv_close"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
    }
}
