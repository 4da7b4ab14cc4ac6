package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.graphics.Outline;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.account.AccountActions;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.AbsFragment;
import cn.m4399.operate.support.component.webview.AlWebView;

/**
 * The base of the user center pages shown in the SDK's activity: a web page (the config's user
 * center page unless one is given), with rounded corners while {@link #cornerEnabled}.
 */
public abstract class BaseCornerFragment extends AbsFragment {
    private static final String KEY_URL = "BaseCornerFragment.KEY_URL";
    private static final String KEY_ENTRY = "BaseCornerFragment.KEY_ENTRY";

    /**
     * Static and read in initView, so a change affects every page created afterwards, and only
     * those.
     */
    public static boolean cornerEnabled = true;

    protected AlWebView webView;

    /**
     * Opens the page in the SDK's activity in the theme; a null url is the config's user center
     * page, the entry goes to it as its "entry" query. The display scheme (mode) changes nothing.
     */
    public static void open(Activity owner, Class<? extends BaseCornerFragment> page, int mode, int theme,
                            String url, String entry) {
        // Url and entry go as intent extras, which OperateActivity passes on as the fragment's
        // arguments.
        AbsActivity.with(owner, OperateActivity.class).fragment(page).theme(theme)
                .extra(KEY_URL, url).extra(KEY_ENTRY, entry).start();
    }

    @Override
    protected int getLayoutId() {
        return ResUtil.layout("m4399_ope_uc_corner_fragment");
    }

    @Override
    protected void initView() {
        webView = findView(ResUtil.id("m4399_native_webview"));
        webView.addJsInterface(new AccountActionJsInterface(), "accountAction");
        // Outline clipping exists from API 21; older systems show square corners.
        if (cornerEnabled && Build.VERSION.SDK_INT >= 21) {
            final float radius = ResUtil.dpToPx(8);
            webView.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    // The outline takes the view's current size each time it is asked for, so it
                    // fits after a resize.
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
                }
            });
            // Without this the outline shapes only the shadow, not the drawn web page.
            webView.setClipToOutline(true);
        }
    }

    /** The page loads once the subclass has added its JavaScript objects. */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Posting lets the subclasses' onViewCreated return first, so their JavaScript objects
        // exist before the page loads.
        view.post(new Runnable() {
            @Override
            public void run() {
                Bundle args = getArguments();
                String url = args == null ? null : args.getString(KEY_URL);
                String entry = args == null ? null : args.getString(KEY_ENTRY);
                // An empty url falls back like a missing one.
                if (TextUtils.isEmpty(url)) {
                    url = AccountProvider.getInstance().getSettings().userCenter.url;
                }
                // E.g. url a?x=1 with entry b loads a?x=1&entry=b.
                webView.loadUrl(TextUtils.isEmpty(entry) ? url : UrlHelper.appendQuery(url, "entry=" + entry));
            }
        });
    }

    @Override
    public boolean onBackPressed() {
        return onBack();
    }

    /** The back key: the page closes. */
    public boolean onBack() {
        close();
        // The base page always takes the back key, so the activity never handles it.
        return true;
    }

    public Activity hostActivity() {
        return getActivity();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The view may never have been made; destroy frees the web view along with the page.
        if (webView != null) {
            webView.destroy();
        }
    }

    /** The JavaScript object "accountAction": account actions a user center page asks for. */
    public static class AccountActionJsInterface {
        /** Logs the player out, as the user center's logout does. */
        @JavascriptInterface
        public void logout() {
            // JavaScript interface methods run on a web view thread, not the main thread.
            AccountActions.setVerifyEnabled(true);
        }
    }
}
