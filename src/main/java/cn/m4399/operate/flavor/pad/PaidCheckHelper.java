/*
 * Holds static entry points and shared state for the paid check. loadGamePackage must run before
 * startCheck, since isSupported needs gamePackage. startCheck stores the callback that
 * CheckFragment later answers, and the package-private helpers build the intents that fragment
 * sends to the game box.
 */
package cn.m4399.operate.flavor.pad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.IdentityVerifier;
import cn.m4399.operate.support.app.AbsActivity;

public class PaidCheckHelper {

    // Old game box version don't support multiple choice orientation
    static final String ORIENTATION_MIN_VERSION = "6.3.0.37";
    /**
     * Request code that CheckFragment.onActivityResult matches.
     */
    static final int REQUEST_CHECK = 2;

    // Result codes of the game box paid check
    static final int CODE_NONE = -1;
    /**
     * The values from 1 to 4 come from the "result" extra; CODE_NONE equals CheckFragment's
     * initial resultCode, meaning no answer yet.
     */
    static final int CODE_NOT_LOGIN = 1;
    static final int CODE_NOT_PURCHASED = 2;
    static final int CODE_PURCHASED = 3;
    static final int CODE_FAILED = 4;

    // Package name of the game to check
    static String gamePackage;
    /**
     * Compared as a string against the game box version in CheckFragment.refreshStatus.
     */
    static final String MIN_GAME_BOX_VERSION = "3.8.1";
    /**
     * Set by startCheck and read by CheckFragment after its success animation ends.
     */
    static ResultCallback<Void> callback;

    /**
     * Reads the package from default shared preferences under game_package_name_key, falling back
     * to the activity's own package name when the key is absent.
     */
    public static void loadGamePackage(Activity activity) {
        gamePackage =
                PreferenceManager.getDefaultSharedPreferences(activity)
                        .getString("game_package_name_key", activity.getPackageName());
    }

    public static boolean isSupported() {
        return gamePackage != null && AccountProvider.getInstance().getConfig().padCheck.enabled;
    }

    /**
     * An unsupported setup skips the UI and gets AlResult.OK at once; otherwise OperateActivity
     * starts with CheckFragment and the callback waits for that fragment.
     */
    public static void startCheck(Activity activity, ResultCallback<Void> callback) {
        if (isSupported()) {
            PaidCheckHelper.callback = callback;
            AbsActivity.with(activity, OperateActivity.class).fragment(CheckFragment.class).start();
        } else {
            callback.onResult(AlResult.OK);
        }
    }

    static void requestPaidCheck(Fragment source) {
        Intent intent = new Intent();
        intent.setAction("com.m4399.gamecenter.action.CHECK_GAME_PAID");
        intent.putExtra("game_package", gamePackage);
        // The orientation extra (0) is added only for a non-portrait config and a game box at or
        // above ORIENTATION_MIN_VERSION.
        if (!OperateCenter.getInstance().getConfig().isPortrait()
                && IdentityVerifier.gameBoxVersion().compareTo(ORIENTATION_MIN_VERSION) >= 0) {
            intent.putExtra("orientation", 0);
        }
        source.startActivityForResult(intent, REQUEST_CHECK);
    }

    static void openGameDetail(Context context) {
        Intent intent = new Intent();
        // Opens the game's page through the m4399 URI scheme, with the package as the query
        // parameter.
        Uri uri = Uri.parse("m4399://gameDetail?package=" + gamePackage);
        intent.setData(uri);
        context.startActivity(intent);
    }

    static void openLogin(Context context) {
        // Asks the game box router for its login page, tagging the caller as pay_sdk.
        Intent intent = new Intent("com.m4399.gamecenter.action.ROUTER");
        intent.putExtra("intent.from", "pay_sdk");
        intent.putExtra("routerUrl", "login");
        context.startActivity(intent);
    }
}
