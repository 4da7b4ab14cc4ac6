package cn.m4399.operate;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppContext;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.ResultCallback;
import stubs.server.PlatformServer;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the SDK as a game does: a game Activity, the platform server stand-in on a free loopback
 * port (the SDK reaches it through the "operate.server" setting) and a listener that records what
 * the SDK tells the game.
 */
public abstract class SdkTestSupport {
    /** The intercept dialog's button, as the server's label names it. */
    protected static final String LOG_IN = "Log in";

    protected PlatformServer server;
    protected ActivityController<? extends Activity> game;
    protected Activity activity;
    /** What the game heard, one line per call: "init false uid", "switch true uid", "logout true". */
    protected final List<String> heard = new ArrayList<>();
    /** What the login's caller got, one line per call: "code uid". */
    protected final List<String> results = new ArrayList<>();
    /**
     * Records "code uid". An absent user or uid leaves the uid empty, so the line is e.g. "0 "
     * with a trailing space.
     */
    protected final ResultCallback<UserModel> recorder = new ResultCallback<UserModel>() {
        @Override
        public void onResult(AlResult<UserModel> result) {
            UserModel user = result.data();
            results.add(result.code() + " " + (user == null || user.uid == null ? "" : user.uid));
        }
    };

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port. The setting is made before any test inits the
        // SDK.
        server = PlatformServer.start(0);
        System.setProperty("operate.server", server.origin());
        // Each test is a new device: the SDK keeps the context of the first test's application.
        if (AppContext.getContext() != null) {
            // commit() rather than apply() writes synchronously, so the clear is done before
            // newProcess runs. Only startServer clears; newProcess alone keeps what an earlier run
            // stored.
            AppContext.getContext().getSharedPreferences("m4399_operate_prefs", 0).edit().clear().commit();
        }
        newProcess();
    }

    /** The game's process starts (again): the SDK's state in memory is new, and so is the game's activity. */
    protected void newProcess() {
        UserSession.state = 0;
        AccountProvider.getInstance().logout();
        DownloadTracker.tasks.clear();
        try {
            // Nor has a new process a game order listener, until the game pays again.
            Field listener = RechargeManager.class.getDeclaredField("listener");
            listener.setAccessible(true);
            listener.set(RechargeManager.getInstance(), null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // setup() takes the activity through create, start and resume, so the game is in front as
        // on a device.
        game = Robolectric.buildActivity(Activity.class).setup();
        activity = game.get();
    }

    @After
    public void stopServer() {
        server.stop();
        // Clears the origin of the stopped server so nothing reads it between tests.
        System.clearProperty("operate.server");
    }

    protected void init(String gameKey) {
        OperateCenter.getInstance().setConfig(new OperateConfig().setGameKey(gameKey));
        OperateCenter.getInstance().init(activity, new OperateCenter.OnInitGlobalListener() {
            @Override
            public void onInitFinished(boolean isLogin, User user) {
                // With no login the uid is empty, so the line reads "init false " with a trailing
                // space.
                heard.add("init " + isLogin + " " + user.getUid());
            }

            @Override
            public void onSwitchUserAccountFinished(boolean isLogin, User user) {
                heard.add("switch " + isLogin + " " + user.getUid());
            }

            @Override
            public void onUserAccountLogout(boolean serious) {
                heard.add("logout " + serious);
            }
        });
    }

    /** Runs the main looper, while the server answers on its own thread, until the game heard count lines. */
    protected void waitHeard(int count) throws InterruptedException {
        // At most 300 rounds of 20 ms or more, about 6 seconds. It returns without failing, so
        // callers assert on heard afterwards.
        for (int i = 0; i < 300 && heard.size() < count; i++) {
            idle();
        }
    }

    protected void idle() throws InterruptedException {
        // Runs only the tasks already posted to the main looper. The sleep gives the server and
        // SDK worker threads time to answer, and their results run on the next round.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(20);
    }

    protected void idle(int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            idle();
        }
    }

    /**
     * Like waitHeard: gives up silently after 300 rounds, so the caller still asserts.
     */
    protected void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            idle();
        }
    }

    /** The latest dialog, once it is showing. */
    protected Dialog shownDialog() throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                return dialog;
            }
            idle();
        }
        // Returns null after about 6 seconds, unlike shownDialog(button), which throws.
        return null;
    }

    /** The showing dialog with a button that shows this text, once there is one. */
    protected Dialog shownDialog(String button) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing() && buttonOf(dialog, button) != null) {
                    return dialog;
                }
            }
            idle();
        }
        throw new AssertionError("no dialog with a button " + button);
    }

    /** Taps the button with this text on the showing dialog that has it; returns the dialog. */
    protected Dialog tap(String button) throws InterruptedException {
        Dialog dialog = shownDialog(button);
        buttonOf(dialog, button).performClick();
        return dialog;
    }

    private static View buttonOf(Dialog dialog, String button) {
        // Only these two text views count as buttons. A label shown anywhere else is never found.
        for (String id : new String[]{"m4399_id_tv_positive", "m4399_id_tv_negative"}) {
            if (button.equals(text(dialog, id))) {
                return dialog.findViewById(ResUtil.id(id));
            }
        }
        return null;
    }

    // ---- the SDK's pages ----

    protected ActivityController<OperateActivity> pageController;

    /** The SDK page the game activity started, created and shown. */
    protected OperateActivity startedPage() throws InterruptedException {
        Intent intent = null;
        for (int i = 0; i < 300 && intent == null; i++) {
            // Each call consumes the intent it returns, so an intent read elsewhere is not seen
            // here.
            intent = shadowOf(activity).getNextStartedActivity();
            idle();
        }
        assertNotNull("no page was started", intent);
        // The game pauses before the page is set up, as the system orders it when one activity
        // starts another.
        game.pause();
        pageController = Robolectric.buildActivity(OperateActivity.class, intent).setup();
        return pageController.get();
    }

    protected static Fragment fragmentOf(OperateActivity page) {
        return page.getSupportFragmentManager().findFragmentById(ResUtil.id("m4399_ope_id_fragment_container"));
    }

    /** The page finished itself: the system takes it away and the game is in front again. */
    protected void closed(OperateActivity page) throws InterruptedException {
        idleUntil(page::isFinishing);
        // A finishing page pauses, the game resumes, and only then is the page stopped and
        // destroyed.
        pageController.pause();
        game.resume();
        pageController.stop().destroy();
    }

    /**
     * A player logs in from the intercept dialog init shows: taps its login button, agrees to the
     * login window's agreement and signs in on the web login page; returns the page once the login
     * is through (the intercept closes when the login's observers hear of it).
     */
    protected OperateActivity logInFromIntercept(String uid) throws Exception {
        Dialog intercept = tap(LOG_IN);
        tap("Agree");
        OperateActivity page = startedPage();
        signIn(page, uid);
        idleUntil(() -> !intercept.isShowing());
        return page;
    }

    /**
     * The player signs in on the login page the web view shows: the page (the server's) answers
     * with the oauth callback address, where the page then goes.
     */
    protected void signIn(OperateActivity page, String uid) throws Exception {
        WebView webView = webView(page);
        String signedIn = get(shadowOf(webView).getLastLoadedUrl() + "?uid=" + uid);
        // The answer must carry result.redirect, or a JSONException ends the test.
        navigate(webView, new JSONObject(signedIn).getJSONObject("result").getString("redirect"));
    }

    protected static WebView webView(OperateActivity page) {
        return (WebView) page.findViewById(ResUtil.id("m4399_native_webview"));
    }

    /** The page goes to the url: the web view offers it to the SDK's client first. */
    protected static boolean navigate(WebView webView, String url) {
        // Calls the SDK's client directly instead of loading the url, so the SDK decides; true
        // means it took the url.
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    protected static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            // Decodes only once the whole body is read, so a multi-byte character split across two
            // reads stays whole.
            return out.toString("UTF-8");
        }
    }

    protected static String text(Dialog dialog, String idName) {
        View view = dialog.findViewById(ResUtil.id(idName));
        // Null when there is no such view or it is not a TextView. buttonOf compares with
        // button.equals, so null never matches.
        return view instanceof TextView ? ((TextView) view).getText().toString() : null;
    }
}
