/*
 * Opens a web page in the orientation it asks for. When that matches the game's configured
 * orientation, the page opens as an HtmlFullScreenDialog over the current activity. Otherwise it
 * opens as this fragment in OperateActivity, which switches to the requested orientation and
 * restores the configured one on destroy. The static landscape flag carries the choice from the
 * open methods to initView, so it must be set before the fragment starts.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.webkit.WebView;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.component.HtmlFullScreenDialog;
import cn.m4399.operate.component.HtmlFullScreenFragment;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.HtmlFragment;
import cn.m4399.operate.support.component.webview.UrlInterceptor;

public class HtmlOrientation extends HtmlFullScreenFragment {
    private static boolean landscape;

    public static void openWithLandscapeParam(
            Activity activity, CharSequence navTitle, String url, String orientationParamName) {
        // Example with parameter name o: '...?a=1&o=landscape' sets landscape and loads '...?a=1';
        // the marker is matched only when it is preceded by '&'.
        landscape = url.contains(landscapeParam(orientationParamName));
        url = url.replace(landscapeParam(orientationParamName), "");
        showWithOrientation(activity, (String) navTitle, url);
    }

    private static String landscapeParam(String orientationParamName) {
        return "&" + orientationParamName + "=landscape";
    }

    @Override
    protected void initView() {
        super.initView();
        if (landscape) {
            setOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    protected UrlInterceptor[] urlInterceptors() {
        return new UrlInterceptor[]{new UrlInterceptor() {
            @Override
            public boolean matches(String url) {
                return url.startsWith("m4399://");
            }

            @Override
            public boolean intercept(WebView view, String url) {
                return false;
            }
        }};
    }

    @Override
    public void onDestroy() {
        setOrientation(OperateCenter.getInstance().getConfig().getOrientation());
        super.onDestroy();
    }

    public static void openWithOrientationMode(
            Activity activity, String title, String url, String orientationMode) {
        // Following the game makes landscape the opposite of isPortrait, so showWithOrientation
        // always takes the dialog path; any mode other than 'horizontal', including null, means
        // portrait.
        if ("follow_game".equals(orientationMode)) {
            landscape = !OperateCenter.getInstance().getConfig().isPortrait();
        } else {
            landscape = "horizontal".equals(orientationMode);
        }
        showWithOrientation(activity, title, url);
    }

    private static void showWithOrientation(Activity activity, String title, String url) {
        boolean gamePortrait = OperateCenter.getInstance().getConfig().isPortrait();
        // True when the requested orientation equals the game's; e.g. a portrait game asking for
        // landscape goes to the fragment branch.
        if (gamePortrait && !landscape || !gamePortrait && landscape) {
            new HtmlFullScreenDialog(activity, url, new AbsDialog.Builder().title(title)).show();
        } else {
            HtmlFragment.builder().fragment(HtmlOrientation.class).url(url).title(title).start(activity, OperateActivity.class);
        }
    }
}
