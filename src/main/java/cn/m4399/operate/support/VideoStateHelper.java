package cn.m4399.operate.support;

/**
 * The state ("paused" or "playing") the page's video was in before it went full screen, so the
 * page can get it back afterwards.
 */
public class VideoStateHelper {
    private static final String PAUSED = "paused";
    private static final String PLAYING = "playing";
    private static String recorded = "";

    public static void record(String state) {
        // Null is kept as empty, so the recorded state is never null and matches neither paused
        // nor playing.
        recorded = state == null ? "" : state;
    }

    public static String recordedState() {
        return recorded;
    }

    public static boolean wasPaused(String state) {
        return PAUSED.equals(state);
    }

    public static boolean wasPlaying(String state) {
        return PLAYING.equals(state);
    }
}
