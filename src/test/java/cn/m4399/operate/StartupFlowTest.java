/*
 * Drives the SDK through init against the stub platform server and checks what follows it: the
 * activation gate, its refusal, Game Box and network-failure dialogs, and the start-up ad popup.
 * Each test sets up server.startup before calling init. It then idles the main looper until the
 * server records an activation or the expected dialog shows. Dialogs come from Robolectric's list
 * of shown dialogs. The ad is found as a showing WebPopupDialog; other dialogs are found by a view
 * id they contain.
 */
package cn.m4399.operate;

import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.TimeUnit;

import cn.m4399.operate.component.HtmlFullScreenDialog;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AppContext;
import cn.m4399.operate.support.ResUtil;
import stubs.server.PlatformServer.Account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.server.PlatformServer.map;

/** The steps after start-up: the activation gate, then the start-up ad. */
@RunWith(RobolectricTestRunner.class)
public class StartupFlowTest extends SdkTestSupport {

    /** The showing dialog that has this view, once there is one, or null. */
    private Dialog dialogWith(String idName) throws InterruptedException {
        // Polls for up to 300 rounds and idles between scans, so a dialog posted later on the
        // looper is still found. It returns null instead of failing when none appears, so a caller
        // that dereferences the result fails with a NullPointerException.
        for (int i = 0; i < 300; i++) {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                // The isShowing check skips dialogs in the shown list that have since been closed.
                if (dialog.isShowing() && dialog.findViewById(ResUtil.id(idName)) != null) {
                    return dialog;
                }
            }
            idle();
        }
        return null;
    }

    /**
     * Scans once without idling, so callers wrap it in idleUntil when the ad may still be on its
     * way.
     */
    private static Dialog shownAd() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof WebPopupDialog && dialog.isShowing()) {
                return dialog;
            }
        }
        return null;
    }

    @Test
    public void allowedPlayerSeesTheCachedStartupAd() throws Exception {
        // Ad id 1 with an image file. Holding the gate keeps activation back until the image has
        // been cached, so the ad that shows later must come from the cached copy.
        server.startup.addAd("1", "spring.gif");
        server.startup.holdGate(true);
        init("game-flow");
        // Where the ad image is expected to be cached; a non-empty file means the download
        // finished.
        File cached = new File(AppContext.getContext().getExternalFilesDir(null), "special_shaped/0_shaped.gif");
        idleUntil(() -> cached.length() > 0);
        // Releasing the gate lets activation go ahead; the ad is expected only after the server
        // has recorded the activation.
        server.startup.holdGate(false);
        idleUntil(() -> !server.startup.activated().isEmpty());
        idleUntil(() -> shownAd() != null);

        ImageView ad = shownAd().findViewById(ResUtil.id("m4399_ope_id_iv_ad"));
        assertNotNull(((BitmapDrawable) ad.getDrawable()).getBitmap());
        // The ad view is expected to be 400 dp tall, converted to pixels for the running screen
        // density.
        assertEquals(ResUtil.dpToPx(400), ad.getHeight());
        ad.performClick();
        // Clicking the ad opens a page dialog, found by its return button, whose web view loads
        // the link for ad id 1.
        WebView link = (WebView) dialogWith("m4399_nav_return").findViewById(ResUtil.id("m4399_native_webview"));
        assertEquals(server.origin() + "/startup/ads/1.html", shadowOf(link).getLastLoadedUrl());
        // Cancelling the ad and idling five rounds must leave no ad popup showing.
        shownAd().cancel();
        idle(5);
        assertNull(shownAd());
    }

    @Test
    public void adWithoutAnImageIsLeftOut() throws Exception {
        // An ad whose file is a text file is expected to be dropped: after activation there is no
        // popup and the server serves no image.
        server.startup.addAd("2", "notes.txt");
        init("game-flow");
        idleUntil(() -> !server.startup.activated().isEmpty());
        idle(10);
        assertNull(shownAd());
        assertTrue(server.startup.imagesServed().isEmpty());
    }

    @Test
    public void refusedPlayerIsCheckedAgainAfterTheCountdown() throws Exception {
        // The gate refuses this device with a 2000 ms countdown and a toast action. Tapping the OK
        // button is expected to show the action's prompt.
        server.startup.setGate(false, false, 2000L, map("action_type", "toast", "action_args", map("prompt", "Opens soon")));
        server.startup.addAd("1", "spring.png");
        init("game-gate");
        Dialog gate = dialogWith("m4399_ope_id_ib_close");
        assertEquals("This game is not open to your device yet.", text(gate, "m4399_ope_id_tv_message"));
        assertEquals("Find out more", text(gate, "m4399_ope_id_btn_ok"));
        gate.findViewById(ResUtil.id("m4399_ope_id_btn_ok")).performClick();
        assertEquals("Opens soon", ShadowToast.getTextOfLatestToast());

        // The server starts allowing before the countdown ends. Advancing the looper the full 2 s
        // runs the recheck, which should close the gate dialog, activate exactly once and then
        // bring the ad.
        server.startup.setGate(true, false, null, null);
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        idleUntil(() -> shownAd() != null);
        assertFalse(gate.isShowing());
        assertEquals(1, server.startup.activated().size());
    }

    @Test
    public void closingTheGateSignsThePlayerOutAndEndsTheSteps() throws Exception {
        // A saved user for uid 1001, so init can report the player as already signed in.
        Account ann = server.addAccount("1001", "Ann");
        UserModel saved = new UserModel();
        saved.uid = ann.uid;
        saved.name = ann.name;
        saved.state = ann.state;
        saved.accessToken = ann.accessToken;
        AccountProvider.getInstance().saveUser(saved);
        server.startup.setGate(false, false, null, null);
        server.startup.addAd("1", "spring.png");
        init("game-gate");
        // Tapping Agree lets init finish; its callback, the first heard entry, reports success
        // with uid 1001.
        tap("Agree");
        waitHeard(1);
        assertEquals("init true 1001", heard.get(0));

        Dialog gate = dialogWith("m4399_ope_id_ib_close");
        // Closing the refused gate is expected to report a logout with false, close the gate and
        // stop there: no ad and no activation even after ten idle rounds.
        gate.findViewById(ResUtil.id("m4399_ope_id_ib_close")).performClick();
        waitHeard(2);
        assertEquals("logout false", heard.get(1));
        assertFalse(gate.isShowing());
        idle(10);
        assertNull(shownAd());
        assertTrue(server.startup.activated().isEmpty());
    }

    @Test
    public void playerWithoutTheBoxIsSentToGetItAndGoesOnOnceItIsThere() throws Exception {
        // The gate allows, but this test expects the Game Box confirmation to show first.
        server.startup.setGate(true, true, null, null);
        init("game-box-check");
        Dialog confirm = shownDialog("Get it");
        assertEquals("Install the Game Box to play.", text(confirm, "m4399_id_tv_message"));
        tap("Get it");
        Dialog page = dialogWith("m4399_nav_return");
        assertTrue(page instanceof HtmlFullScreenDialog);
        WebView web = (WebView) page.findViewById(ResUtil.id("m4399_native_webview"));
        assertEquals(server.origin() + "/gamebox/install.html", shadowOf(web).getLastLoadedUrl());
        // A pause and resume while the box is still missing must leave the confirmation up.
        game.pause().resume();
        idle(5);
        assertTrue(confirm.isShowing());

        PackageInfo box = new PackageInfo();
        box.packageName = "com.m4399.gamecenter";
        // Once the box package is installed, the next resume is expected to go on to activation
        // and close the confirmation.
        shadowOf(activity.getPackageManager()).installPackage(box);
        game.pause().resume();
        idleUntil(() -> !server.startup.activated().isEmpty());
        assertFalse(confirm.isShowing());
    }

    @Test
    public void gateCheckOnATroubledNetworkIsRetriedByThePlayer() throws Exception {
        // The first trouble makes the gate request unreachable, which shows the no-connection
        // message with a retry button.
        server.startup.troubleGate("unreachable");
        init("game-gate");
        String retry = ResUtil.getString(ResUtil.string("m4399_action_retry"));
        Dialog offline = shownDialog(retry);
        assertEquals(ResUtil.getString(ResUtil.string("m4399_network_error_no_connection")), text(offline, "m4399_id_tv_message"));
        // A retry under the second trouble replaces the offline dialog with the failure dialog,
        // identified by its title.
        server.startup.troubleGate("failure");
        tap(retry);
        idleUntil(() -> !offline.isShowing());
        Dialog failed = shownDialog(retry);
        assertEquals(ResUtil.getString(ResUtil.string("m4399_ea_al_result_handler_failure_dialog_title")),
                text(failed, "m4399_id_tv_title"));
        // A retry while the failure persists keeps the same failure dialog showing.
        tap(retry);
        idle(10);
        assertTrue(failed.isShowing());
        server.startup.troubleGate("");
        tap(retry);
        // The third retry is expected to reach activation and close both dialogs.
        idleUntil(() -> !server.startup.activated().isEmpty());
        assertFalse(offline.isShowing());
        assertFalse(failed.isShowing());
    }
}
