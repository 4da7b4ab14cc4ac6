package cn.m4399.operate.account.onekey.cm.attr;

import android.content.res.XmlResourceParser;
import android.graphics.Color;

import cn.m4399.operate.support.ResUtil;

/**
 * The style of one view of the auth page, read from the attributes of the layout node with its
 * id. Values come as the compiled layout gives them ("16.0sp", "#ff333333", "@2131034112").
 */
abstract class BaseAttr {
    /**
     * Read once, when the attr is made.
     */
    final int screenHeight = ResUtil.getResources().getDisplayMetrics().heightPixels;

    abstract boolean matchesId(int id);

    abstract void parseAttr(String name, String value, int id);

    /**
     * Every attribute of the node goes to parseAttr with the node's id. A subclass keeps the names
     * it knows.
     */
    void parseNode(XmlResourceParser parser) {
        int id = AttrParser.readId(parser);
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            parseAttr(parser.getAttributeName(i), parser.getAttributeValue(i), id);
        }
    }

    /** A dimension in dp (or sp); a reference is resolved. */
    int parseDimen(String value, int def) {
        int ref = reference(value);
        if (ref != 0) {
            // A reference is resolved by the resources to pixels, then turned back into dp.
            return ResUtil.pxToDp(ResUtil.getResources().getDimension(ref));
        }
        try {
            // A literal drops a trailing lowercase unit and cuts the fraction: "16.0sp" gives 16,
            // "12.5dip" gives 12. Text that is no number gives def.
            return (int) Float.parseFloat(value.replaceAll("[a-z]+$", ""));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    int parseSize(String value, int def) {
        return parseDimen(value, def);
    }

    int parseColor(String value, int def) {
        int ref = reference(value);
        try {
            // A reference reads the app's color, and a literal like "#ff333333" goes through
            // Color.parseColor. A missing resource or an unknown color gives def.
            return ref != 0 ? ResUtil.getColor(ref) : Color.parseColor(value);
        } catch (RuntimeException e) {
            return def;
        }
    }

    String parseString(String value, int defRes) {
        int ref = reference(value);
        if (ref != 0) {
            return ResUtil.getString(ref);
        }
        // Absent or empty text falls back to the string defRes.
        return value == null || value.isEmpty() ? ResUtil.getString(defRes) : value;
    }

    /** The name of the drawable the page uses for this node: defName, when the app has it. */
    String parseDrawable(int id, String defName) {
        return ResUtil.drawable(defName) != 0 ? defName : "";
    }

    private static int reference(String value) {
        if (value != null && value.startsWith("@")) {
            try {
                return Integer.parseInt(value.substring(1));
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }
}
