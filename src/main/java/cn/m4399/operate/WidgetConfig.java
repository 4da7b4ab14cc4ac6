package cn.m4399.operate;

import org.json.JSONObject;

/** A control of the login page's container: its text and what it does. */
public class WidgetConfig {
    public String name = "";
    public String func = "";

    public void parse(JSONObject data) {
        // A missing key resets the field to empty, so neither field is ever null.
        name = data.optString("name", "");
        func = data.optString("func", "");
    }
}
