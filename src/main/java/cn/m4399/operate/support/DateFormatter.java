package cn.m4399.operate.support;

import android.text.TextUtils;

public class DateFormatter {
    /** Whether every text is non-empty. */
    public static boolean allNotEmpty(CharSequence... texts) {
        for (CharSequence text : texts) {
            if (TextUtils.isEmpty(text)) {
                return false;
            }
        }
        return true;
    }

    public static boolean isNotEmpty(String text) {
        return allNotEmpty(text);
    }
}
