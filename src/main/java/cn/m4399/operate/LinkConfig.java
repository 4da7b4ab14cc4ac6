package cn.m4399.operate;

import org.json.JSONObject;

/** A link of the login page's container: its text and address. */
public class LinkConfig {
    public String name = "";
    public String url = "";

    /**
     * A missing field reads as an empty string, never null.
     */
    public void parse(JSONObject json) {
        name = json.optString("name", "");
        url = json.optString("url", "");
    }
}
