/*
 * Reads the hotline string from the recharge help info. It either opens the system dialer with it
 * prefilled through ACTION_DIAL, which does not place the call, or returns a display form with
 * each ',' swapped for a localized separator.
 */
package cn.m4399.operate.recharge.help;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.ResUtil;

public class HelpHotline {

    public static void dial(Activity activity) {
        // Builds a "tel:" URI from the raw hotline, keeping any commas it contains.
        String uri = String.format("tel:%s", getNumber());
        AppUtils.startActivity(activity, new Intent(Intent.ACTION_DIAL, Uri.parse(uri)));
    }

    private static String getNumber() {
        return RechargeManager.instance().helpInfo().hotline;
    }

    // Shows the number with each ',' replaced by the forwarding separator text.
    public static String getDisplayNumber() {
        return getNumber().replace(",", ResUtil.getString(ResUtil.string("m4399_pay_help_tel_forwarding")));
    }
}
