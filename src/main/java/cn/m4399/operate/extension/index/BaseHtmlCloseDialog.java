/*
 * Base for full-width HTML dialogs that close themselves when a broadcast matching
 * WindowParamsFactory.closeFilter() reaches the owner activity, and that keep their window placed
 * through rotations. The constructor registers the close receiver. initView wires the page's
 * account bridge and makes a tap on the root layout request a close. show applies the window
 * layout and, from API 17, listens for display changes. dismiss undoes both registrations through
 * the owner activity.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.HtmlDialog;

public abstract class BaseHtmlCloseDialog extends HtmlDialog {
    private BroadcastReceiver closeReceiver;
    private final boolean showCloseIcon;

    private WindowHelper.DisplayListener displayListener;

    public BaseHtmlCloseDialog(
            Activity activity, boolean showCloseIcon, String url, int scheme) {
        super(activity, url, scheme,
                new AbsDialog.Builder()
                        .layout(ResUtil.layout("m4399_ope_uc_general_html"))
                        .cancelable(true)
                        .animation(ResUtil.style("m4399.Operate.Anim.New.UserCenterDialog"))
                        .width(-1)
                        .theme(ResUtil.style("m4399.Operate.UserCenterDialog.Theme")));
        // The owner activity must be set here because dismiss and the display listener reach the
        // activity only through getOwnerActivity.
        setOwnerActivity(activity);
        registerCloseReceiver(activity);
        this.showCloseIcon = showCloseIcon;
    }

    private void registerCloseReceiver(Activity activity) {
        closeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Errors from dismiss are caught, so a failure inside the broadcast callback is
                // only printed.
                try {
                    dismiss();
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
        };
        activity.registerReceiver(closeReceiver, WindowParamsFactory.closeFilter());
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Nulling the field after unregistering makes a second dismiss skip unregisterReceiver,
        // which throws for a receiver that is no longer registered.
        if (null != closeReceiver) {
            getOwnerActivity().unregisterReceiver(closeReceiver);
            closeReceiver = null;
        }

        WindowHelper.removeDisplayListener(getOwnerActivity(), displayListener);
    }

    @Override
    protected void initView() {
        super.initView();
        webView.addJavascriptInterface(new BaseCornerFragment.AccountActionJsInterface(), "accountAction");

        RelativeLayout parent = findViewById(ResUtil.id("m4399_ope_id_rl_parent"));
        parent.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onCloseClick();
                    }
                });
        WindowParamsFactory.setupParent(getOwnerActivity(), parent, showCloseIcon);
    }

    /**
     * Subclasses may override this; the default hands the close request to WindowParamsFactory for
     * the owner activity instead of calling dismiss itself.
     */
    protected void onCloseClick() {
        WindowParamsFactory.close(getOwnerActivity());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WindowHelper.initWindow(getWindow());
    }

    @Override
    public void show() {
        super.show();

        WindowHelper.updateWindow(getWindow());
        // Display listeners need API 17, so below that the window is placed once and not placed
        // again on rotation.
        if (Build.VERSION.SDK_INT >= 17) {
            displayListener = new WindowHelper.DisplayListener() {
                @Override
                public void onDisplayChanged(int displayId) {
                    super.onDisplayChanged(displayId);
                    // Window 旋转时，需要再次设置窗口位置
                    WindowHelper.updateWindow(getWindow());
                }
            };
            WindowHelper.addDisplayListener(getOwnerActivity(), displayListener);
        }
    }
}
