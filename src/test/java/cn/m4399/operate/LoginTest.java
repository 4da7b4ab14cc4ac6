/*
 * Exercises the web login page from the intercept a new player gets after init, and from
 * requestAuth and requestLogin with the recorder. Outcomes reach the caller through results as a
 * code and a uid. The init message and account switches reach the game through heard. The stub
 * server decides each outcome: known accounts sign in, a forged callback code or signing is
 * refused, and a labelled window can end the app.
 */
package cn.m4399.operate;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Process;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import cn.m4399.operate.account.AccountActions;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.support.AppContext;
import cn.m4399.operate.support.ResUtil;
import stubs.server.AntiEndpoints.Signing;
import stubs.server.PlatformServer.PhoneBinding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.server.PlatformServer.map;
import static stubs.server.PlatformServer.success;

/**
 * Logging in through the web login page: from the intercept a new player sees, and switching
 * account; what the login's caller is told, and the login window's agreement declined or quit.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends SdkTestSupport {
    @Test
    public void newPlayerLogsInFromTheInterceptThroughTheWebPage() throws Exception {
        server.addAccount("1001", "Alice");
        init("game-login");
        waitHeard(1);
        Dialog intercept = shownDialog(LOG_IN);

        OperateActivity page = logInFromIntercept("1001");
        idleUntil(() -> !intercept.isShowing());

        assertFalse(intercept.isShowing());
        assertTrue(page.isFinishing());
        assertEquals("1001", AccountActions.getCurrentUser().getUid());
        // Logging in from the intercept adds nothing to heard beyond the init message.
        assertEquals(Arrays.asList("init false "), heard);
        // Moving the main looper's clock on a second lets the greeting banner, a toast with a
        // custom view, come up.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        TextView greeting = (TextView) ShadowToast.getLatestToast().getView()
                .findViewById(ResUtil.id("m4399_ope_banner_login_greeting"));
        assertEquals("Welcome, Alice", greeting.getText().toString());
    }

    @Test
    public void callerIsToldLoggedInBackedOutOrRefused() throws Exception {
        server.addAccount("1001", "Alice");
        init("game-login");
        waitHeard(1);

        AccountActions.requestAuth(activity, 10, recorder);
        tap("Agree");
        // Backing out of the page reports "18 " with no uid.
        startedPage().onBackPressed();
        idleUntil(() -> results.size() == 1);
        assertEquals("18 ", results.get(0));

        AccountActions.requestAuth(activity, 10, recorder);     // the agreement was agreed to
        // Loading the callback URL with a code the server never issued ends the login with "25 "
        // and no account.
        navigate(webView(startedPage()), "https://api.example/openapi/oauth-callback.html?code=forged");
        idleUntil(() -> results.size() == 2);
        assertEquals("25 ", results.get(1));
        assertFalse(AccountProvider.getInstance().isLoggedIn());

        AccountActions.requestAuth(activity, 10, recorder);
        signIn(startedPage(), "1001");
        idleUntil(() -> results.size() == 3);
        assertEquals("16 1001", results.get(2));
    }

    @Test
    public void callerIsToldTheLoginFailedWhenThePlayCheckOrThePhoneBindingCannotRun() throws Exception {
        server.addAccount("1001", "Alice");
        // With the retry switch off and a forged signing from the stub, the play check fails and
        // the sign-in reports "25 ".
        server.setSwitch("retry_policy.enabled", false);
        server.anti.signing = Signing.FORGED;
        init("game-login");
        waitHeard(1);

        AccountActions.requestAuth(activity, 10, recorder);
        tap("Agree");
        signIn(startedPage(), "1001");
        idleUntil(() -> results.size() == 1);
        assertEquals("25 ", results.get(0));
        assertFalse(AccountProvider.getInstance().isLoggedIn());
        closed(pageController.get());

        server.anti.signing = Signing.SIGNED;
        server.askPhoneBinding("1001", PhoneBinding.FORCED);
        ConnectivityManager network = (ConnectivityManager) AppContext.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network: the forced phone binding cannot run, so the login fails with "25 "
        // and no binding page is started.
        shadowOf(network).setActiveNetworkInfo(null);
        AccountActions.requestAuth(activity, 10, recorder);
        signIn(startedPage(), "1001");
        idleUntil(() -> results.size() == 2);
        assertEquals("25 ", results.get(1));
        assertFalse(AccountProvider.getInstance().isLoggedIn());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void switchingAccountTellsTheGameOfTheNewUser() throws Exception {
        server.addAccount("1001", "Alice");
        server.addAccount("1002", "Bob");
        init("game-login");
        waitHeard(1);
        // The first login comes from the intercept, so results stays empty until the switch.
        closed(logInFromIntercept("1001"));

        AccountActions.requestLogin(activity, 22, recorder);
        OperateActivity page = startedPage();
        TextView title = (TextView) page.findViewById(ResUtil.id("m4399_nav_title"));
        assertEquals(ResUtil.getString("m4399_ope_account_switch"), title.getText().toString());
        signIn(page, "1002");
        // The switch reaches the game as "switch true 1002" and the caller as "16 1002", and the
        // server then signs the old account out.
        waitHeard(2);

        assertEquals("switch true 1002", heard.get(1));
        assertEquals(Arrays.asList("16 1002"), results);
        assertEquals("1002", AccountActions.getCurrentUser().getUid());
        idleUntil(() -> server.signedOut("1001"));
        assertTrue(server.signedOut("1001"));
        assertFalse(server.signedOut("1002"));
    }

    @Test
    public void agreementDeclinedOrQuitStopsTheLogin() throws Exception {
        init("game-login");
        waitHeard(1);

        AccountActions.requestAuth(activity, 10, recorder);
        // Disagree reports "1 " and opens no login page.
        tap("Disagree");
        idleUntil(() -> results.size() == 1);
        assertEquals("1 ", results.get(0));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The login-window label is answered with a single Quit button bound to kill_process;
        // pressing it finishes the activity and kills the process, and no further result is
        // reported.
        server.label("sdk_login_window", request -> success(map("title", "Closed beta",
                "content", "The beta has ended.", "buttons", Arrays.asList(map("name", "Quit", "func", "kill_process")))));
        AccountActions.requestAuth(activity, 10, recorder);
        tap("Quit");
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertEquals(1, results.size());
    }
}
