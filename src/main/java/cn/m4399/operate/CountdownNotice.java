package cn.m4399.operate;

import org.json.JSONObject;

/**
 * The anti-addiction countdown of the heartbeat answer: the text shown while it runs, its length
 * in seconds, how much it dims the game, and what follows when it ends ("logout" logs the player
 * out, anything else sends the next heartbeat).
 */
public class CountdownNotice {
    public static final String ACTION_LOGOUT = "logout";

    public String content;
    public int duration;
    public float dimAmount;
    public String action;

    /** The countdown in this JSON object, or null when there is none. */
    static CountdownNotice parse(JSONObject json) {
        if (json == null) {
            return null;
        }
        CountdownNotice notice = new CountdownNotice();
        notice.content = json.optString("content");
        notice.duration = json.optInt("duration");
        // Defaults when absent: dim_amount 0.5, duration 0, and action "", which is not
        // ACTION_LOGOUT.
        notice.dimAmount = (float) json.optDouble("dim_amount", 0.5);
        notice.action = json.optString("action");
        return notice;
    }
}
