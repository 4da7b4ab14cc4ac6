package cn.m4399.operate.cloud.archive;

import org.json.JSONObject;

import cn.m4399.operate.support.network.ResponseParser;

/** An archive answer: the encrypted data (Base64) and the server's signature over that text. */
class SignedPayload implements ResponseParser {
    private String data;
    private String signature;

    @Override
    public boolean isSuccess(int code, JSONObject body) {
        // The body's own "code" wins over the HTTP code, and only 200 counts. HTTP 200 with body
        // code 500 is a failure.
        return body.optInt("code", code) == 200;
    }

    @Override
    public void parse(JSONObject json) {
        // Missing fields become empty strings, not null.
        data = json.optString("data");
        signature = json.optString("signature");
    }

    String getData() {
        return data;
    }

    String getSignature() {
        return signature;
    }
}
