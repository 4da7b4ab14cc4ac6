package cn.m4399.operate.account.onekey.main;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import cn.m4399.operate.support.AppContext;
import cn.m4399.operate.support.ResUtil;

import java.util.Arrays;
import java.util.List;

/**
 * The mobile network operator of the SIM (its MCC+MNC code from the device's telephony service),
 * for the carriers with a one-key login: its name and privacy clause.
 */
public enum MNC {
    /**
     * The operator code must equal a listed one in full. A code in neither list has no one-key
     * login.
     */
    CM("CM", "m4399_login_mnc_cm", "m4399_login_mnc_cm_privacy_url", "46000", "46002", "46004", "46007", "46008"),
    CT("CT", "m4399_login_mnc_ct", "m4399_login_mnc_ct_privacy_url", "46003", "46005", "46011");

    private final String type;
    private final String nameRes;
    private final String privacyRes;
    private final List<String> codes;

    MNC(String type, String nameRes, String privacyRes, String... codes) {
        this.type = type;
        this.nameRes = nameRes;
        this.privacyRes = privacyRes;
        // A fixed-size list, used only for lookups.
        this.codes = Arrays.asList(codes);
    }

    /** The SIM's operator code, "" without a SIM. */
    public static String value() {
        TelephonyManager manager = (TelephonyManager) AppContext.getContext()
                .getSystemService(Context.TELEPHONY_SERVICE);
        // Without a telephony service the code is "", the same as without a SIM.
        String operator = manager == null ? null : manager.getSimOperator();
        return operator == null ? "" : operator;
    }

    /** The SIM's carrier with a one-key login, or null. */
    public static MNC current() {
        String operator = value();
        // The first carrier whose list holds the code wins.
        for (MNC mnc : values()) {
            if (mnc.codes.contains(operator)) {
                return mnc;
            }
        }
        return null;
    }

    /** The carrier's type ("CM", "CT"), sent as the verify request's service; "" for others. */
    public static String mnType() {
        MNC mnc = current();
        // "" for any operator outside the two carriers.
        return mnc == null ? "" : mnc.type;
    }

    /** Tells the player which carrier's service checks the number. */
    public static void showAuthProvider(Activity activity, int message) {
        // message is a string resource id.
        Toast.makeText(activity, ResUtil.getString(message), Toast.LENGTH_SHORT).show();
    }

    /**
     * Resource ids are looked up by name when asked.
     */
    public int displayName() {
        return ResUtil.stringId(nameRes);
    }

    public int privacyProtocol() {
        return ResUtil.stringId(privacyRes);
    }
}
