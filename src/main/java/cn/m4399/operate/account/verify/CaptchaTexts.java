/*
 * Looks up a label by key on the platform and always answers the callback with a success result,
 * so the caller never sees a failure.
 */
package cn.m4399.operate.account.verify;

import cn.m4399.operate.ActivatedResult;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.HttpClient;

/** A captcha's text from the platform's labels (its "content"), or the SDK's own when none comes. */
class CaptchaTexts {
    private static final String LABEL_URL = "https://m.api.example/openapiv2/label-index.html";

    static void load(final String key, final ResultCallback<String> callback) {
        HttpClient.getInstance().url(LABEL_URL).param("key", key).execute(ActivatedResult.class,
                new ResultCallback<ActivatedResult>() {
                    @Override
                    public void onResult(AlResult<ActivatedResult> result) {
                        // A failed request and an answer without "content" both end up as "". That
                        // empty text then selects the SDK's own captcha title string.
                        String text = result.success() ? result.data().getJson().optString("content") : "";
                        callback.onResult(new AlResult<>(AlResult.CODE_OK, true, "",
                                text.isEmpty() ? ResUtil.getString("m4399_ope_verify_captcha_title") : text));
                    }
                });
    }
}
