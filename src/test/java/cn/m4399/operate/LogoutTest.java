/*
 * Checks the SDK's logout paths against the test server, reading what the game's listener recorded
 * in heard. Every test begins with loggedIn, which initialises the game, logs account 1001 in from
 * the intercept dialog and waits for the session, so heard already holds one init entry. Each test
 * then triggers a logout, or a refusal, and checks the listener, the current user, the dialogs and
 * the server.
 */
package cn.m4399.operate;

import android.app.Dialog;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import cn.m4399.operate.account.AccountActions;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.support.ResUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Logging out, as the game asks for it and as the platform forces it; the logged-in user's server. */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest extends SdkTestSupport {

    @Test
    public void loggingOutEndsTheSessionAndShowsTheInterceptAgain() throws Exception {
        loggedIn();

        // Enabling verification ends the session: heard gets "logout true" as its second entry,
        // the uid becomes empty and the login intercept opens again.
        AccountActions.setVerifyEnabled(true);
        waitHeard(2);
        assertEquals("logout true", heard.get(1));
        assertEquals("", AccountActions.getCurrentUser().getUid());
        assertTrue(shownDialog(LOG_IN).isShowing());
        // The sign-out reaches the server asynchronously, hence the wait before the assertion.
        idleUntil(() -> server.signedOut("1001"));
        assertTrue(server.signedOut("1001"));
    }

    @Test
    public void onlyKickOutCodes606To609OfALoggedInPlayerLogOut() throws Exception {
        loggedIn();

        // 605 lies outside 606 to 609 and adds nothing; 609 logs out and toasts its message. 606
        // comes after that logout, and the final list shows it added no second entry.
        AccountActions.handleFatalError(activity, 605, "Busy");
        AccountActions.handleFatalError(activity, 609, "Signed in elsewhere");
        waitHeard(2);
        assertEquals("Signed in elsewhere", ShadowToast.getTextOfLatestToast());
        AccountActions.handleFatalError(activity, 606, "Again");
        idle(5);
        assertEquals(Arrays.asList("init false ", "logout false"), heard);
    }

    @Test
    public void kickoffCountdownEndsInALogout() throws Exception {
        loggedIn();

        // A 2-second countdown: the button reads the kickoff format with the name and 2, then 1
        // after one clock second, while heard still holds only the init entry.
        KickoffDialog.show("Signed in on another device", "Alice", 2);
        Dialog kickoff = shownDialog();
        assertEquals(ResUtil.format(ResUtil.stringId("m4399_ope_init_kickoff_fmt"), "Alice", 2),
                text(kickoff, "m4399_id_tv_positive"));
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertEquals(ResUtil.format(ResUtil.stringId("m4399_ope_init_kickoff_fmt"), "Alice", 1),
                text(kickoff, "m4399_id_tv_positive"));
        assertEquals(1, heard.size());

        // The second clock second ends the count, closing the dialog and logging out with "logout
        // false".
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        waitHeard(2);
        assertFalse(kickoff.isShowing());
        assertEquals("logout false", heard.get(1));
        assertFalse(AccountProvider.getInstance().isLoggedIn());
    }

    @Test
    public void serverOfTheUserTakesOneToTenDigitsOtherThanZero() throws Exception {
        loggedIn();

        AccountActions.setServer2("12");
        assertEquals("12", AccountProvider.getInstance().getUser().server);
        // Zero, a value with a letter and an 11-digit value are each refused with the server-error
        // toast, which is reset first so it belongs to this call, and "12" stays.
        for (String refused : new String[]{"0", "12a", "12345678901"}) {
            ShadowToast.reset();
            AccountActions.setServer2(refused);
            assertEquals(ResUtil.getString("m4399_ope_api_account_server_error"), ShadowToast.getTextOfLatestToast());
        }
        assertEquals("12", AccountProvider.getInstance().getUser().server);
        assertEquals("1001", AccountActions.getCurrentUser().getUid());
    }

    private void loggedIn() throws Exception {
        server.addAccount("1001", "Alice");
        init("game-logout");
        waitHeard(1);
        closed(logInFromIntercept("1001"));
        idleUntil(() -> AccountProvider.getInstance().isLoggedIn());
    }
}
