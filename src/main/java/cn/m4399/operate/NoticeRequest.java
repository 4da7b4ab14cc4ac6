package cn.m4399.operate;

import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.HttpClient;

/** Asks for the platform's current notice to the player: its "time", "title", "content" and "url". */
class NoticeRequest {
    private static final String NOTICE_URL = "https://m.api.example/openapiv2/notice-index.html";

    /**
     * The game's config must be set first, because the game key is read from it.
     */
    void load(ResultCallback<ActivatedResult> callback) {
        HttpClient.getInstance().url(NOTICE_URL)
                .param("game_key", OperateCenter.getInstance().getConfig().getGameKey())
                .param("device", AccountProvider.getInstance().getDevice())
                .execute(ActivatedResult.class, callback);
    }
}
