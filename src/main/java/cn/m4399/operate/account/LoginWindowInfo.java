package cn.m4399.operate.account;

import org.json.JSONArray;
import org.json.JSONObject;

import cn.m4399.operate.ResponseValidator;
import cn.m4399.operate.support.network.ResponseParser;

/**
 * The login window label (key sdk_login_window of label-index): the agreement text shown before a
 * login, with up to two buttons whose func is "ok", "cancel" or "kill_process". The server sends it
 * only while the window is to be shown; an answer without it means the login goes straight on.
 */
class LoginWindowInfo implements ResponseParser {
    String title;
    String content;
    String read;
    String leftText = "";
    String leftAction;
    String rightText = "";
    String rightAction;

    @Override
    public boolean isSuccess(int code, JSONObject body) {
        return new ResponseValidator()
                .equalsValue(200, "code")
                .nonEmpty("result")
                .check(body);
    }

    @Override
    public void parse(JSONObject json) {
        title = json.optString("title");
        content = json.optString("content");
        read = json.optString("read");

        // Two buttons: the first goes left and the second right; a single one goes right.
        JSONArray buttons = json.optJSONArray("buttons");
        if (buttons != null && buttons.length() > 1) {
            JSONObject left = buttons.optJSONObject(0);
            JSONObject right = buttons.optJSONObject(1);
            leftText = left.optString("name");
            leftAction = left.optString("func");
            rightText = right.optString("name");
            rightAction = right.optString("func");
        } else if (buttons != null && buttons.length() > 0) {
            JSONObject right = buttons.optJSONObject(0);
            rightText = right.optString("name");
            rightAction = right.optString("func");
        }
    }
}
