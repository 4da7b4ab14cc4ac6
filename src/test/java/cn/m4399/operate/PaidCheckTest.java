/*
 * Tests the paid-copy check page that init opens when the server turns it on. startCheck enables
 * the switch, optionally installs the game box at a version, runs init and checks that the started
 * page shows CheckFragment. boxAnswers then finds the page's check request among the started
 * activities and feeds a result back, after which the tests read the three step rows and whether
 * init reached the game through heard.
 */
package cn.m4399.operate;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.Process;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowProcess;

import java.util.concurrent.TimeUnit;

import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.flavor.pad.CheckFragment;
import cn.m4399.operate.support.ResUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.server.PlatformServer.map;
import static stubs.server.PlatformServer.success;

/**
 * The paid-copy check at init: the page with its three steps holds init until the Game Box (another
 * program: installed here in Robolectric's package manager, its answer handed back) says the game
 * is paid.
 */
@RunWith(RobolectricTestRunner.class)
public class PaidCheckTest extends SdkTestSupport {

    private OperateActivity startCheck(String boxVersion) throws Exception {
        server.setSwitch("pad_check.enabled", true);
        // A null version leaves the box uninstalled.
        if (boxVersion != null) {
            PackageInfo box = new PackageInfo();
            box.packageName = "com.m4399.gamecenter";
            box.versionName = boxVersion;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(box);
        }
        init("game-paid");
        OperateActivity page = startedPage();
        assertTrue(fragmentOf(page) instanceof CheckFragment);
        return page;
    }

    /** The game box is asked whether the game is paid, and answers with this result. */
    private void boxAnswers(OperateActivity page, int result) {
        // The request must carry the game's package; the answer comes back with result code -1,
        // which is Activity.RESULT_OK, and the result, report URL and uid as extras.
        ShadowActivity.IntentForResult asked = paidCheckAsked(page);
        assertEquals(page.getPackageName(), asked.intent.getStringExtra("game_package"));
        shadowOf(page).receiveResult(asked.intent, -1, new Intent().putExtra("result", result)
                .putExtra("report_url", server.origin() + "/pad/report").putExtra("uid", "1001"));
    }

    /** The game box's paid check the page asked for, or null. */
    private static ShadowActivity.IntentForResult paidCheckAsked(OperateActivity page) {
        // Drains the queue of activities started for a result, skipping other ones; since they are
        // consumed, a later call only sees newer starts.
        for (ShadowActivity.IntentForResult started; (started = shadowOf(page).getNextStartedActivityForResult()) != null; ) {
            if ("com.m4399.gamecenter.action.CHECK_GAME_PAID".equals(started.intent.getAction())) {
                return started;
            }
        }
        return null;
    }

    private static String step(OperateActivity page, int index, String idName) {
        // Rows are indexed from 0; in these tests index 1 is the game box step and 2 the purchase
        // step.
        LinearLayout steps = (LinearLayout) page.findViewById(ResUtil.id("m4399_pad_id_ll_item"));
        return ((TextView) steps.getChildAt(index).findViewById(ResUtil.id(idName))).getText().toString();
    }

    @Test
    public void paidGameIsReportedAndInitGoesOn() throws Exception {
        // The report endpoint answers success with the uid it received.
        server.handle("/pad/report", request -> success(map("uid", request.param("uid"))));
        OperateActivity page = startCheck("6.3.0.37");
        assertEquals(ResUtil.getString("m4399_pad_installed_game_box"), step(page, 1, "m4399_pad_tv_title"));
        // Twenty idle rounds with no init entry in heard show init is held until the box answers.
        idle(20);
        assertTrue(heard.isEmpty());

        // Result 3 marks the game paid: the purchase step reads purchased, and three clock seconds
        // later the page finishes and init reaches the game.
        boxAnswers(page, 3);
        assertEquals(ResUtil.getString("m4399_pad_purchased_this_game"), step(page, 2, "m4399_pad_tv_title"));
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        waitHeard(1);

        assertTrue(page.isFinishing());
        assertEquals("init false ", heard.get(0));
        // The report is sent asynchronously; it must carry uid 1001 and the game's package.
        idleUntil(() -> server.received().stream().anyMatch(r -> "1001".equals(r.param("uid"))));
        assertTrue(server.received().stream().anyMatch(r -> "1001".equals(r.param("uid"))
                && page.getPackageName().equals(r.param("package"))));
    }

    @Test
    public void missingOrOldBoxIsToBeInstalledFirst() throws Exception {
        OperateActivity page = startCheck(null);
        assertEquals(ResUtil.getString("m4399_pad_not_installed_game_box"), step(page, 1, "m4399_pad_tv_title"));
        assertEquals(ResUtil.getString("m4399_pad_install_now"), step(page, 1, "m4399_pad_tv_set_action"));
        assertNull(paidCheckAsked(page));
        LinearLayout steps = (LinearLayout) page.findViewById(ResUtil.id("m4399_pad_id_ll_item"));
        for (int i = 0; i < 3; i++) {
            // Each of the three rows is 56 dp tall.
            assertEquals(ResUtil.dpToPx(56), steps.getChildAt(i).getHeight());
        }

        PackageInfo old = new PackageInfo();
        old.packageName = "com.m4399.gamecenter";
        old.versionName = "3.0";
        // Installing version 3.0 and pausing and resuming the page makes it check again; it now
        // asks for an upgrade and still sends no paid check.
        shadowOf(page.getPackageManager()).installPackage(old);
        pageController.pause().resume();
        assertEquals(ResUtil.getString("m4399_pad_game_box_version_is_lower"), step(page, 1, "m4399_pad_tv_title"));
        assertEquals(ResUtil.getString("m4399_pad_upgrade_now"), step(page, 1, "m4399_pad_tv_set_action"));
        assertNull(paidCheckAsked(page));
        idle(20);
        assertTrue(heard.isEmpty());
    }

    @Test
    public void unpaidGameKeepsThePlayerOnThePageWithThePurchaseAction() throws Exception {
        OperateActivity page = startCheck("6.3.0.37");
        // Result 2 marks the game unpaid; the purchase action opens the game's detail link, and
        // the page stays open with init held.
        boxAnswers(page, 2);
        assertEquals(ResUtil.getString("m4399_pad_un_purchase"), step(page, 2, "m4399_pad_tv_title"));

        LinearLayout steps = (LinearLayout) page.findViewById(ResUtil.id("m4399_pad_id_ll_item"));
        steps.getChildAt(2).findViewById(ResUtil.id("m4399_pad_tv_set_action")).performClick();
        assertEquals("m4399://gameDetail?package=" + page.getPackageName(),
                shadowOf(page).getNextStartedActivity().getDataString());
        idle(20);
        assertFalse(page.isFinishing());
        assertTrue(heard.isEmpty());
    }

    @Test
    public void backOnTheCheckQuitsTheGame() throws Exception {
        OperateActivity page = startCheck("6.3.0.37");
        // Back on the check page kills the process without init ever being reported.
        page.onBackPressed();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertTrue(heard.isEmpty());
    }
}
