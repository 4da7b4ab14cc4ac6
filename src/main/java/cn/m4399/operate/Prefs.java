/*
 * Reads and writes typed values in one SharedPreferences file that is private to the app and
 * fetched afresh from the app context on every call.
 */
package cn.m4399.operate;

import android.content.Context;
import android.content.SharedPreferences;

import cn.m4399.operate.support.AppContext;

/** The SDK's own preferences. */
public class Prefs {
    private static final String NAME = "m4399_operate_prefs";

    private static SharedPreferences prefs() {
        return AppContext.getContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static String getString(String key, String def) {
        // Each getter gives def when the key was never written.
        return prefs().getString(key, def);
    }

    public static void putString(String key, String value) {
        // apply changes the in-memory values at once, so a getter called right after sees the new
        // value, while the file is written in the background.
        prefs().edit().putString(key, value).apply();
    }

    public static boolean getBoolean(String key, boolean def) {
        return prefs().getBoolean(key, def);
    }

    public static void putBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    public static int getInt(String key, int def) {
        return prefs().getInt(key, def);
    }

    public static void putInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    public static float getFloat(String key, float def) {
        return prefs().getFloat(key, def);
    }

    public static void putFloat(String key, float value) {
        prefs().edit().putFloat(key, value).apply();
    }
}
