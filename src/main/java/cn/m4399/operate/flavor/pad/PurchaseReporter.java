package cn.m4399.operate.flavor.pad;

import android.content.Context;
import android.text.TextUtils;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.EmptyResponse;
import cn.m4399.operate.support.network.HttpClient;

/**
 * Tells the address the Game Box returned with a "purchased" answer that this player (uid) has
 * the game (package) on this device. Nothing is sent without an address.
 */
class PurchaseReporter {
    /**
     * Null or empty until set. In that state report sends nothing.
     */
    private String reportUrl;
    private String uid;

    void setReportUrl(String reportUrl) {
        this.reportUrl = reportUrl;
    }

    void setUid(String uid) {
        this.uid = uid;
    }

    void report(Context context) {
        if (TextUtils.isEmpty(reportUrl)) {
            return;
        }
        HttpClient.post().url(reportUrl)
                .param("uid", uid)
                .param("package", context.getPackageName())
                .send(new ResultCallback<EmptyResponse>() {
                    @Override
                    public void onResult(AlResult<EmptyResponse> result) {
                        // The answer is only logged. A failed report is not sent again.
                        Logger.debug("Purchase report: %d %s", result.code(), result.message());
                    }
                });
    }
}
