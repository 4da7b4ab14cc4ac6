/*
 * Fetches a mark for an order from the pay server and hands it to the callback as a plain string.
 * The request sends the given params plus the mark, which is empty when null. MarkAnswer counts
 * the answer as a success when the body's code, or the HTTP code if the body has none, is 200.
 */
package cn.m4399.operate.recharge.order.post;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.HttpClient;
import cn.m4399.operate.support.network.ResponseParser;

import org.json.JSONObject;

import java.util.Map;

/** Asks the pay server for a mark when the game's order came without one. */
public class MarkRequester {
    private static final String MARK_URL = "https://pay.example/sdk_pay_mark.php";

    public void request(String mark, Map<String, String> params, final ResultCallback<String> callback) {
        HttpClient.getInstance().url(MARK_URL).params(params).param("mark", mark == null ? "" : mark)
                .execute(MarkAnswer.class, new ResultCallback<MarkAnswer>() {
                    @Override
                    public void onResult(AlResult<MarkAnswer> result) {
                        // Keeps the answer's code, success flag and message; the mark is null on
                        // failure.
                        callback.onResult(new AlResult<>(result, result.success() ? result.data().mark : null));
                    }
                });
    }

    private static class MarkAnswer implements ResponseParser {
        String mark;

        @Override
        public boolean isSuccess(int code, JSONObject body) {
            return body.optInt("code", code) == 200;
        }

        @Override
        public void parse(JSONObject json) {
            mark = json.optString("mark");
        }
    }
}
