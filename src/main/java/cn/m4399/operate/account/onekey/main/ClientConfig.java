package cn.m4399.operate.account.onekey.main;

import org.json.JSONObject;

/**
 * The game's one-key login settings in the SDK config ("onekey"): each carrier's app id and key
 * and the platform's address that verifies its tokens. Missing keys leave the carrier off.
 */
public class ClientConfig {
    /**
     * "" until parse runs. An empty value means that setting is absent.
     */
    private String cmId = "";
    private String cmKey = "";
    private String cmApi = "";
    private String ctKey = "";
    private String ctSecret = "";
    private String ctApi = "";

    /**
     * Every key is read anew. One missing from json becomes "" and replaces any earlier value, so
     * only the last json parsed counts.
     */
    public void parse(JSONObject json) {
        cmId = json.optString("cm_id");
        cmKey = json.optString("cm_key");
        cmApi = json.optString("cm_api");
        ctKey = json.optString("ct_key");
        ctSecret = json.optString("ct_secret");
        ctApi = json.optString("ct_api");
    }

    public String cmId() {
        return cmId;
    }

    public String cmKey() {
        return cmKey;
    }

    public String cmApi() {
        return cmApi;
    }

    public String ctKey() {
        return ctKey;
    }

    public String ctSecret() {
        return ctSecret;
    }

    public String ctApi() {
        return ctApi;
    }
}
