/*
 * Exposes the device's Android API level, read once at class load.
 */
package cn.m4399.operate.support;

import android.os.Build;

public class SystemInfo {
    public static final int sdkInt = Build.VERSION.SDK_INT;
}
