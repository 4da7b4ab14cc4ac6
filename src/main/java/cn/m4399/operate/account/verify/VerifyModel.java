package cn.m4399.operate.account.verify;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * The captcha an oauth answer asks for (codes 101, 103, 104): its type, the page and token of a
 * web captcha, the phone it concerns, and the server's message.
 */
public class VerifyModel implements Serializable {
    /** The web captcha page, answered through SmVerifyDialog. */
    static final String TYPE_WEB = "2";

    String type;
    String url;
    String token;
    String phone;
    String message;

    /**
     * Missing fields become empty strings. An empty type matches no captcha type, so
     * CaptchaVerifier reports the message as a failure.
     */
    public void parse(JSONObject content, String message) {
        this.message = message;
        type = content.optString("captcha_type");
        url = content.optString("captcha_url");
        token = content.optString("captcha_token");
        phone = content.optString("phone");
    }

    @Override
    public String toString() {
        // The token is left out of this text.
        return "VerifyModel{type='" + type + "', url='" + url + "', phone='" + phone + "'}";
    }
}
