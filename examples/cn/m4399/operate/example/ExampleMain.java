package cn.m4399.operate.example;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import cn.m4399.operate.SdkTestSupport;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the example game under Robolectric (the only way to host an Activity on the JVM) against
 * the platform server stand-in, plays the player on the SDK's dialogs and login page, and prints
 * what the SDK told the game: init, login, logout.
 * Run: mvn -q test -Dtest=ExampleMain -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleMain extends SdkTestSupport {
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
        game = Robolectric.buildActivity(ExampleGameActivity.class).setup();
        activity = game.get();
        waitFor(1);

        System.out.println("[example] the game asks for a login; the player agrees and signs in as 1001");
        ((ExampleGameActivity) activity).login();
        tap("Agree");
        signIn(startedPage(), "1001");
        waitFor(2);

        System.out.println("[example] the game logs the player out");
        ((ExampleGameActivity) activity).logout();
        waitFor(3);
    }

    /** Runs the main looper until the game has printed this many results, or 10 s pass. */
    private static void waitFor(int count) throws InterruptedException {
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
