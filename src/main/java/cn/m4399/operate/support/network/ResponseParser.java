package cn.m4399.operate.support.network;

import org.json.JSONObject;

/**
 * A response type of HttpClient, built by reflection with its no-argument constructor. isSuccess
 * gets the HTTP status and the whole JSON body; on success parse gets the body's "result" object,
 * or the whole body when "result" is not an object.
 */
public interface ResponseParser {
    boolean isSuccess(int code, JSONObject body);

    /**
     * Implementations keep what they read in their own fields; parse runs only once isSuccess has
     * said yes.
     */
    void parse(JSONObject json);
}
