package cn.m4399.operate.provider;

import cn.m4399.operate.ActivatedResult;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.HttpClient;

/**
 * Asks for the latest message of the logged-in player: its "id" tells whether the user center
 * shows the unread mark.
 */
public class MessageRequest {
    private static final String MESSAGE_URL = "https://m.api.example/openapiv2/message-latest.html";

    /**
     * The answer reaches the callback as an ActivatedResult. The caller reads its "id" to decide
     * whether to show the unread mark.
     */
    public void request(ResultCallback<ActivatedResult> callback) {
        HttpClient.getInstance().url(MESSAGE_URL)
                .param("state", AccountProvider.getInstance().getUser().state)
                .param("device", AccountProvider.getInstance().getDevice())
                .execute(ActivatedResult.class, callback);
    }
}
