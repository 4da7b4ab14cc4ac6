package cn.m4399.operate;

import cn.m4399.operate.support.network.EmptyResponse;

import org.json.JSONObject;

/**
 * An answer kept as JSON: it succeeds when the body's code is 200, and {@link #getJson()} gives
 * its "result" object (or the whole body when there is none).
 */
public class ActivatedResult extends EmptyResponse {
    private JSONObject json;

    @Override
    public void parse(JSONObject json) {
        // getJson returns the object from the last parse call, or null before any.
        this.json = json;
    }

    public JSONObject getJson() {
        return json;
    }
}
