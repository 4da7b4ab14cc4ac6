/*
 * Parses the carrier's JSON answer into code, message and the data fields. Any parse error becomes
 * code 80001 with the exception's message instead of being thrown.
 */
package cn.m4399.operate;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * A China Telecom SDK answer: result 0 with the pre-login's number or the auth page's accessCode
 * and authCode, else the error.
 */
class AuthResult {
    String number;
    String accessCode;
    String authCode;
    private int code;
    private String message;

    static AuthResult parse(String json) {
        AuthResult result = new AuthResult();
        try {
            JSONObject answer = new JSONObject(json);
            // result is read as a string, and a missing key defaults to -1; a non-numeric value
            // throws NumberFormatException, which is caught below as 80001.
            result.code = Integer.parseInt(answer.optString("result", "-1"));
            result.message = answer.optString("msg");
            JSONObject data = answer.optJSONObject("data");
            if (data != null) {
                result.number = data.optString("number");
                result.accessCode = data.optString("accessCode");
                result.authCode = data.optString("authCode");
            }
        } catch (Exception e) {
            result.code = 80001;
            result.message = String.valueOf(e.getMessage());
        }
        return result;
    }

    /**
     * Code 0 alone is not enough, because optString gives "" for an absent key; a pre-login answer
     * that carries only number therefore does not count as success.
     */
    boolean isSuccess() {
        return code == 0 && !TextUtils.isEmpty(accessCode);
    }

    int code() {
        return code;
    }

    String message() {
        return message;
    }
}
