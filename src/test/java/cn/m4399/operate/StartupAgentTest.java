/*
 * Tests PrivacyChecker, StatsReporter2 and NumberRange against the stub server and on their own.
 * The first test shows that PrivacyChecker does nothing before its own init: code checks never
 * call back, jump and detail show no dialog, and each feature flag reads false. After init with
 * game-dujia and the server's three activities, the flags turn on and the same calls act. The
 * other tests check the stat mark's request parameters, and NumberRange's matching and its search
 * for the nearest member.
 */
package cn.m4399.operate;

import android.app.Dialog;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The exclusive agent's init and the features it opens, its stat marks, and the code ranges. */
@RunWith(RobolectricTestRunner.class)
public class StartupAgentTest extends SdkTestSupport {

    @Test
    public void exclusiveAgentInitsTheGameThenOpensItsFeatures() throws Exception {
        server.setSwitch("service_settings.enabled", true);
        server.startup.addActivity("dujia", "d1", "8888");
        server.startup.addActivity("union", "u1", "1");
        server.startup.addActivity("provider", "p1", "7777");
        PrivacyChecker agent = PrivacyChecker.getInstance();
        List<String> heardCodes = new ArrayList<>();
        agent.checkDujiaActivityCode("d1", "8888", (code, message) -> heardCodes.add("dujia " + code));
        agent.checkProviderActivityCode("p1", "7777", (code, message) -> heardCodes.add("provider " + code));
        agent.jumpToDujiaActivity(activity, "");
        agent.showGameDetail(activity);
        // Ten idle rounds give any pending answer time to arrive before asserting that none came.
        idle(10);
        assertFalse(agent.isCmEnabled() || agent.isUnionEnabled() || agent.isProviderActivityEnabled()
                || agent.isDujiaListEnabled() || agent.hasProviderActivityList());
        assertTrue(heardCodes.isEmpty());
        assertNull(ShadowDialog.getLatestDialog());

        List<String> finished = new ArrayList<>();
        agent.init(activity, new OperateConfig().setGameKey("game-dujia"), () -> finished.add("init"));
        // The launch event must already have reached the server when the init callback fires, but
        // the flags are polled on their own afterwards.
        idleUntil(() -> !finished.isEmpty());
        assertTrue(server.received().stream().anyMatch(r -> "APP_DID_FINISH_LAUNCHING".equals(r.param("event"))));
        idleUntil(() -> agent.isCmEnabled() && agent.isUnionEnabled() && agent.isProviderActivityEnabled());
        assertTrue(agent.isDujiaListEnabled() && agent.hasProviderActivityList());

        // d1 was registered with 8888, so 0000 answers 10801, while p1's correct 7777 answers 0.
        // The second check waits for the first answer to keep the list order fixed.
        agent.checkDujiaActivityCode("d1", "0000", (code, message) -> heardCodes.add("dujia " + code));
        idleUntil(() -> heardCodes.size() == 1);
        agent.checkProviderActivityCode("p1", "7777", (code, message) -> heardCodes.add("provider " + code));
        idleUntil(() -> heardCodes.size() == 2);
        assertEquals("[dujia 10801, provider 0]", heardCodes.toString());

        agent.jumpToDujiaActivity(activity, "");
        Dialog list = shownDialog();
        WebView web = (WebView) list.findViewById(ResUtil.id("m4399_native_webview"));
        assertEquals(server.origin() + "/startup/activities/dujia.html", shadowOf(web).getLastLoadedUrl());
        agent.showGameDetail(activity);
        // After init, the detail call offers a dialog whose positive button reads Download, and
        // provider login answers 10901.
        assertEquals("Download", text(shownDialog("Download"), "m4399_id_tv_positive"));

        List<AlResult<Void>> login = new ArrayList<>();
        agent.startProviderLogin(activity, login::add);
        idleUntil(() -> !login.isEmpty());
        assertEquals(10901, login.get(0).code());
    }

    /**
     * A reported mark reaches the server with project "dujia" and the game key from the last init.
     */
    @Test
    public void statMarkIsSentForTheGame() throws Exception {
        init("game-stats");
        waitHeard(1);
        StatsReporter2.reportEvent(StatsReporter2.UPDATE_INSIDE_INSTALL);
        idleUntil(() -> server.received().stream().anyMatch(r -> StatsReporter2.UPDATE_INSIDE_INSTALL.equals(r.param("mark"))));
        assertTrue(server.received().stream().anyMatch(r -> StatsReporter2.UPDATE_INSIDE_INSTALL.equals(r.param("mark"))
                && "dujia".equals(r.param("project")) && "game-stats".equals(r.param("game_key"))));
    }

    /**
     * "10 - 20" includes both ends. floor gives the largest member not above the value, so 25
     * gives 20 and 5 gives NO_MATCH. ceiling gives the smallest member not below it, so 5 gives
     * 10. "5, 1,3" parses with or without spaces and in any order: floor(2) is 1, ceiling(2) is 3,
     * and ceiling(6) is NO_MATCH because 5 is the largest member.
     */
    @Test
    public void rangesMatchTheirCodesAndFindTheNearest() {
        NumberRange span = NumberRange.parse("10 - 20");
        assertTrue(span.matches(10) && span.matches(20));
        assertFalse(span.matches(21));
        assertEquals(20, span.floor(25));
        assertEquals(NumberRange.NO_MATCH, span.floor(5));
        assertEquals(10, span.ceiling(5));

        NumberRange set = NumberRange.parse("5, 1,3");
        assertTrue(set.matches(3));
        assertFalse(set.matches(2));
        assertEquals(1, set.floor(2));
        assertEquals(3, set.ceiling(2));
        assertEquals(NumberRange.NO_MATCH, set.ceiling(6));
    }
}
