package cn.m4399.operate.example;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import stubs.server.PlatformServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the example game under Robolectric (the only way to host an Activity on the JVM) against
 * the platform server stand-in, and prints what the SDK told the game.
 * Run: mvn -q test -Dtest=ExampleMain -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleMain {
    private static final List<String> heard = new ArrayList<>();

    static synchronized void heard(String line) {
        heard.add(line);
    }

    private static synchronized int heardCount() {
        return heard.size();
    }

    @Test
    public void run() throws Exception {
        PlatformServer server = PlatformServer.start(0);
        System.setProperty("operate.server", server.origin());
        System.out.println("[example] platform server stand-in at " + server.origin());
        try {
            Robolectric.buildActivity(ExampleGameActivity.class).setup();
            waitFor(1);
        } finally {
            server.stop();
            System.clearProperty("operate.server");
        }
    }

    /** Runs the main looper until the game has heard this many results, or 10 s pass. */
    private static void waitFor(int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (heardCount() < count && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        if (heardCount() < count) {
            System.out.println("[example] no answer from the SDK within 10 s");
        }
    }
}
