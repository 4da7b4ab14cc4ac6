package cn.m4399.operate;

import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.HttpClient;

import org.json.JSONObject;

/**
 * Loads the launch-action config: the download (url, title, prompt, button texts, package) that a
 * pending box-launch action falls back to. The last config loaded stays in {@link #config}.
 */
public class ConfigLoader {
    private static final String CONFIG_URL = "https://api.example/openapiv2/enter-config.html";

    /**
     * Starts as an empty object, not null, so a failed first load hands the callback an empty
     * config.
     */
    static JSONObject config = new JSONObject();

    /**
     * The callback gets the loaded config, or on failure the one kept before.
     */
    static void load(final ResultCallback<JSONObject> callback) {
        HttpClient.getInstance().url(CONFIG_URL)
                .param("device", AccountProvider.getInstance().getDevice())
                .execute(ActivatedResult.class, new ResultCallback<ActivatedResult>() {
                    @Override
                    public void onResult(AlResult<ActivatedResult> result) {
                        if (result.success()) {
                            // Replaced only on success; a failure keeps the previous config.
                            config = result.data().getJson();
                        }
                        // Called on success and failure alike, always with the kept config as
                        // data.
                        callback.onResult(new AlResult<>(result, config));
                    }
                });
    }
}
