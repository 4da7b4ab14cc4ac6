package cn.m4399.operate;

import org.json.JSONObject;

/**
 * An anti-addiction notice of the heartbeat answer (the limit, remind, popup and recheck notices,
 * and the one held back until they are read): a title, a rich-text content whose labels are
 * links, the text of the button that closes it, and whether the player is logged out with it.
 */
public class PendingNotice {
    public String title;
    public String content;
    public String button;
    public boolean needLogout;

    /** The notice in this JSON object, or null when there is none. */
    static PendingNotice parse(JSONObject json) {
        // A null object means no notice.
        if (json == null) {
            return null;
        }
        PendingNotice notice = new PendingNotice();
        // Missing fields read as empty strings, and a missing "logout" reads as false.
        notice.title = json.optString("title");
        notice.content = json.optString("content");
        notice.button = json.optString("button");
        notice.needLogout = json.optBoolean("logout");
        return notice;
    }
}
