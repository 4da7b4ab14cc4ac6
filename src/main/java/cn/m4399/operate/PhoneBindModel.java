/*
 * Holds the parsed body of a response that counts as a success only when its code is 200: a token,
 * timing values, a verification flag, several notices and popup configurations. parse() fills the
 * plain fields first, then sorts pop_config into one slot per type, builds a countdown table,
 * reads an optional offline dialog, and finally collects other_popups into a map keyed by name.
 * The dialog, float and tip slots are then added to that map under their own key when the map does
 * not already hold that key, so entries from other_popups win.
 */
package cn.m4399.operate;

import android.text.TextUtils;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import cn.m4399.operate.support.network.ResponseParser;

public class PhoneBindModel implements ResponseParser {
    public String token;
    /**
     * interval and remainingTime become 0 when their keys are absent.
     */
    public int interval;
    public int remainingTime;
    public FloatPopup floatConfig;
    public DialogPopup dialogConfig;
    // 线下
    public DialogPopup offlineConfig;
    public EmbedPopup embedConfig;
    public NoticePopup noticeConfig;
    public TipPopup tipConfig;
    // 倒计时
    public CountdownConfig countdown;
    // 其它弹框设置
    public Map<String, Object> otherPopups;
    // 已实名且身份证已验证
    public boolean realNameVerified;
    // The anti-addiction notices, and whether a failed answer may show the retry dialog
    public boolean suppressAlert;
    public PendingNotice limitNotice;
    public PendingNotice remindNotice;
    public PendingNotice popupNotice;
    public PendingNotice pendingNotice;
    public CountdownNotice countdownNotice;
    // What the notices hand on when they are read (the answers carry none)
    public Map<String, Object> extras = new HashMap<>();
    // The recheck: its notice, then the page (recheckData) under its title (recheckExtra)
    public PendingNotice recheckNotice;
    public String recheckData;
    public String recheckExtra;

    @Override
    public boolean isSuccess(int code, JSONObject response) {
        // Success depends only on the code; the body is not checked.
        return code == 200;
    }

