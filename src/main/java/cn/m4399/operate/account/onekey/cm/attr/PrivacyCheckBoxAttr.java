/*
 * Holds the privacy checkbox size and the names of its checked and unchecked drawables, read from
 * the checkbox tag in the layout; CmAuthPage passes both drawable names but fixed 16 by 16 sizes.
 */
package cn.m4399.operate.account.onekey.cm.attr;

import cn.m4399.operate.support.ResUtil;

final class PrivacyCheckBoxAttr extends BaseAttr {
    // Checkbox
    int width;
    int height;
    String imgUnchecked;
    String imgChecked;

    @Override
    boolean matchesId(int id) {
        return ResUtil.id("ct_auth_privacy_checkbox") == id;
    }

    @Override
    public String toString() {
        return "PrivacyCheckBox{" +
                "width=" + width +
                ", height=" + height +
                ", imgUnchecked='" + imgUnchecked + '\'' +
                ", imgChecked='" + imgChecked + '\'' +
                '}';
    }

    @Override
    void parseAttr(String name, String value, int id) {
        if ("layout_width".equals(name)) {
            width = parseDimen(value, 14);
        } else if ("layout_height".equals(name)) {
            height = parseDimen(value, 14);
        } else if ("button".equals(name)) {
            // The button attribute's value is not read: both drawable names come from
            // DrawableStates, resolved by view id with two fixed fallback names.
            DrawableStates states = new DrawableStates();
            states.init(id, "ct_account_auth_privacy_uncheck", "ct_account_auth_privacy_checked");
            imgUnchecked = states.unchecked;
            imgChecked = states.checked;
        }
    }
}
