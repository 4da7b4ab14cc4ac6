package cn.m4399.operate;

import android.text.TextUtils;

/** Whether the player read the message: there is none, or it was opened from the ball's prompt. */
public class RedDotChecker {
    public boolean isRead(String id) {
        // An empty id counts as read. With no prompt saved, any real id is unread.
        return TextUtils.isEmpty(id) || id.equals(Prefs.getString(PopPrefs.KEY_PROMPTED, ""));
    }
}
