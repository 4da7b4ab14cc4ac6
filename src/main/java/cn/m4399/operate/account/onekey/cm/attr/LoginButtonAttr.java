/*
 * Holds the login button's height, margins and background drawable, read from the login button tag
 * in the layout. CmAuthPage uses marginTop and height both for the button and to place the
 * extension view below it.
 */
package cn.m4399.operate.account.onekey.cm.attr;

import cn.m4399.operate.support.ResUtil;

class LoginButtonAttr extends BaseAttr {
    int height;
    // margin top, left and right
    int marginTop;
    int marginLeft;
    int marginRight;
    // login button background
    String background;

    @Override
    public boolean matchesId(int id) {
        return ResUtil.id("ct_account_login_btn") == id;
    }

    @Override
    public String toString() {
        return "$classname{" +
                "height=" + height +
                ", marginTop=" + marginTop +
                ", marginLeft=" + marginLeft +
                ", marginRight=" + marginRight +
                ", background='" + background + '\'' +
                '}';
    }

    @Override
    void parseAttr(String name, String value, int id) {
        // Background ignores the attribute value and resolves a drawable from the view id and a
        // fixed resource name.
        if ("layout_height".equals(name)) {
            height = parseDimen(value, 42);
        } else if ("background".equals(name)) {
            background = parseDrawable(id, "ct_account_auth_login_btn_selector");
        } else if ("layout_marginTop".equals(name)) {
            // Offset by a quarter of the screen height plus the given margin.
            int logoMarginTop = parseDimen(value, ResUtil.getDimen(ResUtil.dimenId("ct_margin_top_app_logo")));
            // Adds a quarter of screenHeight, rounded down, plus 48: for screenHeight 1920 and a
            // logo margin of 30, marginTop becomes 480 + 30 + 48 = 558.
            marginTop = (screenHeight >> 2) + logoMarginTop + 48;
        } else if ("layout_marginLeft".equals(name)) {
            marginLeft = parseDimen(value, 20);
        } else if ("layout_marginRight".equals(name)) {
            marginRight = parseDimen(value, 20);
        }
        // Runs after every attribute, so marginTop becomes screenHeight/4 + 84 (564 for 1920) as
        // soon as any attribute is parsed before layout_marginTop, which later overwrites it.
        if (marginTop == 0) {
            marginTop = (screenHeight >> 2) + 84;
        }
    }
}
