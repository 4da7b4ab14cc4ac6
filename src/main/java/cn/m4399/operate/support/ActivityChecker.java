package cn.m4399.operate.support;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Checks on the state of activities, installed apps and the network.
 */
public class ActivityChecker {
    public static final String GAME_BOX_PACKAGE = "com.m4399.gamecenter";
    private static final String WECHAT_PACKAGE = "com.tencent.mm";
    private static final String QQ_PACKAGE = "com.tencent.mobileqq";

    /** Whether an activity can still show UI. */
    public static boolean isAlive(Activity activity) {
        // isDestroyed() exists only from API 17. A finishing activity counts as gone before it is
        // destroyed.
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * This name, isActivityValid and isActive all give the same answer as isAlive.
     */
    public static boolean isValid(Activity activity) {
        return isAlive(activity);
    }

    public static boolean isActivityValid(Activity activity) {
        return isAlive(activity);
    }

    public static boolean isActive(Activity activity) {
        return isAlive(activity);
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package not on the device. That is the
     * only case read as not installed.
     */
    public static boolean isInstalled(String packageName) {
        try {
            AppContext.getContext().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Whether the Game Box cannot take a task over: it is not installed. */
    public static boolean isRestricted() {
        return !isGameBoxInstalled();
    }

    public static boolean isGameBoxInstalled() {
        return isInstalled(GAME_BOX_PACKAGE);
    }

    public static boolean isWechatInstalled() {
        return isInstalled(WECHAT_PACKAGE);
    }

    public static boolean isQqInstalled() {
        return isInstalled(QQ_PACKAGE);
    }

    /** The activation gate's own check on this device: the Game Box is installed. */
    public static boolean checkPrimary() {
        return isGameBoxInstalled();
    }

    /** The check the server may allow instead: the game was installed through the Game Box. */
    @SuppressWarnings("deprecation")
    public static boolean checkAlternative() {
        Context context = AppContext.getContext();
        // The installer name is null when unknown, and that counts as false. The constant is the
        // receiver, so null is never dereferenced.
        return GAME_BOX_PACKAGE.equals(context.getPackageManager().getInstallerPackageName(context.getPackageName()));
    }

    /** Whether some app can handle the intent. */
    public static boolean canResolve(Intent intent) {
        return intent.resolveActivity(AppContext.getContext().getPackageManager()) != null;
    }

    /** Whether the package has an activity for the action. */
    public static boolean hasAction(String action, String packageName) {
        // setPackage limits the match to that one package, so another app's handler does not
        // count.
        return canResolve(new Intent(action).setPackage(packageName));
    }

    public static boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) AppContext.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and no active network both count as offline.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * isNetworkConnected and canProceed give the same answer as isNetworkAvailable.
     */
    public static boolean isNetworkConnected() {
        return isNetworkAvailable();
    }

    /** Whether an action that needs the network can go on. */
    public static boolean canProceed() {
        return isNetworkAvailable();
    }
}
