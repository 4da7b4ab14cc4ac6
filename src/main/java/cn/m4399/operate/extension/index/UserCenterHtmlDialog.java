/*
 * Shows a user-center web page in a closable HTML dialog with a navigation bar. The bar's back
 * button calls onBackPressed and its single text tool calls onCloseClick. The title selects two
 * behaviours. The information-center page gets a software layer. Any other page, when the game box
 * router action is available, gets an interceptor that opens numbered game pages in the game box.
 * On dismiss, the embedded native web view is destroyed after the base dismissal has run.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import cn.m4399.operate.GameBoxLauncher;
import cn.m4399.operate.support.ActivityChecker;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.app.NavBarBuilder;
import cn.m4399.operate.support.component.webview.UrlInterceptor;

/**
 * 个人中心的 HTML 弹窗，使用 {@link NavBarBuilder} 设置标题。
 */
public class UserCenterHtmlDialog extends BaseHtmlCloseDialog {

    /**
     * Compared with the localized information-center string in both initViews and interceptors. It
     * must be non-null, since equals is called on it.
     */
    private final String title;

    public UserCenterHtmlDialog(Activity activity, String title, String url) {
        super(activity, false, url, 0);
        this.title = title;
    }

    @Override
    protected void initViews() {
        super.initViews();

        // This one container receives the layer type and also hosts the navigation bar.
        View root = findViewById(ResUtil.id("m4399_ope_id_ll_container"));
        // The information center page is rendered in software
        if (title.equals(ResUtil.getString(ResUtil.string("m4399_ope_uc_information_center")))) {
            root.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // Navigation bar with back and close actions
        new NavBarBuilder(root).setTitle(title)
                .setOnBackClick(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                })
                .addTool(ResUtil.layout("m4399_ope_extension_nav_tools_single_text"),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                onCloseClick();
                            }
                        });
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Looked up after super.dismiss, so the base class closes the dialog first. After destroy
        // the web view can no longer be used.
        WebView nativeWeb = contentView.findViewById(ResUtil.id("m4399_native_webview"));
        if (nativeWeb != null) {
            nativeWeb.destroy();
        }
    }

    @Override
    protected UrlInterceptor[] interceptors() {
        if (!title.equals(ResUtil.getString(ResUtil.string("m4399_ope_uc_information_center")))) {
            if (GameBoxLauncher.isGameBoxInstalled("com.m4399.gamecenter.action.ROUTER")) {
                return new UrlInterceptor[] { new UrlInterceptor() {
                    // Game detail pages are opened in the game box when it is installed
                    @Override
                    public boolean matches(String url) {
                        // Requires the game box to be installed and the URL to contain the mobile
                        // game-page prefix. The last path segment, minus .html, must be all digits
                        // and above zero. For example, a path ending in /mobile/12345.html yields
                        // 12345.
                        if (!ActivityChecker.isGameBoxInstalled() || TextUtils.indexOf(url, "http://a.4399.cn/mobile") == -1)
                            return false;

                        String idGame = Uri.parse(url).getLastPathSegment().replace(".html", "");
                        return TextUtils.isDigitsOnly(idGame) && Integer.parseInt(idGame) > 0;
                    }

                    @Override
                    public boolean intercept(WebView view, String url) {
                        // Derives the game id the same way matches did and hands it to a new
                        // launcher together with the owner activity.
                        String idGame = Uri.parse(url).getLastPathSegment().replace(".html", "");
                        new GameBoxLauncher().gameId(Integer.parseInt(idGame)).launchGameBox(getOwnerActivity());
                        return false;
                    }
                } };
            }
        }

        // Returned for the information-center page, or when the router action is not available.
        return null;
    }
}
