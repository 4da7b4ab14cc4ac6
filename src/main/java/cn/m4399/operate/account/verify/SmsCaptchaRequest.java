/*
 * Makes the two HTTP calls of the SMS flow. loadCaptcha fetches a captcha id and a Base64 image
 * for the device, and sendSms submits the typed image code with that id, the encoded phone and the
 * device to request an SMS. Outcomes go to the SmsCaptchaCallback given at construction. captchaId
 * is the state shared between the two calls: sendSms relies on an earlier successful loadCaptcha,
 * and each later load replaces the id that the next send uses.
 */
package cn.m4399.operate.account.verify;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import cn.m4399.operate.ActivatedResult;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.provider.ParamEncoder;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.HttpClient;

import org.json.JSONObject;

class SmsCaptchaRequest {
    private static final String EMPTY = "";
    private static final String SMS_URL = "https://m.api.example/openapiv2/oauth-smPhoneSms.html";
    private static final String CAPTCHA_URL = "https://m.api.example/openapiv2/oauth-captcha.html";

    private final SmsCaptchaCallback callback;

    /**
     * Null until the first successful captcha load; each later success overwrites it.
     */
    private String captchaId;

    SmsCaptchaRequest(SmsCaptchaCallback callback) {
        this.callback = callback;
    }

    void loadCaptcha(String uid) {
        HttpClient.getInstance()
                .url(CAPTCHA_URL)
                .param("device", AccountProvider.getInstance().deviceId(uid))
                .execute(ActivatedResult.class,
                        new ResultCallback<ActivatedResult>() {
                            @Override
                            public void onResult(AlResult<ActivatedResult> alResult) {
                                // Only code 200 counts as loaded; any other code passes the server
                                // message to onLoadFailed.
                                if (alResult.code() == 200) {
                                    JSONObject json = alResult.data().getJson();
                                    captchaId = json.optString("captcha_id");
                                    // optString gives an empty string for a missing key.
                                    // BitmapFactory.decodeByteArray returns null when the bytes
                                    // are not an image, so onImage may receive null.
                                    final byte[] imageBytes = Base64.decode(json.optString("image"), Base64.DEFAULT);
                                    final Bitmap image = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                                    callback.onImage(image);
                                } else {
                                    callback.onLoadFailed(alResult.message());

                                }
                            }
                        });
    }

    void sendSms(String imgCode, String phone, String uid) {
        // A null or empty code is sent as an empty string, so the parameter always has a value.
        if (imgCode == null || imgCode.isEmpty()) {
            imgCode = EMPTY;
        }

        HttpClient.getInstance()
                .url(SMS_URL)
                .param("device", AccountProvider.getInstance().deviceId(uid))
                .param("captcha_id", captchaId)
                .param("captcha_code", imgCode)
                .param("phone", ParamEncoder.encode(EMPTY, phone))
                .execute(ActivatedResult.class, new ResultCallback<ActivatedResult>() {
                    @Override
                    public void onResult(AlResult<ActivatedResult> alResult) {
                        int err = alResult.code();
                        // 200 means the SMS was sent, and 10211 means a bad phone number, reported
                        // with the local string instead of the server text. Any other code passes
                        // the server message to onVerifyFailed.
                        if (err == 200) {
                            callback.onSuccess();
                        } else if (err == 10211) {
                            callback.onPhoneError(ResUtil.getString(ResUtil.string("m4399_ope_verify_sms_phone_number_err_text")));
                        } else {
                            callback.onVerifyFailed(alResult.message());
                        }
                    }
                });
    }

    public interface SmsCaptchaCallback {

        void onImage(Bitmap image);

        /**
         * Called only for code 10211; the dialog closes after it.
         */
        void onPhoneError(String message);

        void onLoadFailed(String message);

        void onVerifyFailed(String message);

        void onSuccess();
    }
}
