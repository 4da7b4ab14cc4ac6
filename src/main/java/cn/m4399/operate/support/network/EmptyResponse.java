package cn.m4399.operate.support.network;

import org.json.JSONObject;

/** A response with no data: it succeeds when the body's code is 200. */
public class EmptyResponse implements ResponseParser {
    @Override
    public boolean isSuccess(int code, JSONObject body) {
        return body.optInt("code", code) == 200;
    }

    @Override
    public void parse(JSONObject json) {
        // Nothing to keep.
    }
}
