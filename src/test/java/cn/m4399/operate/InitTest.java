/*
 * Runs the SDK's init under Robolectric against the stub platform server and checks what init
 * reports, what it stores and which dialogs it shows on the way. Each test calls init with a game
 * key and then waits for the recorded messages in heard. Every path here ends with the same "init
 * false " message. An upgrade offer or a startup notice holds that message back until its dialog
 * is dismissed. A rejected config, a lost upgrade check or a repeated key still end with it.
 */
package cn.m4399.operate;

import android.app.Dialog;
import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.UncheckedIOException;

import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.support.ResUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class InitTest extends SdkTestSupport {

    @Test
    public void newPlayerIsToldNotLoggedInAndAskedToLogIn() throws Exception {
        init("game-new");
        waitHeard(1);

        assertEquals("init false ", heard.get(0));
        assertEquals("game-new", AccountProvider.getInstance().config().gameKey);
        Dialog intercept = shownDialog();
        assertEquals("Log in to play", text(intercept, "m4399_id_tv_title"));
        assertEquals("Log in", text(intercept, "m4399_id_tv_positive"));
    }

    @Test
    public void configThatCannotLoadEndsInitWithTheConfigError() throws Exception {
        // Rejecting the key makes the config load fail, so the toast carries the config error text
        // and the process is left running.
        server.rejectGame("game-rejected");
        init("game-rejected");
        waitHeard(1);

        assertEquals("init false ", heard.get(0));
        assertEquals(ResUtil.getString("m4399_ope_init_config_error"), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void newVersionIsOfferedBeforeInitGoesOn() throws Exception {
        // Integer.MAX_VALUE as the published version code means no installed version code can be
        // above it, so the offer is made.
        server.publishVersion("game-old", Integer.MAX_VALUE, "9.9");
        init("game-old");
        Dialog upgrade = shownDialog();
        // Twenty idle passes would let init finish past the dialog if it did not wait for it, so
        // heard staying empty shows that init waits.
        idle(20);
        assertTrue(heard.isEmpty());
        assertTrue(text(upgrade, "m4399_id_tv_title").contains("9.9"));

        upgrade.dismiss();
        waitHeard(1);
        assertEquals("init false ", heard.get(0));
    }

    @Test
    public void upgradeCheckLostOnTheNetworkLetsInitGoOn() throws Exception {
        // The handler throws instead of answering, as a dropped connection would, and init still
        // reports.
        server.handle("/openapiv2/upgrade-check.html", request -> {
            throw new UncheckedIOException(new IOException("connection lost"));
        });
        init("game-upgrade-lost");
        waitHeard(1);
        assertEquals("init false ", heard.get(0));
    }

    @Test
    public void startupNoticeHoldsInitUntilDismissed() throws Exception {
        server.setNotice(true, "<p>Servers down at 3</p>", "", true);
        init("game-notice");
        Dialog notice = shownDialog();
        idle(20);
        assertTrue(heard.isEmpty());
        assertTrue(notice instanceof MaintainDialog);

        notice.findViewById(ResUtil.id("m4399_ope_id_iv_close")).performClick();
        waitHeard(1);
        assertFalse(notice.isShowing());
        assertEquals("init false ", heard.get(0));
    }

    @Test
    public void secondInitWithTheSameKeyRepeatsTheResultWithoutReloading() throws Exception {
        init("game-twice");
        waitHeard(1);
        // The request count after the first init is kept so the test can check that the second
        // init sends no requests at all.
        int requests = server.received().size();

        init("game-twice");
        waitHeard(2);
        assertEquals("init false ", heard.get(1));
        assertEquals(requests, server.received().size());
    }
}
