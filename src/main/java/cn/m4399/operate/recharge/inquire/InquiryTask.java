/*
 * Polls an order-status URL, spending at most the given number of tries with one HTTP request per
 * round. Each request runs on the app executor and is checked one second later on the main thread.
 * A result with code 0 or 3 ends polling and is reported once; any other code starts the next
 * round. When no tries remain, the last stored result picks the outcome: processing, a
 * no-connection message, or the parser's timeout result. remainingTries and lastResult persist
 * across rounds.
 */
package cn.m4399.operate.recharge.inquire;

import android.os.Handler;
import android.os.Looper;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppContext;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.EmptyResponse;
import cn.m4399.operate.support.network.HttpClient;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class InquiryTask {
    /**
     * Number of tries each round spends.
     */
    static final int retryStep = 1;
    /**
     * Code 2 result used when no usable reply exists, which makes polling continue.
     */
    private static final AlResult<Void> processingResult =
            new AlResult<>(2, true,
                    ResUtil.string("m4399_pay_status_processing_details"));
    private final AtomicInteger remainingTries;
    private final String inquiryUrl;
    private final InquiryParser rule;
    private final Handler handler;
    private ResultCallback<Void> callback;
    private AlResult<Void> lastResult;

    public InquiryTask(int tries, String url,
                       InquiryParser rule, ResultCallback<Void> cb) {
        remainingTries = new AtomicInteger(tries);
        inquiryUrl = url;
        this.rule = rule;
        Logger.debug("======> %s", this.toString());
        handler = new Handler(Looper.getMainLooper());

        callback = cb;
    }

    @Override
    public String toString() {
        return "Inquiry{" +
                "mInquiryUrl='" + inquiryUrl + '\'' +
                ", mRule=" + rule +
                ", mTimeout=" + remainingTries +
                '}';
    }

    public void poll() {
        final QueryTask query = new QueryTask();
        final FutureTask<AlResult<Void>> task = new FutureTask<>(query);

        // With tries 2 and replies that stay processing, the third poll call lands here and
        // reports rule.timeoutResult().
        if (remainingTries.get() <= 0) {
            // No round has finished yet, so report processing.
            if (lastResult == null) {
                lastResult = processingResult;
            } else if (lastResult.isNetworkError()) {
                lastResult = new AlResult<>(2, true,
                        ResUtil.string("m4399_network_error_no_connection"));
            } else {
                // Timeout
                lastResult = rule.timeoutResult();
            }
            callback.onResult(lastResult);
            return;
        }

        // Spent before the request is sent, so a round that times out still counts.
        remainingTries.addAndGet(-retryStep);

        // Both the response check and any re-poll happen on the main looper after one second.
        AppContext.executor().execute(task);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A request still running after a second is cancelled with interruption, and the
                // next round begins.
                if (task.isDone()) {
                    AlResult<Void> result;
                    try {
                        result = task.get();
                        // A null reply from the query is treated as still processing.
                        if (result == null) {
                            result = processingResult;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        result = processingResult;
                    }
                    lastResult = result;

                    // Determine the order is closed or not
                    if (result.code() == 0 ||
                            result.code() == 3) {
                        // Codes 0 and 3 end the inquiry; the callback is then swapped for a no-op
                        // so later rounds cannot report again.
                        callback.onResult(result);
                        // Prevent call `onResult` again and again.
                        callback = new ResultCallback<Void>() {
                            @Override
                            public void onResult(AlResult<Void> result) { /* Nothing */ }
                        };
                    } else {
                        // Inquire recursive
                        poll();
                    }
                } else {
                    task.cancel(true);
                    poll();
                }
            }
        }, pollInterval());
    }

    /**
     * A fixed one-second delay between sending a request and checking it.
     */
    private static long pollInterval() {
        return 1000L;
    }

    /**
     * Read once a second by InquiryFragment for its countdown text.
     */
    int getRemainingTries() {
        return remainingTries.get();
    }

    /**
     * Issues one GET-style request to the inquiry URL through its own client and turns the
     * response into a result. Each round creates a new QueryTask.
     */
    private class QueryTask implements Callable<AlResult<Void>> {
        private final HttpClient client;

        QueryTask() {
            client = HttpClient.create().url(inquiryUrl);
        }

        @Override
        public AlResult<Void> call() {
            EmptyResponse r = client.execute();

            // Status 0 with a JSON body goes to the parser. A body without JSON gives 185 and a
            // non-zero status gives 188; neither is 0 or 3, so polling continues.
            if (r.status() == 0) {
                JSONObject json = r.json();
                return json != null ? rule.parse(json) : new AlResult<>(
                        185,
                        false,
                        ResUtil.string("m4399_pay_status_processing_details"));
            } else {
                return new AlResult<>(188, false,
                        ResUtil.string("m4399_pay_status_processing_details"));
            }
        }
    }
}
