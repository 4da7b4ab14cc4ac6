/*
 * Builds one startup report to the stats address: the SDK version, the game key from the SDK
 * config, and the account provider's udid and device id, with the current time in epoch
 * milliseconds as a decimal string. The callback only checks whether the answer succeeded.
 */
package cn.m4399.operate;

import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.EmptyResponse;
import cn.m4399.operate.support.network.HttpClient;

/**
 * Reports to the platform's stats server that the SDK started up for this game on this device.
 */
class StatReporter {
    private static final String STATS_URL = "https://stats.example/c.jpg";

    /** Sends the start-up mark; a failed report is only logged. */
    public void report() {
        // Uses the same stats address as StatsReporter, but marks the report with mark=startup
        // instead of an event number; project and platform are fixed strings.
        HttpClient.getInstance().url(STATS_URL)
                .param("time", String.valueOf(System.currentTimeMillis()))
                .param("sdk_version", AccountProvider.SDK_VERSION)
                .param("project", "operate")
                .param("game_key", OperateCenter.getInstance().getConfig().getGameKey())
                .param("mark", "startup")
                .param("udid", AccountProvider.getInstance().getUdid())
                .param("device", AccountProvider.getInstance().deviceId())
                .param("platform", "android")
                .execute(new ResultCallback<EmptyResponse>() {
                    @Override
                    public void onResult(AlResult<EmptyResponse> result) {
                        // A successful answer is ignored, and the outcome never reaches the caller
                        // of report().
                        if (!result.success()) {
                            Logger.warn("Startup stat not sent: %s", result.message());
                        }
                    }
                });
    }
}
