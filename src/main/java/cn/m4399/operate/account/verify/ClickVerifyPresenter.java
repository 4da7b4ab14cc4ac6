/*
 * Fetches a click-points captcha for a phone and device, keeps its id, and hands the decoded
 * picture and the words to tap to the callback. Verify then sends that id with the tapped points.
 * The id is the state the two calls share, so verify needs a successful load first and refers to
 * the last one that succeeded. Each outcome goes to exactly one callback method.
 */
package cn.m4399.operate.account.verify;

import android.graphics.Bitmap;
import android.util.Pair;

import cn.m4399.operate.ActivatedResult;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.HttpClient;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads a click-points captcha (its id, picture and the words to tap in order) and has the
 * platform check the tapped points.
 */
class ClickVerifyPresenter {
    /**
     * CaptchaVerifier matches this against the oauth answer's captcha type to open this captcha,
     * and it is also returned as the result's "type".
     */
    static final String TYPE = "3";
    private static final String CAPTCHA_URL = "https://m.api.example/openapiv2/captcha-click.html";
    private static final String CHECK_URL = "https://m.api.example/openapiv2/captcha-click-check.html";

    private final Callback callback;
    private String captchaId;

    interface Callback {
        void onVerified(RetValue result);

        void onCaptchaLoaded(Bitmap image, String contents);

        void onLoadFailed(String message);

        void onVerifyFailed(String message);
    }

    ClickVerifyPresenter(Callback callback) {
        this.callback = callback;
    }

    void loadCaptcha(String phone) {
        HttpClient.getInstance().url(CAPTCHA_URL).param("phone", phone)
                .param("device", AccountProvider.getInstance().deviceId())
                .execute(ActivatedResult.class, new ResultCallback<ActivatedResult>() {
                    @Override
                    public void onResult(AlResult<ActivatedResult> result) {
                        if (!result.success()) {
                            callback.onLoadFailed(result.message());
                            return;
                        }
                        JSONObject json = result.data().getJson();
                        // This is empty when the answer has no id. A failed load keeps the
                        // previous id, because it returns before this line.
                        captchaId = json.optString("captcha_id");
                        callback.onCaptchaLoaded(BitmapUtils.fromBase64(json.optString("image")),
                                json.optString("contents"));
                    }
                });
    }

    void verify(List<Pair<Integer, Integer>> points) {
        // The points become a JSON array of [x, y] pairs in tap order, so three taps give for
        // example [[120,45],[300,210],[88,160]]; an empty list sends [].
        JSONArray json = new JSONArray();
        for (Pair<Integer, Integer> point : points) {
            json.put(new JSONArray().put(point.first).put(point.second));
        }
        HttpClient.post().url(CHECK_URL).param("captcha_id", captchaId).param("points", json.toString())
                .execute(ActivatedResult.class, new ResultCallback<ActivatedResult>() {
                    @Override
                    public void onResult(AlResult<ActivatedResult> result) {
                        if (result.success()) {
                            // RetValue's insertion-ordered map keeps the order captcha_id, token,
                            // type.
                            callback.onVerified(new RetValue().chain("captcha_id", captchaId)
                                    .chain("token", result.data().getJson().optString("token"))
                                    .chain("type", TYPE));
                        } else if (result.isNetworkError()) {
                            // A network error gets the SDK's own text, and other failures get the
                            // server's message.
                            callback.onVerifyFailed(ResUtil.getString(ResUtil.string("m4399_ope_verify_network_err_text")));
                        } else {
                            callback.onVerifyFailed(result.message());
                        }
                    }
                });
    }
}
