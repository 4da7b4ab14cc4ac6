package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.video.edit.ui.VideoEditFragment;

import java.io.File;

/**
 * A recorded video handed on: to the video editor (and from there to the publish dialog), or
 * cut to a part of it (over VideoClipper).
 */
public class ShareUtil {

    /**
     * Opens the video editor on the video in OperateActivity, where the player trims it, then
     * publishes it (the publish dialog) or saves it; the trimmed copy goes beside the video, named
     * as recordings are. The title is not needed there.
     */
    public static void share(Activity activity, String path, String title) {
        // The output is named by the current millis, e.g. /sdcard/rec/a.mp4 gets
        // /sdcard/rec/<millis>.mp4. A path without a parent gives a bare relative name.
        String output = new File(new File(path).getParentFile(), System.currentTimeMillis() + ".mp4").getPath();
        AbsActivity.with(activity, OperateActivity.class).fragment(VideoEditFragment.class)
                .extra(VideoEditFragment.INPUT_KEY, path)
                .extra(VideoEditFragment.OUTPUT_KEY, output)
                .start();
    }

    /**
     * Copies lengthMs milliseconds of the video from startMs on into dst with ffmpeg, without
     * encoding again; the callback hears the result.
     */
    public static void trimVideo(String src, long startMs, long lengthMs, String dst,
                                 final ResultCallback<Void> callback) {
        // A fresh clipper is made for each trim and released once that trim completes.
        final VideoClipper clipper = new VideoClipper();
        clipper.clipCopy(src, startMs, lengthMs, dst, new ClipCallback() {
            // Start and progress are not passed on to the caller.
            @Override
            public void onStart() {
            }

            @Override
            public void onProgress(float progress) {
            }

            @Override
            public void onComplete(boolean success, String message) {
                // The clipper is released before the callback runs, in every outcome.
                clipper.release();
                // The caller gets only pass or fail (CODE_OK or CODE_BAD) with the clipper's
                // message.
                callback.onResult(new AlResult<Void>(success ? AlResult.CODE_OK : AlResult.CODE_BAD, success, message));
            }
        });
    }
}
