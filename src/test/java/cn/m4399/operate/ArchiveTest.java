/*
 * Robolectric tests of the cloud archive API against a stub server, after a login whose uid and
 * state fill the shared query. Each API call runs on another thread through offMain. The tests
 * cover saving, listing and reading slots, the server's error codes, an answer signed with another
 * key and a stopped server.
 */
package cn.m4399.operate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.security.SignatureException;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;

import cn.m4399.operate.account.AccountActions;
import cn.m4399.operate.cloud.archive.ArchiveApi;
import cn.m4399.operate.cloud.archive.ArchiveQuery;
import cn.m4399.operate.cloud.archive.CloudArchiveResponseFailedException;
import cn.m4399.operate.support.ResUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** A game keeps a logged-in player's saves in the cloud archive, off its main thread as the calls block. */
@RunWith(RobolectricTestRunner.class)
public class ArchiveTest extends SdkTestSupport {
    private ArchiveApi api;
    private final ArchiveQuery query = new ArchiveQuery();

    /**
     * Runs before each test; the ArchiveApi holds the stub archive's public key, which
     * signWithAnotherKey later makes wrong for its answers.
     */
    @Before
    public void logIn() throws Exception {
        server.addAccount("1001", "Ann");
        init("game-archive");
        waitHeard(1);
        closed(logInFromIntercept("1001"));
        query.uid = AccountActions.getCurrentUser().getUid();
        query.state = AccountActions.getCurrentUser().getState();
        api = new ArchiveApi(server.archive.publicKey());
    }

    private static <T> T offMain(Callable<T> call) throws Exception {
        try {
            // A new single-thread executor per call; get blocks until the call ends, and the
            // call's own exception is rethrown unwrapped so tests can catch its real type.
            return Executors.newSingleThreadExecutor().submit(call).get();
        } catch (ExecutionException e) {
            throw (Exception) e.getCause();
        }
    }

    @Test
    public void savedSlotsAreListedAndRead() throws Exception {
        // Titles with quotes and data in JSON or plain text are saved as given. The list is
        // expected in slot order with no data but a set update time; getArchive returns the data
        // of one slot.
        offMain(() -> { api.saveArchive(query, new Archive(1, "Chapter 1", 0, "{\"hp\":10}")); return null; });
        offMain(() -> { api.saveArchive(query, new Archive(2, "Chapter \"2\"", 0, "level=7")); return null; });

        List<Archive> list = offMain(() -> api.listArchives(query));
        assertEquals(2, list.size());
        assertEquals(1, list.get(0).index);
        assertEquals("Chapter \"2\"", list.get(1).title);
        assertNull(list.get(1).data);
        assertTrue(list.get(0).updateTime > 0);

        Archive second = offMain(() -> api.getArchive(query, 2));
        assertEquals("level=7", second.data);
        assertEquals("{\"hp\":10}", offMain(() -> api.getArchive(query, 1)).data);
    }

    @Test
    public void unknownSlotOrRefusedRequestFailsWithTheServersCode() throws Exception {
        try {
            // Slot 9 was never saved, so a 404 is expected; a forged state is refused with 401.
            offMain(() -> api.getArchive(query, 9));
            fail();
        } catch (CloudArchiveResponseFailedException e) {
            assertEquals(404, e.code);
        }
        query.state = "state-forged";
        try {
            offMain(() -> api.listArchives(query));
            fail();
        } catch (CloudArchiveResponseFailedException e) {
            assertEquals(401, e.code);
        }
    }

    @Test
    public void answerSignedWithAnotherKeyIsRejected() throws Exception {
        // The answer's signature is made with a key other than the one the api holds, so the call
        // fails with the signature-error string.
        server.archive.signWithAnotherKey();
        try {
            offMain(() -> api.listArchives(query));
            fail();
        } catch (SignatureException e) {
            assertEquals(ResUtil.getString(ResUtil.stringId("m4399_cloud_archive_signature_error")), e.getMessage());
        }
    }

    @Test
    public void noNetworkFailsWithAnIoError() throws Exception {
        // With the server stopped the call fails with an IOException carrying the network-error
        // string.
        server.stop();
        try {
            offMain(() -> api.listArchives(query));
            fail();
        } catch (IOException e) {
            assertEquals(ResUtil.getString(ResUtil.stringId("m4399_cloud_archive_network_error")), e.getMessage());
        }
    }
}
