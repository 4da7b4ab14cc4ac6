package cn.m4399.operate.account.onekey.cm.attr;

import cn.m4399.operate.support.ResUtil;

/** The drawable names of a check box's two states, those the app has. */
class DrawableStates {
    String unchecked;
    String checked;

    void init(int id, String uncheckedName, String checkedName) {
        // A state whose drawable the app lacks gets "" instead of the name.
        unchecked = ResUtil.drawable(uncheckedName) != 0 ? uncheckedName : "";
        checked = ResUtil.drawable(checkedName) != 0 ? checkedName : "";
    }
}
