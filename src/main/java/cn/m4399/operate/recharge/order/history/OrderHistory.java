/*
 * Keeps a per-player list of order records in the SDK's preferences as one JSON array, newest
 * first. add stores a new order as SUBMITTED, and put stores the record the order already carries.
 * Both go through putRecord, which reads the whole list with records(), drops entries with the
 * same serial, puts the new one first and writes the list back. The preferences key ends in the
 * signed-in player's uid, so each uid has its own list. putRecord and records are synchronized on
 * the instance, so two read-modify-writes on one object don't interleave.
 */
package cn.m4399.operate.recharge.order.history;

import cn.m4399.operate.PayChannel;
import cn.m4399.operate.Prefs;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.provider.UserModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The player's submitted orders with the latest status of each, newest first, kept in the SDK's
 * preferences per player so they outlive the game's process.
 */
public class OrderHistory {
    /** The status of an order submitted and not paid yet. */
    public static final int SUBMITTED = -1;
    /**
     * Prefix of the preferences key; key() appends the player's uid, or nothing when no player is
     * signed in.
     */
    private static final String KEY_HISTORY = "key_pay_history_";

    /** One order as the history keeps it. */
    public static class Record {
        public final String serial;
        public final String channelName;
        public final String commodity;
        public final int payable;
        public final int status;
        public final long time;

        /**
         * Uses the pay order's name when the order has one, else falls back to the channel id, and
         * stamps the record with the current time in milliseconds.
         */
        public Record(PayChannel order, int status) {
            serial = order.getSerial();
            channelName = order.getPayOrder() == null ? order.getChannelId() : order.getPayOrder().name;
            commodity = order.resolvePayable().getName().toString();
            payable = order.computePayable();
            this.status = status;
            time = System.currentTimeMillis();
        }

        /** The record with another status. */
        public Record(Record record, int status) {
            serial = record.serial;
            channelName = record.channelName;
            commodity = record.commodity;
            payable = record.payable;
            this.status = status;
            // Keeps the original time, so changing the status doesn't move the record's timestamp.
            time = record.time;
        }

        /**
         * The opt getters give empty strings and zeros for missing keys instead of throwing, so a
         * partial entry still loads.
         */
        Record(JSONObject json) {
            serial = json.optString("serial");
            channelName = json.optString("channel");
            commodity = json.optString("commodity");
            payable = json.optInt("payable");
            status = json.optInt("status");
            time = json.optLong("time");
        }

        /**
         * Key names must match the ones the JSON constructor reads; channelName is stored under
         * "channel".
         */
        JSONObject toJson() throws JSONException {
            return new JSONObject().put("serial", serial).put("channel", channelName).put("commodity", commodity)
                    .put("payable", payable).put("status", status).put("time", time);
        }
    }

    /**
     * Records a freshly submitted order, replacing any earlier record with the same serial.
     */
    public void add(PayChannel order) {
        putRecord(new Record(order, SUBMITTED));
    }

    /**
     * Stores the record the order carries, so a later status overwrites the submitted entry for
     * the same serial.
     */
    public void put(PayChannel order) {
        putRecord(order.getRecord());
    }

    /** Keeps the record in place of the one with its serial, first in the list. */
    public synchronized void putRecord(Record record) {
        List<Record> records = records();
        // Walks backwards so that removing an entry doesn't shift the indexes still to visit;
        // every duplicate of the serial goes, not just the first.
        for (int i = records.size() - 1; i >= 0; i--) {
            if (records.get(i).serial.equals(record.serial)) {
                records.remove(i);
            }
        }
        records.add(0, record);
        JSONArray saved = new JSONArray();
        try {
            for (Record r : records) {
                saved.put(r.toJson());
            }
        } catch (JSONException e) {
            // If any record fails to serialize, nothing is written and the stored history stays as
            // it was.
            return;
        }
        Prefs.putString(key(), saved.toString());
    }

    public synchronized List<Record> records() {
        List<Record> records = new ArrayList<>();
        try {
            // A missing key reads as "[]" and gives an empty list.
            JSONArray saved = new JSONArray(Prefs.getString(key(), "[]"));
            for (int i = 0; i < saved.length(); i++) {
                records.add(new Record(saved.getJSONObject(i)));
            }
        } catch (JSONException e) {
            // An unreadable history starts again.
        }
        return records;
    }

    /**
     * With no signed-in player the key is the bare prefix, shared by every such call.
     */
    private static String key() {
        UserModel user = AccountProvider.getInstance().getUser();
        return KEY_HISTORY + (user == null ? "" : user.uid);
    }
}
