package cn.m4399.operate;

import android.text.TextUtils;

/**
 * What the floating ball remembers between runs: whether the player opened the user center
 * (until then the ball shows how to close it), the latest message it prompted of and was
 * opened, and the time of the last notice shown.
 */
class PopPrefs {
    private static final String KEY_OPENED = "key_pop_opened";
    static final String KEY_PROMPTED = "key_pop_prompted";
    private static final String KEY_LATEST = "key_pop_latest";
    private static final String KEY_NOTICE = "key_pop_notice";

    boolean shouldShowCloseHint() {
        return !Prefs.getBoolean(KEY_OPENED, false);
    }

    void markOpened() {
        Prefs.putBoolean(KEY_OPENED, true);
    }

    /** Whether the message was opened from its prompt; the message is noted as the latest. */
    boolean isPrompted(String id) {
        // Every check notes the id as the latest, even when it was prompted already.
        Prefs.putString(KEY_LATEST, id);
        return TextUtils.equals(id, Prefs.getString(KEY_PROMPTED, ""));
    }

    void markPrompted(String id) {
        Prefs.putString(KEY_PROMPTED, id);
    }

    /** Whether the latest message is not opened yet. */
    boolean hasPendingPrompt() {
        String latest = Prefs.getString(KEY_LATEST, "");
        // Before any message is noted, nothing is pending. A latest equal to the prompted one
        // counts as opened.
        return !latest.isEmpty() && !latest.equals(Prefs.getString(KEY_PROMPTED, ""));
    }

    /** Whether the notice of this time was shown already; from now on it counts as shown. */
    boolean isNoticeShown(String time) {
        // Every call stores the time, so a second call with the same time returns true.
        boolean shown = TextUtils.equals(time, Prefs.getString(KEY_NOTICE, null));
        Prefs.putString(KEY_NOTICE, time);
        return shown;
    }
}
