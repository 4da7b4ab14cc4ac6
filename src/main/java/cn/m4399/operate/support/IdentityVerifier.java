package cn.m4399.operate.support;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Process;

import java.io.File;
import java.security.MessageDigest;

import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.main.authenticate.AuthController;

/**
 * Checks on the SDK's host: the installed Game Box, installing files, and quitting the game when
 * it may not go on.
 */
public class IdentityVerifier {

    /** Version name of the installed Game Box, or "" when it is not installed. */
    public static String gameBoxVersion() {
        try {
            PackageInfo info = AppContext.getContext().getPackageManager()
                    .getPackageInfo(ActivityChecker.GAME_BOX_PACKAGE, 0);
            // The version name may be null, and that is given back as "".
            return info.versionName == null ? "" : info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** Compares two version names part by part as numbers, so "10.0" is newer than "9.9"; a missing part counts 0. */
    public static int compareVersion(String a, String b) {
        // Both strings are split on dots. "1.2" equals "1.2.0", and the result is always -1, 0 or
        // 1.
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int diff = Long.compare(versionPart(x, i), versionPart(y, i));
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    private static long versionPart(String[] parts, int i) {
        // Non-digits are dropped, so "3-beta" reads 3 and a part without digits reads 0. A part
        // too long for a long throws NumberFormatException.
        String digits = i < parts.length ? parts[i].replaceAll("\\D", "") : "";
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }

    public static String getBoxVersion() {
        return gameBoxVersion();
    }

    /** Version code of the installed Game Box, or 0 when it is not installed. */
    @SuppressWarnings("deprecation")
    public static int boxVersionCode() {
        try {
            // This is the int version code; a Game Box that is not installed gives 0.
            return AppContext.getContext().getPackageManager()
                    .getPackageInfo(ActivityChecker.GAME_BOX_PACKAGE, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * The reason is a context (the player refused to go on: the game quits) or the error that
     * stopped the SDK's init, which is only logged: the caller ends init and a later start tries
     * again.
     */
    public static void verify(Object reason) {
        Logger.warn("Verification failed: %s", reason);
        // Only a Context ends the process. Any other reason is just logged.
        if (reason instanceof Context) {
            exit((Context) reason);
        }
    }

    /** MD5 (hex) of the game's signing certificate, by which the platform knows this build; "" when unreadable. */
    @SuppressWarnings("deprecation")
    public static String certHash() {
        try {
            Context context = AppContext.getContext();
            Signature[] signatures = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            if (signatures == null || signatures.length == 0) {
                return "";
            }
            StringBuilder hex = new StringBuilder();
            // Only the first certificate is hashed. Each of MD5's 16 bytes gives two lowercase hex
            // digits, 32 characters in all.
            for (byte b : MessageDigest.getInstance("MD5").digest(signatures[0].toByteArray())) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /** The game's version name, or "" when unknown. */
    public static String version() {
        try {
            Context context = AppContext.getContext();
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** Starts the player's identity (real-name) authentication, e.g. for a forbidden account. */
    public static void start(Activity activity) {
        // The result is only logged; the caller hears nothing.
        new AuthController().authenticate(activity, new OpeResultListener() {
            @Override
            public void onResult(int code, String message) {
                Logger.info("Identity authentication: %d, %s", code, message);
            }
        });
    }

    public static void exit(Context context) {
        // Only an activity is finished. The process is killed either way.
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
        Process.killProcess(Process.myPid());
    }

    /** Opens an APK file with the installer; false when it is gone or nothing can open it. */
    public static boolean tryInstall(String path) {
        // A null path or a file that does not exist gives false.
        File file = path == null ? null : new File(path);
        if (file == null || !file.exists()) {
            return false;
        }
        // NEW_TASK is needed because the application context, not an activity, starts it.
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Resolving first means startActivity is never called for an intent nothing handles.
        if (!ActivityChecker.canResolve(intent)) {
            return false;
        }
        AppContext.getContext().startActivity(intent);
        return true;
    }
}
