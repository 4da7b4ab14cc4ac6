/*
 * Tests a player whose login from one process is checked again when the game's process starts
 * anew. Each test logs a player in with a first init and then has the stub server change
 * something: a login notice, an expired session, a newer protocol or a phone-binding demand. It
 * then starts a new process and inits again. What the SDK reports back is read from `heard`, whose
 * entries the tests expect in the form "init <ok> <uid>". In phoneBindingPage the binding demand
 * is set on the server before the second init, because that init is the one expected to start the
 * binding page.
 */
package cn.m4399.operate;

import android.app.Dialog;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.m4399.operate.account.AccountActions;
import cn.m4399.operate.account.LoginBindPhone;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.support.ResUtil;
import stubs.server.PlatformServer.Account;
import stubs.server.PlatformServer.PhoneBinding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A returning player: a login from an earlier run of the game is checked again at init, and the
 * phone binding an oauth answer asks for.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionTest extends SdkTestSupport {
    /**
     * Every init in this class uses this one game key, for the first run and the restarted one
     * alike.
     */
    private static final String GAME = "game-session";

    /**
     * The second init answers success with the stored uid, and the current user's state matches
     * the server's account. No activity is started, which is how the skipped login page shows. The
     * notice set before the restart appears as a dialog.
     */
    @Test
    public void returningPlayerIsLoggedInWithoutTheLoginPage() throws Exception {
        Account ann = server.addAccount("1001", "Ann");
        logInInEarlierRun(ann);
        server.setLoginNotice("Tonight", "The arena opens at 20:00.");

        nextRun();
        waitHeard(1);
        assertEquals("init true 1001", heard.get(0));
        assertEquals(ann.state, AccountActions.getCurrentUser().getState());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("Tonight", text(shownDialog("OK"), "m4399_id_tv_title"));
    }

    /**
     * The server expires the uid between the runs, so the second init's check fails. The answer is
     * "init false " with an empty uid, nobody is logged in, and a dialog with the log-in button
     * shows instead.
     */
    @Test
    public void refusedRefreshLeavesTheReturningPlayerLoggedOut() throws Exception {
        Account ann = server.addAccount("1001", "Ann");
        logInInEarlierRun(ann);
        server.expire(ann.uid);

        nextRun();
        waitHeard(1);
        assertEquals("init false ", heard.get(0));
        assertFalse(AccountProvider.getInstance().isLoggedIn());
        assertTrue(shownDialog(LOG_IN).isShowing());
    }

    /**
     * The init answer is held behind the protocol notice. After 20 idle rounds nothing has been
     * heard, and the answer only arrives once Agree is tapped.
     */
    @Test
    public void newerProtocolIsNoticedBeforeTheReturningPlayerGoesOn() throws Exception {
        Account ann = server.addAccount("1001", "Ann");
        logInInEarlierRun(ann);
        server.setProtocolVersion("2");

        nextRun();
        Dialog notice = shownDialog("Agree");
        // Idles long enough for an answer to arrive if init were not waiting on the notice.
        idle(20);
        assertTrue(heard.isEmpty());
        assertTrue(text(notice, "m4399_ope_id_atv_content").contains("2"));

        tap("Agree");
        waitHeard(1);
        assertEquals("init true 1001", heard.get(0));
        // The server records the agreed version "2" against the identifier taken from this
        // device's deviceId JSON.
        assertEquals("2", server.agreedVersion(deviceIdentifier()));
    }

    /**
     * On a forced binding page, back is swallowed: the page stays open and init stays silent. Once
     * the fragment reports result 2 with "bound", the return button closes the page and init
     * succeeds.
     */
    @Test
    public void forcedPhoneBindingHoldsTheLoginUntilThePageBinds() throws Exception {
        OperateActivity page = phoneBindingPage(PhoneBinding.FORCED);
        page.onBackPressed();
        idle(20);
        assertFalse(page.isFinishing());
        assertTrue(heard.isEmpty());

        ((LoginBindPhone.BindPhoneFragment) fragmentOf(page)).result(2, "bound");  // the page's bridge
        page.findViewById(ResUtil.id("m4399_nav_return")).performClick();
        closed(page);
        waitHeard(1);
        assertEquals("init true 1001", heard.get(0));
    }

    /**
     * A skippable binding lets the right-hand nav button close the page, after which init succeeds
     * with no binding.
     */
    @Test
    public void skippablePhoneBindingCanBeSkipped() throws Exception {
        OperateActivity page = phoneBindingPage(PhoneBinding.SKIPPABLE);
        page.findViewById(ResUtil.id("m4399_operate_nav_right")).performClick();  // "Skip"
        closed(page);
        waitHeard(1);
        assertEquals("init true 1001", heard.get(0));
    }

    /**
     * Leaving a forced binding page unbound gives two answers in order: a failed init, then a
     * failed logout. The server also records a sign-out for the uid.
     */
    @Test
    public void forcedPhoneBindingLeftUnfinishedLogsThePlayerOut() throws Exception {
        OperateActivity page = phoneBindingPage(PhoneBinding.FORCED);
        page.findViewById(ResUtil.id("m4399_nav_return")).performClick();
        closed(page);
        waitHeard(2);
        assertEquals("init false ", heard.get(0));
        assertEquals("logout false", heard.get(1));
        assertFalse(AccountProvider.getInstance().isLoggedIn());
        // The sign-out reaches the server later than the logout answer, so the test polls for it
        // before asserting.
        idleUntil(() -> server.signedOut("1001"));
        assertTrue(server.signedOut("1001"));
    }

    /** An earlier run of the game: the new player logs in from the intercept. */
    private void logInInEarlierRun(Account player) throws Exception {
        // The first init's answer is awaited before the intercept login is driven, and the login
        // page must close before the login state is checked.
        init(GAME);
        waitHeard(1);
        closed(logInFromIntercept(player.uid));
        assertTrue(AccountProvider.getInstance().isLoggedIn());
    }

    /** Ann logged in in an earlier run and is to bind a phone: the page the next run starts. */
    private OperateActivity phoneBindingPage(PhoneBinding binding) throws Exception {
        Account ann = server.addAccount("1001", "Ann");
        logInInEarlierRun(ann);
        server.askPhoneBinding(ann.uid, binding);
        nextRun();
        return startedPage();
    }

    /** The game's process starts again: a new game activity inits the SDK. */
    private void nextRun() {
        // Clearing heard before the new init keeps the first run's answer out of index 0, which
        // every test reads as the second init's answer.
        heard.clear();
        newProcess();
        init(GAME);
    }

    private static String deviceIdentifier() throws Exception {
        // deviceId() yields JSON text, and its DEVICE_IDENTIFIER field is the key the server
        // stores the agreed protocol version under.
        return new JSONObject(AccountProvider.getInstance().deviceId()).getString("DEVICE_IDENTIFIER");
    }
}