    @Override
    public void parse(JSONObject result) {
        token = result.optString("token");
        interval = result.optInt("interval");
        remainingTime = result.optInt("time_remaining");
        // Both verify_status and idcard_status must be 1; a missing field counts as 0.
        realNameVerified = result.optInt("verify_status", 0) == 1
                && result.optInt("idcard_status", 0) == 1;
        suppressAlert = result.optBoolean("suppress_alert");
        limitNotice = PendingNotice.parse(result.optJSONObject("limit_notice"));
        remindNotice = PendingNotice.parse(result.optJSONObject("remind_notice"));
        popupNotice = PendingNotice.parse(result.optJSONObject("popup_notice"));
        pendingNotice = PendingNotice.parse(result.optJSONObject("pending_notice"));
        countdownNotice = CountdownNotice.parse(result.optJSONObject("countdown_notice"));
        JSONObject recheck = result.optJSONObject("recheck");
        // Without a recheck object the three recheck fields keep their earlier values, which are
        // null on a fresh object. With one, a missing url leaves recheckData null, not empty.
        if (recheck != null) {
            recheckNotice = PendingNotice.parse(recheck.optJSONObject("notice"));
            recheckData = recheck.optString("url", null);
            recheckExtra = recheck.optString("title");
        }
        JSONArray popConfig = result.optJSONArray("pop_config");
        if (popConfig != null && popConfig.length() > 0) {
            int size = popConfig.length();
            // A later item of the same type replaces an earlier one, so each slot holds the last
            // match; non-object items and types outside 1 to 5 are ignored. Types 1 and 2 are read
            // with fromJson, types 3 to 5 with parse.
            for (int i = 0; i < size; i++) {
                JSONObject item = popConfig.optJSONObject(i);
                if (item == null) {
                    continue;
                }
                int type = item.optInt("type");
                if (type == 1) {
                    dialogConfig = new DialogPopup();
                    dialogConfig.fromJson(item);
                } else if (type == 2) {
                    floatConfig = new FloatPopup();
                    floatConfig.fromJson(item);
                } else if (type == 3) {
                    tipConfig = new TipPopup();
                    tipConfig.parse(item);
                } else if (type == 4) {
                    embedConfig = new EmbedPopup();
                    embedConfig.parse(item);
                } else if (type == 5) {
                    noticeConfig = new NoticePopup();
                    noticeConfig.parse(item);
                }
            }
        }

        // countdown stays null unless the array has at least one element.
        JSONArray countdowns = result.optJSONArray("countdown");
        if (countdowns != null &&
                countdowns.length() > 0) {
            countdown = new CountdownConfig();
            countdown.parseMoments(countdowns);
        }

        JSONObject offline = result.optJSONObject("offline");
        if (offline != null) {
            // An offline object with any type other than 1 ends parsing here. other_popups is then
            // not read, otherPopups keeps its earlier value (null on a fresh object), and no slot
            // is merged into it.
            int type = offline.optInt("type");
            // offline 不是 type 1 时不再解析后续配置
            if (type != 1) {
                return;
            }
            offlineConfig = new DialogPopup();
            offlineConfig.fromJson(offline);
        }

        JSONObject others = result.optJSONObject("other_popups");
        // A new map is made on every parse that gets this far, even when other_popups is absent.
        otherPopups = new HashMap<>();
        if (others != null) {
            // 根据 type 子类型解析
            for (Iterator<String> iter = others.keys(); iter.hasNext(); ) {
                String key = iter.next();
                JSONObject popup = others.optJSONObject(key);
                // A non-object value is skipped.
                if (popup == null) {
                    continue;
                }
                int type = popup.optInt("type");
                // The numbering here differs from pop_config: 5 is a dialog and 1 is a message
                // popup, while 2 to 4 match float, tip and embed. Any other type is skipped.
                if (type == 5) {
                    DialogPopup pop = new DialogPopup();
                    pop.fromJson(popup);
                    otherPopups.put(key, pop);
                } else if (type == 1) {
                    MessagePopup pop = new MessagePopup();
                    pop.fromJson(popup);
                    otherPopups.put(key, pop);
                } else if (type == 2) {
                    FloatPopup pop = new FloatPopup();
                    pop.fromJson(popup);
                    otherPopups.put(key, pop);
                } else if (type == 3) {
                    TipPopup pop = new TipPopup();
                    pop.parse(popup);
                    otherPopups.put(key, pop);
                } else if (type == 4) {
                    EmbedPopup pop = new EmbedPopup();
                    pop.parse(popup);
                    otherPopups.put(key, pop);
                }
            }
        }

        // Example: if other_popups already holds key "a" and dialogConfig.key is "a", the
        // other_popups entry stays. A slot with an empty key is never added, and the embed and
        // notice slots are not merged at all.
        if (dialogConfig != null && !TextUtils.isEmpty(dialogConfig.key)
                && !otherPopups.containsKey(dialogConfig.key)) {
            otherPopups.put(dialogConfig.key, dialogConfig);
        }
        if (floatConfig != null && !TextUtils.isEmpty(floatConfig.key)
                && !otherPopups.containsKey(floatConfig.key)) {
            otherPopups.put(floatConfig.key, floatConfig);
        }
        if (tipConfig != null && !TextUtils.isEmpty(tipConfig.key)
                && !otherPopups.containsKey(tipConfig.key)) {
            otherPopups.put(tipConfig.key, tipConfig);
        }
    }

    /**
     * Maps countdown moments to float popups: moments keeps the read order, duplicates included,
     * while popsByMoment keeps one popup per moment.
     */
    public static class CountdownConfig {
        public List<Integer> moments = new ArrayList<>();
        public SparseArray<FloatPopup> popsByMoment = new SparseArray<>();

        private void parseMoments(JSONArray array) {
            int length = array.length();
            for (int i = 0; i < length; i++) {
                JSONObject popJson = array.optJSONObject(i);
                // Only object items with type 2 are used.
                if (popJson == null || popJson.optInt("type") != 2) {
                    continue;
                }

                // 时间点，缺省为 -1
                int at = popJson.optInt("moment", -1);

                FloatPopup floatConfig = new FloatPopup();
                floatConfig.fromJson(popJson);

                // A repeated moment is added to moments again, but its popup replaces the earlier
                // one in popsByMoment; items without a moment all land at -1.
                moments.add(at);
                popsByMoment.put(at, floatConfig);
            }
        }
    }
}
