/*
 * Holds the phone number label's text size and colour, parsed from its layout tag, and a top
 * margin set from the screen height when the object is built.
 */
package cn.m4399.operate.account.onekey.cm.attr;

import cn.m4399.operate.support.ResUtil;

/**
 * marginTop is final and uses screenHeight as it stands once BaseAttr is built, so parsing never
 * changes it.
 */
final class PhoneAttr extends BaseAttr {
    // margin top of phone number, a quarter of the screen height
    final int marginTop = screenHeight >> 2;
    // text size
    int textSize;
    // text color
    int textColor;

    @Override
    public boolean matchesId(int id) {
        return ResUtil.id("ct_account_insensitive_phone") == id;
    }

    @Override
    public String toString() {
        return "$classname{" +
                "textSize=" + textSize +
                ", textColor=" + textColor +
                ", marginTop=" + marginTop +
                '}';
    }

    @Override
    void parseAttr(String name, String value, int id) {
        if ("textSize".equals(name)) {
            textSize = parseSize(value, 20);
        } else if ("textColor".equals(name)) {
            textColor = parseColor(value, 0xFF000000);
        }
    }
}
