/*
 * Stand-in for the platform's video publish check: video-shareCheck.html tells a logged-in player
 * the shortest recording the game box's publish page takes for the game, and the message that says
 * so; the shortest length is the one a test set, five seconds unless it set another.
 */
package stubs.server;

import java.util.Map;

import static stubs.server.PlatformServer.answer;
import static stubs.server.PlatformServer.failure;
import static stubs.server.PlatformServer.map;

public class VideoEndpoints {
    private final PlatformServer server;
    private volatile int minSeconds = 5;

    VideoEndpoints(PlatformServer server) {
        this.server = server;
        server.handle("/openapiv2/video-shareCheck.html", this::shareCheck);
    }

    public void setMinSeconds(int seconds) {
        minSeconds = seconds;
    }

    private Map<String, Object> shareCheck(PlatformServer.Request request) {
        PlatformServer.Account account = server.byState(request.param("state"));
        if (account == null || !account.uid.equals(request.param("uid"))) {
            return failure(10801, "Log in to publish");
        }
        int seconds = minSeconds;
        return answer(200, "success", map("min_seconds", seconds,
                "message", "Videos of " + request.param("gamekey") + " need " + seconds + " seconds at least"));
    }
}
