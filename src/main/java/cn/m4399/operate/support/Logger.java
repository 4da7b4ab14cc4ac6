package cn.m4399.operate.support;

import android.util.Log;

/**
 * The SDK's log, under one tag. Messages are format strings with their arguments.
 */
public class Logger {
    private static final String TAG = "m4399operate";

    private static String format(Object format, Object... args) {
        String text = String.valueOf(format);
        try {
            return args.length == 0 ? text : String.format(text, args);
        } catch (RuntimeException e) {
            return text;
        }
    }

    public static void verbose(Object format, Object... args) {
        Log.v(TAG, format(format, args));
    }

    /** Details of a step (ids, codes) for tracing. */
    public static void detail(Object format, Object... args) {
        Log.v(TAG, format(format, args));
    }

    public static void debug(Object format, Object... args) {
        Log.d(TAG, format(format, args));
    }

    public static void info(Object format, Object... args) {
        Log.i(TAG, format(format, args));
    }

    public static void warn(Object format, Object... args) {
        Log.w(TAG, format(format, args));
    }

    /** Whether debug lines are worth building: the SDK's tag is loggable at DEBUG. */
    public static boolean isEnabled() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    public static void error(Throwable tr) {
        Log.e(TAG, String.valueOf(tr.getMessage()), tr);
    }

    public static void e(Object format, Object... args) {
        Log.e(TAG, format(format, args));
    }

    public static void error(Object format, Object... args) {
        e(format, args);
    }
}
