package cn.m4399.operate;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * The China Mobile SDK's token answer. Its result code "103000" is success (code 0); the player
 * leaving the page ("200020") or switching to another way ("200060") become 80200 and 80201.
 */
class CmTokenResult {
    int code;
    String message;
    String accessToken;

    static CmTokenResult parse(JSONObject json) {
        CmTokenResult result = new CmTokenResult();
        String resultCode = json.optString("resultCode");
        result.message = json.optString("desc");
        result.accessToken = json.optString("token");
        if ("103000".equals(resultCode)) {
            result.code = 0;
        } else if ("200020".equals(resultCode)) {
            result.code = 80200;
        } else if ("200060".equals(resultCode)) {
            result.code = 80201;
        } else {
            try {
                // Other codes keep their number, e.g. "103111" stays 103111. An empty or
                // non-numeric code becomes 80000.
                result.code = Integer.parseInt(resultCode);
            } catch (NumberFormatException e) {
                result.code = 80000;
            }
        }
        return result;
    }

    boolean isSuccess() {
        // Code 0 with an empty token is still a failure.
        return code == 0 && !TextUtils.isEmpty(accessToken);
    }

    /** The SDK's own failures (2xxxxx) leave its page useless; a carrier's refusal may be tried again. */
    boolean needsClosePage() {
        // 80200 and 80201 fall outside this range, so leaving or switching doesn't count as the
        // SDK failing.
        return code >= 200000 && code < 300000;
    }
}
