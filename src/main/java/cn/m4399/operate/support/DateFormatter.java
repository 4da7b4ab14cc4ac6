/*
 * Small helpers for copying text to the clipboard, testing strings for emptiness and formatting
 * epoch milliseconds with a pattern.
 */
package cn.m4399.operate.support;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateFormatter {
    /** Puts the text on the clipboard. */
    public static void copyText(String text) {
        ClipboardManager clipboard = (ClipboardManager) AppContext.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        // The text doubles as the clip's label.
        clipboard.setPrimaryClip(ClipData.newPlainText(text, text));
    }

    /** Whether every text is non-empty. */
    public static boolean allNotEmpty(CharSequence... texts) {
        // With no arguments it returns true; any null or empty text gives false.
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

    /** A time in milliseconds, in the pattern's form. */
    public static String format(long millis, String pattern) {
        // A fresh SimpleDateFormat each call keeps threads from sharing one; the device's default
        // time zone applies.
        return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(millis));
    }
}
