package cn.m4399.operate.component;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.HtmlDialog;

/**
 * An {@link HtmlDialog} covering the screen: the web page under a navigation bar with the
 * Builder's title (or the page's). Back, and the bar's return button, go back through the page
 * history and then close the dialog.
 */
public class HtmlFullScreenDialog extends HtmlDialog {

    public HtmlFullScreenDialog(Activity activity, String url, AbsDialog.Builder builder) {
        this(activity, url, 2, builder);
    }

    public HtmlFullScreenDialog(Activity activity, String url, int scheme, AbsDialog.Builder builder) {
        // The caller's builder is changed in place: this theme and layout replace any it already
        // set.
        super(activity, url, scheme, builder
                .theme(ResUtil.style("m4399.Operate.Theme.Dialog.Fullscreen"))
                .layout(ResUtil.layout("m4399_ope_support_fragment_html")));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stretches the window over the screen whatever size the dialog theme gives it.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    protected void initViews() {
        super.initViews();
        bindClick(ResUtil.id("m4399_nav_return"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The return button acts as the back key, going back through the page history
                // first.
                onBackPressed();
            }
        });
    }

    /** Exposes an object to the page's JavaScript under the given name. */
    public void addJsInterface(Object object, String name) {
        webView.addJsInterface(object, name);
    }

    @Override
    public void onBackPressed() {
        // The dialog closes only when navigateBack returns false.
        if (!webView.navigateBack(url)) {
            super.onBackPressed();
        }
    }
}
