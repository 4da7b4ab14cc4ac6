package cn.m4399.operate.anti;

import cn.m4399.operate.Prefs;

/** Play time, in seconds, that a player's heartbeats have not yet reported; kept across runs. */
class DurationCache {
    private static final String KEY_PREFIX = "key_anti_duration_";

    static void save(String uid, int seconds) {
        // One key per uid: uid 123 is stored under key_anti_duration_123.
        Prefs.putInt(KEY_PREFIX + uid, seconds);
    }

    static int load(String uid) {
        // 0 for a uid with nothing cached.
        return Prefs.getInt(KEY_PREFIX + uid, 0);
    }
}
