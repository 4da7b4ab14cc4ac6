package cn.m4399.operate.example;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import cn.m4399.operate.SdkTestSupport;
import cn.m4399.operate.recharge.RechargeActivity;
import cn.m4399.operate.support.ResUtil;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the example game under Robolectric (the only way to host an Activity on the JVM) against
 * the platform server stand-in, plays the player on the SDK's dialogs and login page, and prints
 * what the SDK told the game: init, login, a recharge, logout.
 * Run: mvn -q test -Dtest=ExampleMain -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleMain extends SdkTestSupport {
    /**
     * Lines the game printed, in order. Callbacks may arrive off the test thread, so access goes
     * through the synchronized heard and printedCount.
     */
    private static final List<String> printed = new ArrayList<>();

    static synchronized void heard(String line) {
        printed.add(line);
    }

    private static synchronized int printedCount() {
        return printed.size();
    }

    @Test
    public void run() throws Exception {
        System.out.println("[example] platform server stand-in at " + server.origin());
        server.addAccount("1001", "Alice");
        // setup() runs onCreate, which calls init; waitFor(1) waits for onInitFinished.
        game = Robolectric.buildActivity(ExampleGameActivity.class).setup();
        activity = game.get();
        waitFor(1);

        System.out.println("[example] the game asks for a login; the player agrees and signs in as 1001");
        ((ExampleGameActivity) activity).login();
        tap("Agree");
        signIn(startedPage(), "1001");
        // waitFor counts are cumulative: 1 after init, 2 after login, 4 after the recharge (an
        // order update plus the finish), 5 after logout.
        waitFor(2);

        System.out.println("[example] the game opens the pay page; the player pays with Alipay, which answers"
                + " cancelled (its stand-in pays only for a test), and goes back to the game");
        ((ExampleGameActivity) activity).pay();
        Intent payPage = null;
        // Robolectric records the pay page's intent but doesn't start it. This drains the main
        // looper every 20 ms for up to 10 s until the intent shows up, then the page is built from
        // it.
        for (long end = System.currentTimeMillis() + 10000; payPage == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            payPage = shadowOf(activity).getNextStartedActivity();
        }
        RechargeActivity page = Robolectric.buildActivity(RechargeActivity.class, payPage).setup().get();
        // Runs 3 s of the page's posted and delayed work so it is filled before the confirm tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        page.findViewById(ResUtil.id("m4399_pay_tv_confirm")).performClick();
        View back = null;
        // The back view only appears once the pay status is shown, so this polls for it the same
        // way.
        for (long end = System.currentTimeMillis() + 10000; back == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            back = page.findViewById(ResUtil.id("m4399_pay_status_back"));
        }
        back.performClick();
        waitFor(4);

        System.out.println("[example] the game logs the player out");
        ((ExampleGameActivity) activity).logout();
        waitFor(5);
    }

    /** Runs the main looper until the game has printed this many results, or 10 s pass. */
    private static void waitFor(int count) throws InterruptedException {
        // 10 s deadline. On timeout it only prints a note, and the run goes on.
        long end = System.currentTimeMillis() + 10000;
        while (printedCount() < count && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        if (printedCount() < count) {
            System.out.println("[example] no answer from the SDK within 10 s");
        }
    }
}
