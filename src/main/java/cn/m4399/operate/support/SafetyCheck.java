package cn.m4399.operate.support;

import java.io.File;

/** Checks the device the game runs on: a rooted system (an "su" binary) is abnormal. */
public class SafetyCheck {
    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/system/sbin/su"};

    /**
     * True as soon as one listed su path exists; false when none does.
     */
    public static boolean isAbnormal() {
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}
