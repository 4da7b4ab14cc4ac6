/*
 * Shows the game protocol popup through SessionCleaner.showProtocol and checks the player's
 * choices against the stub server, which records the protocol version agreed for each device. Each
 * showProtocol call appends the callback's code and message to results, so tests read outcomes by
 * index. agreed() reads the device identifier from the saved device JSON and asks the server which
 * version that device agreed to, or gets null.
 */
package cn.m4399.operate;

import android.os.Process;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

import java.util.ArrayList;
import java.util.List;

import cn.m4399.operate.provider.AccountProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The game protocol popup a game shows before init, and the agreement the server keeps. */
@RunWith(RobolectricTestRunner.class)
public class StartupProtocolTest extends SdkTestSupport {
    /**
     * Filled by the protocol callback as "code message", in call order; it stays empty when the
     * callback never fires.
     */
    private final List<String> results = new ArrayList<>();

    private void showProtocol() {
        SessionCleaner.showProtocol(activity, new OperateConfig().setGameKey("game-protocol"),
                (code, message) -> results.add(code + " " + message));
    }

    private String agreed() {
        // A JSONException is turned into an AssertionError so the method can run inside idleUntil
        // lambdas and still fail the test.
        try {
            return server.startup.agreedProtocol(
                    new JSONObject(AccountProvider.getInstance().getDevice()).getString("DEVICE_IDENTIFIER"));
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void acceptedProtocolIsAgreedAndNotShownAgain() throws Exception {
        server.startup.publishProtocol(2);
        showProtocol();
        assertEquals("Game protocol 2", text(shownDialog("Accept"), "m4399_id_tv_message"));
        tap("Accept");
        // The callback fires on Accept with code 0, before the agreement reaches the server.
        assertEquals("0 Accept", results.get(0));
        // Waits for both effects of Accept: the server's agreement record and the version saved
        // locally under key_game_protocol_version.
        idleUntil(() -> agreed() != null && Prefs.getInt("key_game_protocol_version", 0) != 0);
        assertEquals("2", agreed());
        assertEquals(2, Prefs.getInt("key_game_protocol_version", 0));

        // With version 2 already agreed, the second show is expected to skip the popup and report
        // "0 success".
        showProtocol();
        idleUntil(() -> results.size() > 1);
        assertEquals("0 success", results.get(1));
    }

    @Test
    public void declinedProtocolAsksAgainThenLeavesTheGame() throws Exception {
        server.startup.publishProtocol(1);
        showProtocol();
        // Decline asks again; Read again reopens the protocol; a second Decline followed by Leave
        // kills the process without ever calling back.
        tap("Decline");
        assertEquals("You can only play after accepting the protocol.", text(shownDialog("Read again"), "m4399_id_tv_message"));
        tap("Read again");
        tap("Decline");
        tap("Leave");
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertTrue(results.isEmpty());
    }

    @Test
    public void agreementLostOnTheNetworkIsResent() throws Exception {
        server.startup.publishProtocol(3);
        // The agreement request cannot reach the server, yet the Accept callback still fires and
        // no agreement is recorded.
        server.startup.setAgreeUnreachable(true);
        showProtocol();
        tap("Accept");
        idle(20);
        assertEquals("0 Accept", results.get(0));
        assertNull(agreed());

        server.startup.setAgreeUnreachable(false);
        // With the network back, retryShowProtocol is expected to resend the lost agreement for
        // version 3.
        SessionCleaner.retryShowProtocol();
        idleUntil(() -> agreed() != null);
        assertEquals("3", agreed());
    }

    @Test
    public void agreementLostBeforeTheGameClosedIsAskedForAgain() throws Exception {
        server.startup.publishProtocol(3);
        server.startup.setAgreeUnreachable(true);
        showProtocol();
        tap("Accept");
        idle(20);
        server.startup.setAgreeUnreachable(false);

        // In a fresh process the unsent agreement is not resent on its own; the popup is shown
        // again and a new Accept records version 3.
        newProcess();
        showProtocol();
        tap("Accept");
        idleUntil(() -> agreed() != null);
        assertEquals("3", agreed());
    }
}
