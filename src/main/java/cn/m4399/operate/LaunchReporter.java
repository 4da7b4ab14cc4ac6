package cn.m4399.operate;

/**
 * Reports a step of the game's launch (such as "APP_DID_FINISH_LAUNCHING") as a stats event.
 */
public class LaunchReporter {
    public static void report(String event) {
        // The event goes with an empty string as its data.
        StatsReporter.send(event, "");
    }
}
