package cn.m4399.operate.ffmpeg;

import android.app.Activity;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;

/**
 * Loads the ffmpeg library on demand through FfmpegLoader, with or without its progress dialog,
 * and closes that dialog when the load ends or the helper is released.
 */
public class FfmpegDynamicLoadHelper {
    private final Activity activity;
    private FfmpegLoader loader;

    public FfmpegDynamicLoadHelper(Activity activity) {
        this.activity = activity;
    }

    public void load(ResultCallback<Void> callback) {
        load(true, callback);
    }

    public void load(boolean showProgress, final ResultCallback<Void> callback) {
        final FfmpegLoader current = new FfmpegLoader(activity, new ResultCallback<Void>() {
            @Override
            public void onResult(AlResult<Void> result) {
                // The progress dialog closes before the caller hears the result.
                release(null);
                callback.onResult(result);
            }
        });
        // The latest load replaces the previous one, so release closes only the latest load's
        // dialog.
        loader = current;
        if (showProgress) {
            current.createProgressDialog();
        }
        current.startLoad();
    }

    /** Closes the progress dialog of a load still running; the callback, if any, hears OK. */
    public void release(ResultCallback<Void> callback) {
        if (loader != null) {
            loader.dismissProgressDialog();
        }
        if (callback != null) {
            // The callback hears OK whether a load was running or not.
            callback.onResult(AlResult.OK);
        }
    }
}
