package cn.m4399.operate.support.network;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A response with no data: it succeeds when the body's code is 200. It keeps the answer as it
 * came, so it is handed on with a failed answer too.
 */
public class EmptyResponse implements ResponseParser {
    String body = "";
    int status;

    @Override
    public boolean isSuccess(int code, JSONObject body) {
        // The body's "code" decides, with the HTTP status as the fallback. HTTP 200 with no code
        // succeeds; {"code":500} fails.
        return body.optInt("code", code) == 200;
    }

    @Override
    public void parse(JSONObject json) {
        // Nothing to keep.
    }

    /** 0 when an answer came, else the failure's code. */
    public int status() {
        // Stays 0 unless execute() found no answer and set the failure's code.
        return status;
    }

    /** The answer's text. */
    public String body() {
        return body;
    }

    /** The whole answer as JSON. */
    public JSONObject getJson() {
        return json();
    }

    /** The whole answer as JSON. */
    public JSONObject json() {
        // A body that is empty or not JSON gives an empty object.
        try {
            return new JSONObject(body);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }
}
