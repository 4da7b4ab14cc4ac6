package cn.m4399.operate.support;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.util.Locale;

/**
 * Facts about the device that pages are told: the Android version and the kind of network.
 */
public class DeviceUtils {
    /**
     * Read once when the class loads, e.g. "13".
     */
    public static final String osVersion = Build.VERSION.RELEASE;

    /**
     * The connected network's kind in lower case ("wifi", "mobile", ...), or "none".
     */
    public static String networkType() {
        ConnectivityManager manager = (ConnectivityManager) AppContext.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // Lower-cased in Locale.US so the device language cannot change the result, e.g. "WIFI"
        // becomes "wifi".
        return info == null || !info.isConnected() ? "none" : info.getTypeName().toLowerCase(Locale.US);
    }
}
