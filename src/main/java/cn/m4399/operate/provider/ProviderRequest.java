package cn.m4399.operate.provider;

import cn.m4399.operate.ActivatedResult;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.HttpClient;

/**
 * Asks the platform for what it provides the logged-in player by type: the latest message the
 * floating ball prompts of ("prompt", its "id"), or a page such as the complaint list
 * ("complaintList", its "url").
 */
public class ProviderRequest {
    private static final String PROVIDER_URL = "https://m.api.example/openapiv2/provider-index.html";

    /**
     * This is the floating ball's prompt, the same as loadByType("prompt").
     */
    public void load(ResultCallback<ActivatedResult> callback) {
        loadByType("prompt", callback);
    }

    /**
     * The type only picks what the answer carries. Every type sends the same user state, game key
     * and device. The callback reads "id" or "url" from the answer, depending on the type.
     */
    public void loadByType(String type, ResultCallback<ActivatedResult> callback) {
        AccountProvider provider = AccountProvider.getInstance();
        HttpClient.getInstance().url(PROVIDER_URL)
                .param("type", type)
                .param("state", provider.getUser().state)
                .param("game_key", OperateCenter.getInstance().getConfig().getGameKey())
                .param("device", provider.getDevice())
                .execute(ActivatedResult.class, callback);
    }
}
