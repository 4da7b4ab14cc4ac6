package cn.m4399.operate.recharge;

import cn.m4399.operate.Prefs;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps, in the SDK's preferences, the serials of orders the player paid or is paying, until the
 * server confirms them; {@link RechargeManager#retryVerifyOrders()} checks them again at start-up.
 */
public class RechargeRecorder {
    /**
     * The serials are stored as one JSON array string.
     */
    private static final String KEY_ORDERS = "key_unverified_orders";

    /**
     * Reads, adds and rewrites the whole list. A serial already kept is not added twice.
     * Synchronized on the class with pending and remove, so these read-modify-write steps don't
     * interleave within one process.
     */
    public static synchronized void record(String serial) {
        List<String> serials = pending();
        if (!serials.contains(serial)) {
            serials.add(serial);
            save(serials);
        }
    }

    static synchronized List<String> pending() {
        List<String> serials = new ArrayList<>();
        try {
            // Nothing saved yet reads as an empty list.
            JSONArray saved = new JSONArray(Prefs.getString(KEY_ORDERS, "[]"));
            for (int i = 0; i < saved.length(); i++) {
                serials.add(saved.optString(i));
            }
        } catch (JSONException e) {
            // An unreadable list is dropped: the orders can't be told apart any more.
        }
        return serials;
    }

    static synchronized void remove(String serial) {
        List<String> serials = pending();
        // A serial that isn't kept writes nothing.
        if (serials.remove(serial)) {
            save(serials);
        }
    }

    /**
     * Not synchronized itself; only the synchronized methods call it.
     */
    private static void save(List<String> serials) {
        Prefs.putString(KEY_ORDERS, new JSONArray(serials).toString());
    }
}
