/*
 * Stand-in for the China Telecom account SDK (cn.com.chinatelecom.account.sdk, 3.8.12), a sign-in
 * service no registry serves: CtAuth, with the members the SDK calls. The pre-login finds the
 * number of a China Telecom SIM (the device's telephony service: its operator and line number);
 * openAuthActivity opens the auth page (ui.AuthActivity) in the app's layout, and the player's
 * answer there gives the result: on login an accessCode computed from the app id and the number
 * ("ct:" app id ":" number ":" serial, Base64) and an authCode, the MD5 of the app secret, ":" and
 * the accessCode; on back 80200 (page closed).
 */
package cn.com.chinatelecom.account.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;

import cn.com.chinatelecom.account.sdk.ui.AuthActivity;

import java.security.MessageDigest;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class CtAuth {
    private static final CtAuth instance = new CtAuth();

    private final Handler main = new Handler(Looper.getMainLooper());
    private Context context;
    private String appId;
    private String appSecret;
    private String number;
    private ResultListener listener;
    private AuthPageConfig pageConfig;
    private AuthViewConfig viewConfig;
    private Activity page;
    private int serial;

    public static CtAuth getInstance() {
        return instance;
    }

    public void init(Context context, String appId, String appSecret, boolean debug) {
        this.context = context.getApplicationContext();
        this.appId = appId;
        this.appSecret = appSecret;
    }

    /** Pre-login: the masked number of the China Telecom SIM, or why there is none. */
    public void requestPreLogin(final ResultListener listener) {
        final String answer;
        String found = context == null ? null : simNumber();
        if (context == null || TextUtils.isEmpty(appId) || TextUtils.isEmpty(appSecret)) {
            answer = answer(80000, "sdk not initialised", null);
        } else if (found == null) {
            answer = answer(80004, "no China Telecom SIM card with a number", null);
        } else {
            number = found;
            answer = answer(0, "success", put(new JSONObject(), "number", masked()));
        }
        main.post(() -> listener.onResult(answer));
    }

    public void openAuthActivity(Activity activity, AuthPageConfig pageConfig, AuthViewConfig viewConfig,
                                 ResultListener listener) {
        if (number == null) {
            main.post(() -> listener.onResult(answer(80005, "pre-login required", null)));
            return;
        }
        this.pageConfig = pageConfig;
        this.viewConfig = viewConfig;
        this.listener = listener;
        activity.startActivity(new Intent(activity, AuthActivity.class));
    }

    public void finishAuthActivity() {
        if (page != null) {
            page.finish();
            page = null;
        }
    }

    // ---- the auth page ----

    public AuthPageConfig pageConfig() {
        return pageConfig;
    }

    public AuthViewConfig viewConfig() {
        return viewConfig;
    }

    public String masked() {
        return number.substring(0, 3) + "****" + number.substring(number.length() - 4);
    }

    public void onPageShown(Activity page) {
        this.page = page;
    }

    /** The player tapped login (true) or left the page (false); the listener hears it once. */
    public void onPlayerAnswer(boolean login) {
        String answer;
        if (!login) {
            answer = answer(80200, "page closed", null);
        } else {
            // The access code is built locally here with no carrier call; the SDK's comes back
            // from the carrier's servers.
            String token = "ct:" + appId + ":" + number + ":" + (++serial);
            String accessCode = Base64.encodeToString(token.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);
            answer = answer(0, "success", put(put(new JSONObject(), "accessCode", accessCode),
                    "authCode", md5(appSecret + ":" + accessCode)));
        }
        ResultListener pending = listener;
        listener = null;
        if (pending != null) {
            pending.onResult(answer);
        }
    }

    /**
     * This stub reads the number stored on the SIM, so a SIM without a stored line fails. The SDK
     * gets the number from the carrier over mobile data instead.
     */
    private String simNumber() {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (manager == null || !Arrays.asList("46003", "46005", "46011").contains(manager.getSimOperator())) {
            return null;
        }
        try {
            String line = manager.getLine1Number();
            return TextUtils.isEmpty(line) || line.length() < 7 ? null : line;
        } catch (SecurityException e) {
            return null;
        }
    }

    private static String answer(int result, String msg, JSONObject data) {
        JSONObject json = put(put(new JSONObject(), "result", String.valueOf(result)), "msg", msg);
        return (data == null ? json : putObject(json, data)).toString();
    }

    private static JSONObject putObject(JSONObject json, JSONObject data) {
        try {
            return json.put("data", data);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject put(JSONObject json, String key, String value) {
        try {
            return json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
