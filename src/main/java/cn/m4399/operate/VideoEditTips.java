/*
 * Sends the game key and the current user's login state to the tips address, and the answer is
 * parsed into Data for the callback.
 */
package cn.m4399.operate;

import org.json.JSONObject;

import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.HttpClient;
import cn.m4399.operate.support.network.ResponseParser;

/** The video editor's tips for the logged-in player, from the platform. */
public class VideoEditTips {
    private static final String TIPS_URL = "https://m.api.example/openapiv2/videoEdit-tips.html";

    public static class Data implements ResponseParser {
        public String text;

        @Override
        public boolean isSuccess(int code, JSONObject body) {
            // The HTTP status argument is ignored here; only the body is checked, by a
            // ResponseValidator set to expect 200 under code.
            return new ResponseValidator().expect(200, "code").validate(body);
        }

        @Override
        public void parse(JSONObject json) {
            // A missing text field gives an empty string, since optString returns "" for absent
            // keys.
            text = json.optString("text");
        }
    }

    public static void load(ResultCallback<Data> callback) {
        // When no user is set, an empty state is sent instead of dereferencing null.
        UserModel user = AccountProvider.getInstance().getUser();
        HttpClient.getInstance().url(TIPS_URL)
                .param("game_key", OperateCenter.getInstance().getConfig().getGameKey())
                .param("state", user == null ? "" : user.state)
                .execute(Data.class, callback);
    }
}
