/*
 * Converts a dp value to pixels through ResUtil.dpToPx.
 */
package cn.m4399.operate.account.onekey.cm.attr;

import cn.m4399.operate.support.ResUtil;

class DimenUtil {

    static int toPx(int dp) {
        return ResUtil.dpToPx(dp);
    }
}
