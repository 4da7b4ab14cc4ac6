/*
 * Opens the user center in two ways and drives its web page through the JavaScript objects
 * registered on its WebView. From the floating ball it opens as a UserCenterDialog; from
 * UserCenterFragment it opens inside OperateActivity. loggedIn must run first. openFromBall sets
 * center and page; tests that open the activity page set page themselves. bridge() and assertHeard
 * read page. Dialog pages are driven through bridge() on opeNativeApi. Activity pages are driven
 * through call on personalCenter, which runs each method on its own thread. What the SDK tells the
 * page is read back as the WebView's last loaded javascript: URL, which assertHeard waits for.
 */
package cn.m4399.operate;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.extension.index.CouponVerifyDialog;
import cn.m4399.operate.extension.index.FullscreenVideo;
import cn.m4399.operate.extension.index.ReportViolationDialog;
import cn.m4399.operate.extension.index.UserCenterFragment;
import cn.m4399.operate.extension.index.UserCenterHtmlDialog;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.extension.index.UserCenterDialog;
import cn.m4399.operate.extension.index.UserCenterJsInterface;
import cn.m4399.operate.support.ResUtil;
import stubs.server.UserCenterEndpoints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The user center the floating ball opens: its page from the config, the page's bridge
 * "opeNativeApi" and what the SDK tells the page back.
 */
@RunWith(RobolectricTestRunner.class)
public class UserCenterTest extends SdkTestSupport {
    /**
     * Used both to sign in and to address server-side messages, so both refer to the same player.
     */
    private static final String UID = "1001";
    /**
     * The dialog from the latest openFromBall; replaced on each open.
     */
    private UserCenterDialog center;
    /**
     * The web view the helpers read and call into; set by openFromBall or by a test that opens the
     * activity page.
     */
    private WebView page;

    @Test
    public void ballOpensTheUserCenterWhoseLoadedPageIsKeptForTheNextOpen() throws Exception {
        loggedIn();
        FloatBallView ball = openFromBall();
        // The ball opens the index page from the config and hides itself while the center shows.
        assertEquals(server.userCenter.pageUrl("index"), shadowOf(page).getLastLoadedUrl());
        assertEquals(View.GONE, ball.getVisibility());

        bridge().hidePlaceholder();
        assertEquals(View.GONE, center.findViewById(ResUtil.id("m4399_ope_id_placeholder")).getVisibility());
        // The back key is passed to the page as a script instead of closing the dialog.
        center.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertHeard("javascript:opeApi.onBackPressed()");

        // Hiding the window closes the dialog and brings the ball back.
        bridge().hideWindow();
        idleUntil(() -> !center.isShowing());
        assertEquals(View.VISIBLE, ball.getVisibility());
        // Reopening after a hide reuses the same dialog and tells the page it was opened again.
        UserCenterDialog first = center;
        openFromBall();
        assertSame(first, center);
        assertHeard("javascript:opeApi.onFirstOpenWindow()");
    }

    @Test
    public void pageReadsThePlayerAndHearsOfItsUnreadMessage() throws Exception {
        // The message is queued before login so the page has an unread one to report.
        server.userCenter.sendMessage(UID, "m7");
        loggedIn();
        openFromBall();

        assertEquals(UID, new JSONObject(bridge().user()).getString("uid"));
        // Load progress reaching 100 is what triggers the red-dot script.
        shadowOf(page).getWebChromeClient().onProgressChanged(page, 100);
        assertHeard("javascript:opeApi.onMSGRedDotVisible()");
    }

