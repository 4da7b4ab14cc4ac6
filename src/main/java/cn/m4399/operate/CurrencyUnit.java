package cn.m4399.operate;

import org.json.JSONObject;

/** The game currency a yuan buys: amount * ratio + offset units. */
public class CurrencyUnit {
    public final int ratio;
    public final int offset;

    public CurrencyUnit(JSONObject json) {
        // Without JSON: ratio 1, offset 0, so 6 yuan buys 6 units. With ratio 10 and offset 5, 6
        // yuan buys 65.
        ratio = json == null ? 1 : json.optInt("ratio", 1);
        offset = json == null ? 0 : json.optInt("offset");
    }
}
