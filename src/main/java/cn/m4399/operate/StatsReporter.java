/*
 * Every public entry point ends in send(), which posts one event to the stats address. It sends
 * the event number as its decimal string, the game key and SDK version from AppContext, the
 * account provider's device, and the current time. reportExtra and trackWithData are plain aliases
 * of report(event, data).
 */
package cn.m4399.operate;

import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppContext;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.EmptyResponse;
import cn.m4399.operate.support.network.HttpClient;

/**
 * Counts SDK events (a page opened, an action run) for the platform's statistics: each report
 * sends one event, with optional data, to the stats service. The answer is not used.
 */
public class StatsReporter {
    private static final String STATS_URL = "https://stats.example/c.jpg";

    public static void report(int event) {
        // An event without data still sends the data parameter, as an empty string.
        report(event, "");
    }

    public static void report(int event, String data) {
        send(String.valueOf(event), data);
    }

    public static void reportExtra(int event, String data) {
        report(event, data);
    }

    public static void trackWithData(int event, String data) {
        report(event, data);
    }

    /**
     * Package-private and takes the event as a string, so code in this package can send an event
     * name that is not a number.
     */
    static void send(String event, String data) {
        AppContext app = AppContext.getInstance();
        HttpClient.getInstance().url(STATS_URL)
                .param("time", String.valueOf(System.currentTimeMillis()))
                .param("project", "operate")
                .param("game_key", app.gameKey)
                .param("sdk_version", app.sdkVersion)
                .param("device", AccountProvider.getInstance().getDevice())
                .param("event", event)
                .param("data", data)
                .param("platform", "android")
                .execute(new ResultCallback<EmptyResponse>() {
                    // Intentionally empty: neither success nor failure is logged or passed on.
                    @Override
                    public void onResult(AlResult<EmptyResponse> result) {
                    }
                });
    }
}