    @Test
    public void switchFromThePageRefreshesItAndTheNextOpenBuildsItAnew() throws Exception {
        // A second account to switch to from the page.
        server.addAccount("1002", "Bob");
        loggedIn();
        openFromBall();
        bridge().hidePlaceholder();
        UserCenterDialog first = center;

        bridge().switchAccount();
        // The switch opens the SDK's login page; signing in as 1002 gives the second heard entry,
        // and the page is told to refresh.
        signIn(startedPage(), "1002");
        waitHeard(2);
        assertEquals("switch true 1002", heard.get(1));
        assertHeard("javascript:opeApi.onUserRefresh()");
        // After a switch the dialog is not reused: the next open builds a new instance.
        closed(pageController.get());
        bridge().hideWindow();
        idleUntil(() -> !first.isShowing());
        openFromBall();
        assertFalse(first == center);
    }

    @Test
    public void pageVideoGoesFullScreenInTheSdkActivityUntilBack() throws Exception {
        loggedIn();
        openFromBall();
        boolean[] hidden = {false};

        // The page asks for a full-screen custom view; the callback flags that the SDK asked the
        // page to leave full screen.
        shadowOf(page).getWebChromeClient().onShowCustomView(new View(activity), () -> hidden[0] = true);
        OperateActivity video = startedPage();
        assertTrue(fragmentOf(video) instanceof FullscreenVideo.FullscreenVideoFragment);
        // Back in the video activity must run the page's hide callback.
        video.onBackPressed();
        assertTrue(hidden[0]);
    }

