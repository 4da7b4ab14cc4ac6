/*
 * Robolectric tests that drive the anti-addiction heartbeat against a stub server: a player logs
 * in, the main looper is moved on by the heartbeat interval, and the received requests are checked
 * with the dialogs, logouts and account state that follow. A heartbeat is any received request
 * carrying a ptid parameter. Tests count heartbeats before and after a step to wait for the next
 * one. The stub's per-player fields (limit, refused, notices, token) and its signing, failure code
 * and down flags decide what each answer holds.
 */
package cn.m4399.operate;

import android.app.Dialog;
import android.os.Looper;
import android.os.Process;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import cn.m4399.operate.account.AccountActions;
import cn.m4399.operate.aga.auth.ForeignFragment;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.support.ResUtil;
import stubs.server.AntiEndpoints.Signing;
import stubs.server.PlatformServer.Request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.server.AntiEndpoints.notice;
import static stubs.server.PlatformServer.map;

/**
 * The anti-addiction heartbeat of a logged-in player: its token and play time, the answers'
 * notices, countdown and logouts, the signature check and the retry dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class AntiAddictionTest extends SdkTestSupport {
    /**
     * The one stub account every test logs in with.
     */
    private static final String UID = "1001";

    @Test
    public void heartbeatReportsPlayTimeWithItsTokenWhileThePlayerIsLoggedIn() throws Exception {
        // The first beat goes before any token is held, so it carries an empty token; its answer
        // hands out the token read next.
        loggedIn();
        assertEquals("", beats().get(0).param("token"));
        String token = server.anti.token(UID);

        // One 300-second interval later the second beat sends that token and reports 300 seconds,
        // which the stub adds to the player's played time.
        nextBeat();
        assertEquals(token, beats().get(1).param("token"));
        assertEquals("300", beats().get(1).param("duration"));
        assertEquals(300, server.anti.player(UID).played);

        // After logout, 900 seconds (three intervals) pass without another beat, so the count
        // stays at two.
        AccountActions.logout();
        shadowOf(Looper.getMainLooper()).idleFor(900, TimeUnit.SECONDS);
        idle(5);
        assertEquals(2, beats().size());
    }

    @Test
    public void noticesShowAndThePendingOneFollowsOnceTheyAreRead() throws Exception {
        loggedIn();
        server.anti.player(UID).notices.put("remind_notice", notice("Rest a while", "You played an hour."));
        server.anti.player(UID).notices.put("pending_notice", notice("Tomorrow", "Play opens at 8:00."));

        // The remind notice shows first; the pending notice shows only after the remind dialog is
        // closed with OK.
        nextBeat();
        Dialog remind = shownDialog("OK");
        assertEquals("Rest a while", text(remind, "m4399_ope_id_atv_title"));
        tap("OK");
        idleUntil(() -> !remind.isShowing());
        assertEquals("Tomorrow", text(shownDialog("OK"), "m4399_ope_id_atv_title"));
    }

    @Test
    public void usedUpOrRefusedPlayAndAnExpiredLoginLogThePlayerOut() throws Exception {
        loggedIn();
        // A limit of 200, below the 300 seconds one beat reports, makes that answer log the player
        // out; it is the second event the game hears, after init's.
        server.anti.player(UID).limit = 200;
        nextBeat();
        waitHeard(2);
        assertEquals("logout true", heard.get(1));
        assertEquals("Play time used up", text(shownDialog("OK"), "m4399_ope_id_atv_title"));
        tap("OK");

        // Lifting the limit and setting refused makes the first beat after the next login end in
        // another logout.
        server.anti.player(UID).limit = Integer.MAX_VALUE;
        server.anti.player(UID).refused = true;
        relogin();
        waitHeard(3);
        assertEquals("logout true", heard.get(2));
        assertEquals("Play is closed now", text(shownDialog("OK"), "m4399_ope_id_atv_title"));
        tap("OK");

        server.anti.player(UID).refused = false;
        relogin();
        // Expiring the login on the stub makes the next beat log the player out on the client as
        // well.
        server.expire(UID);
        nextBeat();
        waitHeard(4);
        assertEquals("logout true", heard.get(3));
        assertFalse(AccountProvider.getInstance().isLoggedIn());
    }

    @Test
    public void droppedTokenIsAskedForAgain() throws Exception {
        loggedIn();
        String token = server.anti.token(UID);
        // The client still holds the old token, so the next beat sends it; the beat after goes
        // with an empty token, and the token it gets back differs from the old one.
        server.anti.dropToken(UID);

        nextBeat();
        assertEquals(token, beats().get(1).param("token"));
        nextBeat();
        assertEquals("", beats().get(2).param("token"));
        idleUntil(() -> server.anti.token(UID) != null);
        nextBeat();
        assertEquals(server.anti.token(UID), beats().get(3).param("token"));
        assertNotEquals(token, server.anti.token(UID));
    }

    @Test
    public void recheckPageUpdatesTheRealNameRefreshesThePlayerAndClosesTheNotices() throws Exception {
        loggedIn();
        // With a recheck address the beat's answer also shows a confirm dialog, whose positive
        // button opens that address in a ForeignFragment page.
        server.anti.player(UID).recheckUrl = server.origin() + "/auth/recheck.html";
        server.anti.player(UID).notices.put("remind_notice", notice("Rest a while", "You played an hour."));

        nextBeat();
        Dialog remind = titled("Rest a while");
        titled("Confirm who plays").findViewById(ResUtil.id("m4399_id_tv_positive")).performClick();
        OperateActivity page = startedPage();
        WebView web = webView(page);
        assertEquals(server.origin() + "/auth/recheck.html", shadowOf(web).getLastLoadedUrl());
        assertTrue(fragmentOf(page) instanceof ForeignFragment);

        // The stub's validateState changes before the page reports the update, so the refreshed
        // player is expected to read 1.
        server.anti.player(UID).validateState = 1;
        ((ForeignFragment) shadowOf(web).getJavascriptInterface("AppBridge")).send("{\"name\":\"sec:realname/updated\"}");
        Object android = shadowOf(web).getJavascriptInterface("android");
        Method finish = android.getClass().getMethod("finishActivity", String.class);
        finish.setAccessible(true);
        finish.invoke(android, "{}");
        // Closing the page is expected to send two more beats: one with an empty token, then one
        // with the new token.
        int sent = beats().size();
        closed(page);
        idleUntil(() -> beats().size() == sent + 2);
        assertEquals(1, AccountProvider.getInstance().currentUser().validateState);
        assertFalse(remind.isShowing());
        assertEquals("", beats().get(sent).param("token"));
        assertEquals(server.anti.token(UID), beats().get(sent + 1).param("token"));
    }

    /** The showing dialog with this title. */
    private static Dialog titled(String title) throws InterruptedException {
        // Only dialogs still showing count, and the first with a matching title is returned.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && title.equals(text(dialog, "m4399_ope_id_atv_title"))) {
                return dialog;
            }
        }
        throw new AssertionError("no dialog titled " + title);
    }

    @Test
    public void countdownEndsWithWhatItsNoticeSays() throws Exception {
        loggedIn();
        // A 5-second countdown notice shows a loading dialog with its content; once those seconds
        // pass, a beat reporting 5 seconds goes, and one more second closes the dialog.
        server.anti.player(UID).notices.put("countdown_notice",
                map("content", "Next check in 5 seconds", "duration", 5));
        nextBeat();
        Dialog countdown = shownDialog();
        assertEquals("Next check in 5 seconds", text(countdown, "m4399_ope_id_tv_loading"));
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
        idleUntil(() -> beats().size() == 3);
        assertEquals("5", beats().get(2).param("duration"));
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertFalse(countdown.isShowing());

        // With the logout action the end of the countdown logs the player out instead.
        server.anti.player(UID).notices.put("countdown_notice",
                map("content", "Logging out in 5 seconds", "duration", 5, "action", "logout"));
        nextBeat();
        shownDialog();
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
        waitHeard(2);
        assertEquals("logout true", heard.get(1));
    }

    @Test
    public void unsignedAnswersPassOnlyWhenTheConfigAllowsThem() throws Exception {
        // Unsigned answers pass while the switch is off; once it is on, the next run's first beat
        // ends in the Retry dialog.
        server.anti.signing = Signing.UNSIGNED;
        server.setSwitch("anti.sign_required", false);
        loggedIn();
        nextBeat();
        assertEquals(server.anti.token(UID), beats().get(1).param("token"));

        server.setSwitch("anti.sign_required", true);
        nextRun();
        assertTrue(shownDialog("Retry").isShowing());
    }

    @Test
    public void forgedSignatureOffersTheRetryDialogWhoseActionsRun() throws Exception {
        // The forged signature fails the first answer, so loggedIn(false) does not wait for a
        // token. Retry sends another beat; the dialog then offers Close, and after closing it the
        // next interval sends exactly one beat.
        server.anti.signing = Signing.FORGED;
        server.anti.retryActions = Arrays.asList("retry", "exit_popup");
        loggedIn(false);
        int sent = beats().size();
        tap("Retry");
        idleUntil(() -> beats().size() > sent);
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        Dialog retried = tap("Close");
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertFalse(retried.isShowing());
        int closed = beats().size();
        nextBeat();
        assertEquals(closed + 1, beats().size());

        // With kill_process the dialog's Quit game button kills the process, which ShadowProcess
        // records.
        server.anti.retryActions = Arrays.asList("kill_process");
        nextRun();
        tap("Quit game");
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void unknownCodeOffersTheRetryDialogAfterTheLastRetry() throws Exception {
        loggedIn();
        // With code 500 no retry dialog shows after the first failing beat, only after the second.
        server.anti.failureCode = 500;
        nextBeat();
        assertFalse(retryShowing());
        nextBeat();
        assertTrue(retryShowing());
    }

    @Test
    public void playTimeNotSentIsResentWithTheNextToken() throws Exception {
        loggedIn();
        // While the stub is down the 300 seconds are not counted; after a logout and a new login
        // they are sent again with the new token.
        server.anti.down = true;
        nextBeat();
        server.anti.down = false;
        assertEquals(0, server.anti.player(UID).played);

        AccountActions.logout();
        relogin();
        idleUntil(() -> server.anti.player(UID).played == 300);
        Request resent = beats().get(beats().size() - 1);
        assertEquals("300", resent.param("duration"));
        assertEquals(server.anti.token(UID), resent.param("token"));
    }

    // ---- helpers ----

    private void loggedIn() throws Exception {
        // Waits for the first beat's answer to be handled.
        loggedIn(true);
    }

    /** Player 1001 logs in from the intercept; its first heartbeat is answered (and signed, when checked). */
    private void loggedIn(boolean answered) throws Exception {
        // waitHeard(1) waits for init's result, then the intercept's login page is signed in and
        // closed, and the first beat is awaited; when answered, the token's arrival and five more
        // idle rounds follow.
        server.addAccount(UID, "Alice");
        init("game-anti");
        waitHeard(1);
        closed(logInFromIntercept(UID));
        idleUntil(() -> beats().size() == 1);
        if (answered) {
            idleUntil(() -> server.anti.token(UID) != null);
            idle(5);
        }
    }

    /** After a logout, the player logs in again. */
    private void relogin() throws Exception {
        // requestAuth opens the login page, which signs in the same player; returns once a new
        // beat has gone.
        int sent = beats().size();
        AccountActions.requestAuth(activity, 10, result -> { });
        signIn(startedPage(), UID);
        idleUntil(() -> beats().size() > sent);
        idle(5);
    }

    /** The game starts again: the returning player's first heartbeat goes. */
    private void nextRun() throws Exception {
        int sent = beats().size();
        // A new process and a fresh init start the game again.
        newProcess();
        init("game-anti");
        idleUntil(() -> beats().size() > sent);
    }

    private boolean retryShowing() {
        // Only the latest dialog is checked, by its positive button's text.
        Dialog latest = ShadowDialog.getLatestDialog();
        return latest.isShowing() && "Retry".equals(text(latest, "m4399_id_tv_positive"));
    }

    /** The heartbeats the server got. */
    private List<Request> beats() {
        List<Request> beats = new ArrayList<>();
        for (Request request : server.received()) {
            // Heartbeats are told apart from other requests by their ptid parameter and kept in
            // the order the server received them.
            if (request.params.containsKey("ptid")) {
                beats.add(request);
            }
        }
        return beats;
    }

    /** The interval passes: the next heartbeat goes and its answer comes. */
    private void nextBeat() throws Exception {
        int sent = beats().size();
        // 300 seconds of main-looper time is the interval these tests use; it then waits for a new
        // beat and idles so its answer is handled.
        shadowOf(Looper.getMainLooper()).idleFor(300, TimeUnit.SECONDS);
        idleUntil(() -> beats().size() > sent);
        idle(5);
    }
}
