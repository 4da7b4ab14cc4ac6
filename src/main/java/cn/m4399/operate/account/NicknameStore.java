package cn.m4399.operate.account;

import cn.m4399.operate.Prefs;

/**
 * Keeps the nickname of the last account that logged in on this device.
 */
class NicknameStore {
    private static final String keyNickname = "key_last_login_nickname";

    static void save(String nickname) {
        // Changing the key loses nicknames already saved on devices.
        Prefs.putString(keyNickname, nickname);
    }
}
