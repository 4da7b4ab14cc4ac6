package cn.m4399.operate;

import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.HttpClient;
import cn.m4399.operate.support.network.ResponseParser;

import org.json.JSONObject;

/**
 * Asks the platform whether a recorded video may go to the game box's publish page: the server
 * answers the shortest length it takes and the message that tells the player so.
 */
public class ShareChecker {
    private static final String CHECK_URL = "https://m.api.example/openapiv2/video-shareCheck.html";

    public static class CheckResult implements ResponseParser {
        public int minSeconds;
        public String message;

        @Override
        public boolean isSuccess(int code, JSONObject body) {
            // Both the HTTP status and the body's code must be 200. A body without code reads as 0
            // and fails.
            return code == 200 && body.optInt("code") == 200;
        }

        @Override
        public void parse(JSONObject json) {
            // Reads 0 when the server leaves it out.
            minSeconds = json.optInt("min_seconds");
            message = json.optString("message");
        }
    }

    public static void check(ResultCallback<CheckResult> callback) {
        // Needs a logged-in user. This endpoint names the key gamekey, not game_key.
        HttpClient.getInstance().url(CHECK_URL)
                .param("gamekey", OperateCenter.getInstance().getConfig().getGameKey())
                .param("uid", String.valueOf(AccountProvider.getInstance().getUser().uid))
                .param("state", String.valueOf(AccountProvider.getInstance().getUser().state))
                .execute(CheckResult.class, callback);
    }
}
