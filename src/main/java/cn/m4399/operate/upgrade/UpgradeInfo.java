package cn.m4399.operate.upgrade;

import cn.m4399.operate.support.network.ResponseParser;

import org.json.JSONObject;

/**
 * The server's answer to an upgrade check: whether a newer version of the game is out, and which.
 */
public class UpgradeInfo implements ResponseParser {
    boolean newVersion;
    String versionName;
    String url;
    String description;

    public boolean hasNewVersion() {
        return newVersion;
    }

    @Override
    public boolean isSuccess(int code, JSONObject body) {
        // The body's own "code" wins over the HTTP status, which counts only when the body has no
        // code. So answers of 10501 or 610 count as failures, even under HTTP 200.
        return body.optInt("code", code) == 200;
    }

    @Override
    public void parse(JSONObject json) {
        newVersion = json.optBoolean("has_new_version");
        // optString gives an empty string, never null, for a missing key, so the dialog's title
        // and message get "" at worst.
        versionName = json.optString("version_name");
        url = json.optString("url");
        description = json.optString("description");
    }
}
