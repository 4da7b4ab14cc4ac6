package cn.m4399.operate;

import android.app.Activity;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.video.edit.ui.VideoEditFragment;

import java.io.File;
import java.nio.ByteBuffer;

/**
 * A recorded video handed on: to the video editor (and from there to the publish dialog), or
 * cut to a part of it.
 */
public class ShareUtil {

    /**
     * Opens the video editor on the video in OperateActivity, where the player trims it, then
     * publishes it (the publish dialog) or saves it; the trimmed copy goes beside the video, named
     * as recordings are. The title is not needed there.
     */
    public static void share(Activity activity, String path, String title) {
        String output = new File(new File(path).getParentFile(), System.currentTimeMillis() + ".mp4").getPath();
        AbsActivity.with(activity, OperateActivity.class).fragment(VideoEditFragment.class)
                .extra(VideoEditFragment.INPUT_KEY, path)
                .extra(VideoEditFragment.OUTPUT_KEY, output)
                .start();
    }

    /**
     * Copies lengthMs milliseconds of the video from startMs on into dst, without encoding again,
     * off the main thread; the callback hears the result there.
     */
    public static void trimVideo(final String src, final long startMs, final long lengthMs, final String dst,
                                 final ResultCallback<Void> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean ok = copy(src, startMs * 1000, (startMs + lengthMs) * 1000, dst);
                callback.onResult(ok ? AlResult.OK : AlResult.BAD);
            }
        }, "m4399-trim").start();
    }

    private static boolean copy(String src, long startUs, long endUs, String dst) {
        MediaExtractor extractor = new MediaExtractor();
        MediaMuxer muxer = null;
        try {
            extractor.setDataSource(src);
            muxer = new MediaMuxer(dst, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            int[] tracks = new int[extractor.getTrackCount()];
            int bufferSize = 1024 * 1024;
            for (int i = 0; i < tracks.length; i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                extractor.selectTrack(i);
                tracks[i] = muxer.addTrack(format);
                if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                    bufferSize = Math.max(bufferSize, format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
                }
            }
            muxer.start();
            extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            while ((info.size = extractor.readSampleData(buffer, 0)) >= 0 && extractor.getSampleTime() <= endUs) {
                info.offset = 0;
                info.presentationTimeUs = Math.max(0, extractor.getSampleTime() - startUs);
                info.flags = extractor.getSampleFlags();
                muxer.writeSampleData(tracks[extractor.getSampleTrackIndex()], buffer, info);
                extractor.advance();
            }
            muxer.stop();
            return true;
        } catch (Exception e) {
            Logger.warn("Trim of %s failed: %s", src, e);
            return false;
        } finally {
            extractor.release();
            if (muxer != null) {
                try {
                    muxer.release();
                } catch (RuntimeException ignored) {
                    // Released after a failed start.
                }
            }
        }
    }
}
