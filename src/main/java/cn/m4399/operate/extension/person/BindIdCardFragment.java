package cn.m4399.operate.extension.person;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.component.HtmlFullScreenFragment;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.HtmlFragment;

/**
 * The real-name (ID card) page over the whole screen. The page reports the account's new
 * validate state through "bindIdCardCallback"; the state is stored on the current user and the
 * page closes. The callback gets OK when the page reported, or a failure when it was left without
 * a report. One page at a time: the request waits in static fields until the fragment starts.
 */
public class BindIdCardFragment extends HtmlFullScreenFragment {
    /**
     * openFull sets these just before the start, and initView reads them. A second openFull before
     * the first page starts overwrites them.
     */
    private static boolean navBar;
    private static int orientation;
    private static boolean cancelable;
    private static ResultCallback<Void> pendingCallback;

    /**
     * Set from the page's script. Decides whether the callback hears OK or BAD when the page goes.
     */
    private boolean reported;

    /**
     * @param navBar      whether the navigation bar with the title shows
     * @param orientation the page's ActivityInfo.SCREEN_ORIENTATION_* value
     * @param cancelable  whether the back key may leave the page
     */
    public static void openFull(Activity activity, boolean navBar, int orientation, String title,
                                String url, boolean cancelable, ResultCallback<Void> callback) {
        BindIdCardFragment.navBar = navBar;
        BindIdCardFragment.orientation = orientation;
        BindIdCardFragment.cancelable = cancelable;
        pendingCallback = callback;
        HtmlFragment.builder().fragment(BindIdCardFragment.class).url(url).title(title)
                .start(activity, OperateActivity.class);
    }

    @Override
    protected void initView() {
        super.initView();
        // The values come from the static fields, so a recreated page gets the same ones again.
        setOrientation(orientation);
        setCancelable(cancelable);
        setVisible(ResUtil.id("m4399_navigation_bar"), navBar);
        webView.addJsInterface(new JsInterface(), "bindIdCardCallback");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A recreated host (a configuration change) shows the page again; only leaving it reports.
        if (getActivity() != null && getActivity().isChangingConfigurations()) {
            return;
        }
        if (pendingCallback != null) {
            // Cleared before the call, so it answers only once. An openFull made from inside the
            // callback keeps its own new callback.
            ResultCallback<Void> callback = pendingCallback;
            pendingCallback = null;
            callback.onResult(reported ? AlResult.OK : new AlResult<Void>(AlResult.BAD));
        }
    }

    private class JsInterface {
        @JavascriptInterface
        public void onResult(int validateState) {
            // JavaScript interface methods run off the UI thread. That is why closing the page is
            // posted to the UI thread.
            AccountProvider.getInstance().getAuthInfo().validateState = validateState;
            reported = true;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    close();
                }
            });
        }
    }
}
