/*
 * Asks the server for the login notice and shows it in a one-button dialog. The request carries
 * the device id, the current user's state and the fixed key. Notice decides whether the answer
 * counts as a success and reads its fields. The callback then shows the dialog on whatever
 * activity the provider holds at that moment. Nothing is shown when the request fails, the answer
 * fails validation, or that activity is no longer alive.
 */
package cn.m4399.operate.account.notice;

import android.app.Activity;
import android.content.DialogInterface;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;

import cn.m4399.operate.ResponseValidator;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.support.ActivityChecker;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.network.HttpClient;
import cn.m4399.operate.support.network.ResponseParser;

/**
 * Shows the notice the platform has for a player who just logged in: the label "sdk_login_notice"
 * of label-index, asked for with the new user's state. Nothing is shown when the server has none.
 */
public class NoticeManager {
    private static final String labelIndexUrl = "https://m.sdkapi.example/openapiv2/label-index.html";

    /**
     * Built eagerly when the class loads; getInstance returns this one shared object.
     */
    private static final NoticeManager instance = new NoticeManager();

    public static NoticeManager getInstance() {
        return instance;
    }

    /**
     * Expects a logged-in user, since getUser().state is read with no null check. Each call sends
     * a new request, so two calls can show two dialogs.
     */
    public void show() {
        final AccountProvider provider = AccountProvider.getInstance();
        HashMap<String, String> params = new HashMap<>();
        params.put("device", provider.deviceId());
        params.put("state", provider.getUser().state);
        params.put("key", "sdk_login_notice");

        HttpClient.getInstance().url(labelIndexUrl).params(params)
                .execute(Notice.class, new ResultCallback<Notice>() {
                    @Override
                    public void onResult(AlResult<Notice> result) {
                        // The activity is read when the answer arrives, not when the request
                        // starts, because the player may have moved to another screen in the
                        // meantime.
                        Activity activity = provider.getActivity();
                        // Returns before data() is read, so a failed result never reaches the
                        // null-prone fields below. A finished activity cannot host the dialog.
                        if (!result.success() || !ActivityChecker.isAlive(activity)) {
                            return;
                        }
                        Notice notice = result.data();
                        // The content goes in as the constructor's extra argument, not through the
                        // builder.
                        new ConfirmDialog(activity, new AbsDialog.Builder()
                                .title(notice.title)
                                .positive(notice.buttonName, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The button only closes the dialog; no result is reported
                                        // anywhere.
                                        dialog.dismiss();
                                    }
                                }), notice.content).show();
                    }
                });
    }

    /** A label: code 200 with a non-empty result {title, content, buttons[0].name}. */
    private static class Notice implements ResponseParser {
        String title;
        String content;
        String buttonName;

        @Override
        public boolean isSuccess(int code, JSONObject body) {
            // Succeeds only when "code" is 200 and "result" is not empty. Anything else reaches
            // onResult as a failure.
            return new ResponseValidator()
                    .expect(200, "code")
                    .nonEmpty("result")
                    .validate(body);
        }

        @Override
        public void parse(JSONObject json) {
            // optString gives "" for a missing key, so title and content are never null.
            title = json.optString("title");
            content = json.optString("content");
            JSONArray buttons = json.optJSONArray("buttons");
            // A missing buttons array or an empty one gives a null button. buttonName then falls
            // back to "".
            JSONObject button = buttons == null ? null : buttons.optJSONObject(0);
            buttonName = button == null ? "" : button.optString("name");
        }
    }
}
