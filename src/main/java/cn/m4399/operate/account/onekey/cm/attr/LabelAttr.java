/*
 * Holds the login label's text, side margins, size and colour, read from the tag whose id is the
 * login text view; CmAuthPage adds the side margins to the login button's margins.
 */
package cn.m4399.operate.account.onekey.cm.attr;

import cn.m4399.operate.support.ResUtil;

final class LabelAttr extends BaseAttr {
    String text;
    // margins
    int marginLeft;
    int marginRight;
    // text size and color
    int textSize;
    int textColor;

    @Override
    public boolean matchesId(int id) {
        return ResUtil.id("ct_account_login_text") == id;
    }

    @Override
    public String toString() {
        return "$classname{" +
                ", marginLeft=" + marginLeft +
                ", marginRight=" + marginRight +
                ", text='" + text + '\'' +
                ", textColor=" + textColor +
                '}';
    }

    /**
     * Each known attribute name is parsed into its own field with the matching BaseAttr helper,
     * and any other name is ignored.
     */
    @Override
    void parseAttr(String name, String value, int id) {
        if ("layout_marginLeft".equals(name)) {
            marginLeft = parseDimen(value, 10);
        } else if ("layout_marginRight".equals(name)) {
            marginRight = parseDimen(value, 10);
        } else if ("text".equals(name)) {
            text = parseString(value, ResUtil.string("ct_account_label_login_one_tap"));
        } else if ("textSize".equals(name)) {
            textSize = parseSize(value, 16);
        } else if ("textColor".equals(name)) {
            textColor = parseColor(value, 0xFFFFFFFF);
        }
    }
}
