/*
 * Stand-in for the China Mobile one-key login SDK (com.cmic.gen.sdk, quick_login_android 5.9.3),
 * a sign-in service no registry serves: GenAuthnHelper, with the members the SDK calls.
 * The pre-login (getPhoneInfo) finds the number of a China Mobile SIM (the device's telephony
 * service: its operator and line number), loginAuth opens the auth page (GenLoginAuthActivity)
 * and the player's answer there gives the token: on login a token computed from the app id and
 * the number ("cm:" app id ":" number ":" serial, Base64), on back "200020" (cancelled). A test
 * may have the carrier refuse the next token ({@link #refuseNextToken}).
 */
package com.cmic.gen.sdk.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;

import com.cmic.gen.sdk.view.GenLoginAuthActivity;
import com.cmic.gen.sdk.view.a;
import com.cmic.gen.sdk.view.g;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class GenAuthnHelper {
    private static final String SUCCESS = "103000";
    private static final String CANCELLED = "200020";
    private static GenAuthnHelper instance;
    private static String refusal;

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private a themeConfig;
    private g pageInListener;
    private String appId;
    private String number;
    private GenTokenListener tokenListener;
    private int requestCode;
    private Activity page;
    private int serial;

    private GenAuthnHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized GenAuthnHelper getInstance(Context context) {
        if (instance == null) {
            instance = new GenAuthnHelper(context);
        }
        return instance;
    }

    /** The carrier refuses the next token with this result code (a test's choice). */
    public static void refuseNextToken(String resultCode) {
        refusal = resultCode;
    }

    public void setAuthThemeConfig(a config) {
        themeConfig = config;
    }

    public void setPageInListener(g listener) {
        pageInListener = listener;
    }

    /** Pre-login: the masked number of the China Mobile SIM ("securityphone"), or why there is none. */
    public void getPhoneInfo(String appId, String appKey, final GenTokenListener listener, final int requestCode) {
        final JSONObject answer;
        String found = simNumber();
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey)) {
            answer = answer("102203", "appid or appkey is empty");
        } else if (found == null) {
            answer = answer("200010", "no China Mobile SIM card with a number");
        } else {
            this.appId = appId;
            this.number = found;
            answer = put(answer(SUCCESS, "success"), "securityphone", masked());
        }
        main.post(() -> listener.onGetTokenComplete(requestCode, answer));
    }

    /** Opens the auth page for the number of the pre-login; its answer goes to the listener. */
    public void loginAuth(String appId, String appKey, final GenTokenListener listener, final int requestCode) {
        if (number == null || !appId.equals(this.appId)) {
            main.post(() -> listener.onGetTokenComplete(requestCode, answer("200023", "pre-login required")));
            return;
        }
        tokenListener = listener;
        this.requestCode = requestCode;
        context.startActivity(new Intent(context, GenLoginAuthActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public void quitAuthActivity() {
        if (page != null) {
            page.finish();
            page = null;
        }
    }

    // ---- the auth page ----

    public a themeConfig() {
        return themeConfig;
    }

    public String masked() {
        return number.substring(0, 3) + "****" + number.substring(number.length() - 4);
    }

    public void onPageShown(Activity page) {
        this.page = page;
        if (pageInListener != null) {
            pageInListener.a("200087", answer("200087", "auth page shown"));
        }
    }

    /** The player tapped login (true) or left the page (false); the token listener hears it once. */
    public JSONObject onPlayerAnswer(boolean login) {
        JSONObject answer;
        if (!login) {
            answer = answer(CANCELLED, "user cancelled");
        } else if (refusal != null) {
            answer = answer(refusal, "token refused");
            refusal = null;
        } else {
            // The token is built locally here with no carrier call; the SDK's token comes back
            // from the carrier's servers.
            String token = "cm:" + appId + ":" + number + ":" + (++serial);
            answer = put(answer(SUCCESS, "success"), "token",
                    Base64.encodeToString(token.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE));
        }
        GenTokenListener listener = tokenListener;
        tokenListener = null;
        if (listener != null) {
            listener.onGetTokenComplete(requestCode, answer);
        }
        return answer;
    }

    /**
     * This stub reads the number stored on the SIM, so a SIM without a stored line fails. The SDK
     * gets the number from the carrier over mobile data instead.
     */
    private String simNumber() {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (manager == null || !Arrays.asList("46000", "46002", "46004", "46007", "46008")
                .contains(manager.getSimOperator())) {
            return null;
        }
        try {
            String line = manager.getLine1Number();
            return TextUtils.isEmpty(line) || line.length() < 7 ? null : line;
        } catch (SecurityException e) {
            return null;
        }
    }

    private static JSONObject answer(String resultCode, String desc) {
        return put(put(new JSONObject(), "resultCode", resultCode), "desc", desc);
    }

    private static JSONObject put(JSONObject json, String key, String value) {
        try {
            return json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