    @Test
    public void pageHearsOfNetworkChanges() throws Exception {
        loggedIn();
        openFromBall();

        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the connectivity broadcast is passed to the page as "none".
        shadowOf(connectivity).setActiveNetworkInfo(null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertHeard("javascript:opeApi.networkChange(\"none\")");
    }

    @Test
    public void failedLoadShowsTheErrorPageWhoseTapLoadsAgain() throws Exception {
        loggedIn();
        openFromBall();
        // The URL before the gifts load; the error view's retry is expected to reload this one,
        // not the failed gifts URL.
        String url = shadowOf(page).getLastLoadedUrl();
        page.loadUrl(server.userCenter.pageUrl("gifts"));

        // Code -2 with the gifts URL reports a failed load; the web view is hidden and the error
        // container shown.
        shadowOf(page).getWebViewClient().onReceivedError(page, -2, "unreachable", server.userCenter.pageUrl("gifts"));
        assertEquals(View.GONE, page.getVisibility());
        View error = center.findViewById(ResUtil.id("m4399_ope_id_container"));
        assertEquals(View.VISIBLE, error.getVisibility());
        center.findViewById(ResUtil.id("m4399_webview_error_view_container")).performClick();
        assertEquals(View.VISIBLE, page.getVisibility());
        assertEquals(View.GONE, error.getVisibility());
        assertEquals(url, shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void logoutFromThePageSignsThePlayerOutAndTakesTheBallAway() throws Exception {
        loggedIn();
        openFromBall();

        bridge().logoutClick();
        // The logout confirmation's button text comes from the SDK's string resource.
        tap(ResUtil.getString("m4399_ope_uc_action_logout"));
        waitHeard(2);
        // The second heard entry reports the logout; the center then closes and the ball leaves
        // the content view.
        assertEquals("logout true", heard.get(1));
        idleUntil(() -> !center.isShowing());
        assertFalse(center.isShowing());
        assertEquals(null, FloatBallTestViews.ball(activity));
    }

    @Test
    public void couponSecondCheckBindsThePhoneThenTellsTheCouponPage() throws Exception {
        loggedIn();
        openFromBall();
        // The check's shape: a title, content, and buttons, each with a name and a url array whose
        // first entry's value is the page to open.
        JSONObject check = new JSONObject().put("title", "Bind your phone").put("content", "Coupons need a phone.")
                .put("buttons", new org.json.JSONArray().put(new JSONObject().put("name", "Bind")
                        .put("url", new org.json.JSONArray().put(new JSONObject().put("value", server.origin() + "/auth/phone.html")))));

        bridge().bindPhone(check.toString());
        Dialog verify = shownDialog();
        assertTrue(verify instanceof CouponVerifyDialog);
        verify.findViewById(ResUtil.id("m4399_ope_id_btn_coupon_verify_confirm")).performClick();
        Dialog phonePage = shownDialog();
        WebView phoneView = (WebView) phonePage.findViewById(ResUtil.id("m4399_native_webview"));
        // Stands in for the phone page's request: the current user's state plus a phone number,
        // with the result object read from the reply.
        JSONObject bound = new JSONObject(get(shadowOf(phoneView).getLastLoadedUrl() + "?state="
                + cn.m4399.operate.provider.AccountProvider.getInstance().currentUser().state + "&phone=13800000000")).getJSONObject("result");
        // The phone page's bindPhoneCallback object is invoked reflectively with the server's
        // code, as the page's script would call it.
        Object callback = shadowOf(phoneView).getJavascriptInterface("bindPhoneCallback");
        java.lang.reflect.Method onResult = callback.getClass().getMethod("onResult", int.class, String.class);
        onResult.setAccessible(true);
        onResult.invoke(callback, bound.getInt("code"), "bound");
        idleUntil(() -> !verify.isShowing());
        assertFalse(verify.isShowing());
        // A successful bind closes the check and calls into the coupon iframe, not the top page.
        assertHeard("javascript:window.frames['couponIframe'].frameElement.contentWindow.opeApi.onBindPhoneSuccess()");
    }

    @Test
    public void userCenterInTheSdkActivityShowsThePageAndItsRedDot() throws Exception {
        server.userCenter.sendMessage(UID, "m9");
        loggedIn();
        OperateActivity centerPage = openUserCenter();
        page = webView(centerPage);
        // The entry passed to openUserCenter is appended as the entry query parameter.
        assertEquals(server.userCenter.pageUrl("index") + "?entry=menu", shadowOf(page).getLastLoadedUrl());

        // The page finishing with an unread message present triggers the activity page's red-dot
        // script.
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        assertHeard("javascript:window.msgRedDotVisible();");
        assertEquals(UID, new JSONObject(personalCenter("user")).getString("uid"));
        // The page's screenRecord support answer mirrors ScreenRecorder.isSupported().
        assertEquals(ScreenRecorder.isSupported(), call(page, "screenRecord", "support"));
    }

    @Test
    public void userCenterItemsOpenTheCouponPageAndTheReportPage() throws Exception {
        loggedIn();
        page = webView(openUserCenter());

        // A coupon item opens another UserCenterDialog; its target URL is read from HtmlDialog's
        // private url field.
        personalCenter("itemClick", "{\"source\":\"coupon\"}");
        Dialog coupon = shownDialog();
        assertTrue(coupon instanceof UserCenterDialog);
        java.lang.reflect.Field url = cn.m4399.operate.support.app.HtmlDialog.class.getDeclaredField("url");
        url.setAccessible(true);
        assertEquals(server.userCenter.pageUrl("coupon"), url.get(coupon));
        WebView couponPage = (WebView) coupon.findViewById(ResUtil.id("m4399_native_webview"));
        // The coupon page's last load is the screen-change script, not the coupon URL.
        assertEquals("javascript:opeApi.onChangeScreen()", shadowOf(couponPage).getLastLoadedUrl());
        coupon.dismiss();

        // A link flagged as a report type opens a ReportViolationDialog whose URL gets the SDK
        // version appended.
        personalCenter("alHtmlClick", new JSONObject().put("name", "Report").put("url", server.userCenter.pageUrl("report"))
                .put("isReportViolationType", true).toString());
        Dialog report = shownDialog();
        assertTrue(report instanceof ReportViolationDialog);
        WebView reportPage = (WebView) report.findViewById(ResUtil.id("m4399_native_webview"));
        assertEquals(server.userCenter.pageUrl("report") + "?sdk_version=" + AccountProvider.sdkVersion(),
                shadowOf(reportPage).getLastLoadedUrl());
        View service = report.findViewById(ResUtil.id("m4399_ope_id_iv_service"));
        // The service icon becomes visible some time after the report page opens, so the test
        // waits for it.
        idleUntil(() -> service.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, service.getVisibility());
    }

    @Test
    public void recommendedGameWithoutTheGameBoxAndVipWithAnOldOneOpenOverThePage() throws Exception {
        loggedIn();
        page = webView(openUserCenter());

        // Without the Game Box, a recommended game opens over the page in a UserCenterHtmlDialog
        // titled with the game's name.
        personalCenter("recommendItemClick", new JSONObject().put("name", "Star Game")
                .put("url", server.userCenter.pageUrl("game")).put("id", 7).toString());
        Dialog game = shownDialog();
        assertTrue(game instanceof UserCenterHtmlDialog);
        WebView gamePage = (WebView) game.findViewById(ResUtil.id("m4399_native_webview"));
        assertEquals(server.userCenter.pageUrl("game"), shadowOf(gamePage).getLastLoadedUrl());
        assertEquals("Star Game", ((TextView) game.findViewById(ResUtil.id("m4399_nav_title"))).getText().toString());
        game.dismiss();

        PackageInfo box = new PackageInfo();
        box.packageName = "com.m4399.gamecenter";
        box.versionName = "6.5.0.0";
        shadowOf(activity.getPackageManager()).installPackage(box);
        personalCenter("vipClick");
        assertTrue(shownDialog() instanceof DownloadDialog);
    }

    @Test
    public void userCenterInTheSdkActivityFollowsThePlayerAndClosesOnBack() throws Exception {
        loggedIn();
        OperateActivity centerPage = openUserCenter();
        page = webView(centerPage);

        // Saving the current user again is enough to make the activity page refresh its player.
        AccountProvider.getInstance().saveUser(AccountProvider.getInstance().currentUser());
        assertHeard("javascript:window.userRefresh();");
        centerPage.onBackPressed();
        closed(centerPage);
        // Back closes the activity, and the account provider then reports the user center as
        // closed.
        assertTrue(AccountProvider.getInstance().userCenterState().isClosed());
    }

    @Test
    public void closedCouponSecondCheckTellsTheCouponPageNothing() throws Exception {
        loggedIn();
        openFromBall();
        // A check with a btn_x entry and no buttons hides the confirm button.
        bridge().bindPhone(new JSONObject().put("title", "Bind your phone").put("btn_x", new JSONObject()).toString());
        Dialog verify = shownDialog();
        assertTrue(verify instanceof CouponVerifyDialog);
        assertEquals(View.GONE, verify.findViewById(ResUtil.id("m4399_ope_id_btn_coupon_verify_confirm")).getVisibility());

        verify.findViewById(ResUtil.id("m4399_ope_id_iv_close")).performClick();
        idle(5);
        assertFalse(verify.isShowing());
        // Closing the check must not send the bind-success script to the page; valueOf keeps a
        // null URL from failing the contains check.
        assertFalse(String.valueOf(shadowOf(page).getLastLoadedUrl()).contains("onBindPhoneSuccess"));
    }

    @Test
    public void readMessageShowsNoRedDotInTheSdkActivity() throws Exception {
        server.userCenter.sendMessage(UID, "m9");
        loggedIn();
        // The message is marked as already prompted before the page opens.
        new PopPrefs().markPrompted("m9");
        page = webView(openUserCenter());
        String url = shadowOf(page).getLastLoadedUrl();

        // Twenty idle rounds after the page finishes, nothing else has been loaded, so no red-dot
        // script was sent for a read message.
        shadowOf(page).getWebViewClient().onPageFinished(page, url);
        idle(20);
        assertEquals(url, shadowOf(page).getLastLoadedUrl());
    }

    // ---- helpers ----

    /** The game opens the user center in the SDK's activity. */
    private OperateActivity openUserCenter() throws Exception {
        UserCenterFragment.openUserCenter(activity, "menu");
        OperateActivity centerPage = startedPage();
        // Returns only once the activity's web view has loaded something, so callers can read its
        // URL at once.
        idleUntil(() -> shadowOf(webView(centerPage)).getLastLoadedUrl() != null);
        return centerPage;
    }

    /** The page calls a method of its "personalCenter" object. */
    private String personalCenter(String method, String... args) throws Exception {
        // The cast spreads the strings as separate arguments; valueOf turns a null result into
        // "null".
        return String.valueOf(call(page, "personalCenter", method, (Object[]) args));
    }

    /** The page's call, which the web view makes on its own thread. */
    private Object call(WebView webView, String object, String method, Object... args) throws Exception {
        Object bridge = shadowOf(webView).getJavascriptInterface(object);
        // The first public method with the right name and argument count is used; argument types
        // are not checked.
        for (java.lang.reflect.Method candidate : bridge.getClass().getMethods()) {
            if (candidate.getName().equals(method) && candidate.getParameterCount() == args.length) {
                candidate.setAccessible(true);
                // Wrapping the call in a FutureTask on a thread named JavaBridge keeps it off the
                // main thread; an exception from the method comes back from get() wrapped in an
                // ExecutionException.
                java.util.concurrent.FutureTask<Object> call = new java.util.concurrent.FutureTask<>(() -> candidate.invoke(bridge, args));
                new Thread(call, "JavaBridge").start();
                // Blocks until the method returns; work it posts to the main looper runs in the
                // idle() that follows.
                Object result = call.get();
                idle();
                return result;
            }
        }
        // No matching method fails the test and names the object and method.
        throw new AssertionError("no " + object + "." + method);
    }

    private void loggedIn() throws Exception {
        // The POP_ENABLED switch is turned on for the session before init.
        server.setSwitch(UserCenterEndpoints.POP_ENABLED, true);
        server.addAccount(UID, "Alice");
        init("game-center");
        // The first heard entry comes from init; the intercept login page is then closed before
        // the user center is used.
        waitHeard(1);
        closed(logInFromIntercept(UID));
        // the ball loads the user center unseen first
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
    }

    /** The player taps the ball: the user center shows. */
    private FloatBallView openFromBall() throws Exception {
        FloatBallView ball = FloatBallTestViews.ball(activity);
        // Down and up at the same point, so the ball sees a tap, not a drag.
        FloatBallTest.touch(ball, MotionEvent.ACTION_DOWN, 5, 200);
        FloatBallTest.touch(ball, MotionEvent.ACTION_UP, 5, 200);
        // Assumes the latest shown dialog is the user center; the cast fails otherwise.
        center = (UserCenterDialog) shownDialog();
        page = (WebView) center.findViewById(ResUtil.id("m4399_native_webview"));
        return ball;
    }

    private UserCenterJsInterface bridge() {
        // The page's opeNativeApi object, cast so tests can call its methods directly on the test
        // thread.
        return (UserCenterJsInterface) shadowOf(page).getJavascriptInterface("opeNativeApi");
    }

    /** The page was called with the script. */
    private void assertHeard(String script) throws Exception {
        // Waits for the exact script and then asserts, so a different last script fails with both
        // values shown.
        idleUntil(() -> script.equals(shadowOf(page).getLastLoadedUrl()));
        assertEquals(script, shadowOf(page).getLastLoadedUrl());
    }

    /** The floating ball's views in the game activity. */
    static class FloatBallTestViews {
        static FloatBallView ball(android.app.Activity activity) {
            // Checks only the direct children of the activity's content view and returns the first
            // ball, or null once it has been removed.
            ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
            for (int i = 0; i < content.getChildCount(); i++) {
                if (content.getChildAt(i) instanceof FloatBallView) {
                    return (FloatBallView) content.getChildAt(i);
                }
            }
            return null;
        }
    }
}
