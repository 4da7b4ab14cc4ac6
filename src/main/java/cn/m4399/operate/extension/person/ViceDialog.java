/*
 * Opens a web page in a dialog pinned to the right edge at full height, with its width taken from
 * WindowHelper. show records the dialog with WindowHelper and registers a receiver for the user
 * center close broadcast, so WindowParamsFactory.hide dismisses it; dismiss unregisters that
 * receiver. The back key and the return icon first let the web view go back through navigateBack,
 * and the dialog handles back itself only when that reports false.
 */
package cn.m4399.operate.extension.person;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import cn.m4399.operate.extension.index.WindowHelper;
import cn.m4399.operate.extension.index.WindowParamsFactory;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.HtmlDialog;

/**
 * The user center's vice window: a second page at the screen's right edge, as wide as
 * {@link WindowHelper#getSize} gives for "viceWidth", with a navigation bar when opened with a
 * Builder (its title) and a close icon when asked. Only one is open at a time, and it closes with
 * the other user center windows.
 */
public class ViceDialog extends HtmlDialog {
    private final boolean navBar;
    private final boolean showClose;
    private final BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            dismiss();
        }
    };

    public ViceDialog(Activity activity, String url, boolean showClose) {
        // Without a Builder the navigation bar stays hidden; with one (the next constructor) it
        // shows.
        this(activity, url, new AbsDialog.Builder(), false, showClose);
    }

    public ViceDialog(Activity activity, String url, AbsDialog.Builder builder, boolean showClose) {
        this(activity, url, builder, true, showClose);
    }

    private ViceDialog(Activity activity, String url, AbsDialog.Builder builder, boolean navBar, boolean showClose) {
        // Whatever layout the builder carried is replaced by the vice dialog layout.
        super(activity, url, 0, builder.layout(ResUtil.layout("m4399_ope_uc_vice_dialog")));
        this.navBar = navBar;
        this.showClose = showClose;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The width is measured against the owner activity's window, not the dialog's own.
        getWindow().setLayout(WindowHelper.getSize(getOwnerActivity().getWindow(), "viceWidth"),
                ViewGroup.LayoutParams.MATCH_PARENT);
        getWindow().setGravity(Gravity.RIGHT);
    }

    @Override
    protected void initViews() {
        super.initViews();
        setViewVisible(ResUtil.id("m4399_navigation_bar"), navBar);
        bindClick(ResUtil.id("m4399_nav_return"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The return icon behaves like the back key. The close icon below dismisses at
                // once, whatever the page history.
                onBackPressed();
            }
        });
        setViewVisible(ResUtil.id("m4399_ope_id_iv_close"), showClose);
        bindClick(ResUtil.id("m4399_ope_id_iv_close"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    @Override
    public void onBackPressed() {
        if (!webView.navigateBack(url)) {
            super.onBackPressed();
        }
    }

    @Override
    public void show() {
        super.show();
        WindowHelper.setViceWindow(this);
        WindowHelper.register(getOwnerActivity(), closeReceiver, WindowParamsFactory.createIntentFilter());
    }

    @Override
    public void dismiss() {
        // The receiver is registered only in show. The isShowing check keeps a second dismiss,
        // such as a close broadcast after the close icon, from unregistering it twice, which
        // Android rejects with IllegalArgumentException.
        if (isShowing()) {
            getOwnerActivity().unregisterReceiver(closeReceiver);
        }
        super.dismiss();
    }
}
