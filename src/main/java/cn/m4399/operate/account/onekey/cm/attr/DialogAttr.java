package cn.m4399.operate.account.onekey.cm.attr;

import cn.m4399.operate.support.ResUtil;

/** The style of the progress dialog shown while the token is fetched (the loading node's "style"). */
class DialogAttr extends BaseAttr {
    /**
     * The theme used when the loading node sets no style.
     */
    int style = ResUtil.style("m4399.Theme.Dialog.Base");

    @Override
    boolean matchesId(int id) {
        return ResUtil.id("ct_account_login_loading") == id;
    }

    @Override
    void parseAttr(String name, String value, int id) {
        // Only a compiled reference, "@" then a number, replaces the default style.
        if ("style".equals(name) && value.startsWith("@")) {
            style = Integer.parseInt(value.substring(1));
        }
    }
}
