/*
 * Trims a video file by running ffmpeg command lines through one ClipEngine. clipCopy and
 * clipEncode each build an argument array, one copying streams and one re-encoding, and pass it to
 * runClip with a SpeedRecord. runClip wraps the task's progress events and forwards them to an
 * optional ClipCallback. On a zero exit code it stores the measured speed, so later runs of the
 * same kind can read it back.
 */
package cn.m4399.operate;

import cn.m4399.operate.ffmpeg.FfmpegCommand;
import cn.m4399.operate.support.Logger;

import java.io.File;

/**
 * Clip video.
 */
public class VideoClipper {
    private final ClipEngine engine;

    /**
     * Defaults to one engine thread.
     */
    public VideoClipper() {
        this(1);
    }

    public VideoClipper(int threads) {
        engine = new ClipEngine(threads);
    }

    /**
     * 释放剪辑引擎资源。
     */
    public void release() {
        engine.release();
    }

    /**
     * 直接流拷贝。
     *
     * @param video    原始文件路径
     * @param start    开始点
     * @param duration 时长
     * @param output   裁剪完成的文件输出路径
     * @param callback 视频处理的回调
     */
    public FfmpegCommandTask clipCopy(
            String video, long start, long duration, String output, final ClipCallback callback) {
        // Copies streams without re-encoding and puts the output path last, after the overwrite
        // flag. Its speed is stored under the fast_clip key, apart from re-encoded clips.
        String[] commands = new FfmpegCommand()
                .setInput(video)
                .seekTo(start)
                .setDuration(duration)
                .setVideoCodec("copy")
                .setAudioCodec("copy")
                .overwrite()
                .addRawArg(output).toArray();

        SpeedRecord progressConfig = new SpeedRecord("fast_clip", video);
        return runClip(commands, progressConfig, callback);
    }

    /**
     * 重新编码，每 5 秒强制一个关键帧。
     *
     * @param video    原始视频路径
     * @param start    开始点
     * @param duration 时长
     * @param output   裁剪完成的文件输出路径
     * @param callback 视频处理的回调
     */
    public FfmpegCommandTask clipEncode(
            String video, long start, long duration, String output, final ClipCallback callback) {
        // The keyframe expression forces a key frame each time t reaches n_forced*5 seconds, that
        // is at 0, 5, 10 s and so on. Encoding is pinned to one thread whatever the engine thread
        // count.
        String[] commands = new FfmpegCommand()
                .setInput(video)
                .seekTo(start)
                .setDuration(duration)
                .setThreads(1)
                .setVideoCodec("libopenh264")
                .setForceKeyFrames("expr:gte(t,n_forced*" + 5 + ")")
                .setVsync("vfr")
                .setAudioCodec("aac")
                .overwrite()
                .addRawArg(output).toArray();

        SpeedRecord progressConfig = new SpeedRecord("clip", video);
        return runClip(commands, progressConfig, callback);
    }

    private FfmpegCommandTask runClip(
            String[] commands, final SpeedRecord record, final ClipCallback callback) {
        FfmpegCommandTask task = new FfmpegCommandTask(commands, record);
        task.runCommand(engine, new ProgressListener<ClipResult>() {
            @Override
            public void onStart() {
                if (null != callback) {
                    callback.onStart();
                }
            }

            @Override
            public void onProgress(float process) {
                if (null != callback) {
                    callback.onProgress(process);
                }
            }

            @Override
            public void onSuccess(ClipResult result) {
                // Only exit code 0 counts as success and updates the stored speed. A thrown error
                // reports its message with success false.
                boolean success = result.code == 0;
                if (success) {
                    record.recordSpeed(result.elapsed);
                }
                if (null != callback) {
                    callback.onComplete(success, result.message);
                }
            }

            @Override
            public void onError(Throwable tr) {
                Logger.info(tr);
                if (null != callback) {
                    callback.onComplete(false, tr.getMessage());
                }
            }
        });

        return task;
    }

    private static class SpeedRecord implements FfmpegCommandTask.ProgressConfig {

        private static final String SPEED_KEY_PREFIX = "video_edit_fun_speed_";
        /**
         * Returned by getSpeed until a clip of that type has succeeded once.
         */
        private static final float DEFAULT_SPEED = 1024f;
        private final String speedKey;
        private final float fileSize;

        public SpeedRecord(String type, String file) {
            speedKey = SPEED_KEY_PREFIX + type;
            // File.length gives 0 for a missing file, so the work is the input size in bytes, or
            // 0.
            fileSize = new File(file).length();
        }

        @Override
        public float getSpeed() {
            return Prefs.getFloat(speedKey, DEFAULT_SPEED);
        }

        @Override
        public float getWork() {
            return fileSize;
        }

        public void recordSpeed(long costTime) {
            // Bytes per unit of elapsed time, overwriting the previous value. For example, a
            // 10,240,000-byte file done in 5000 gives 2048.
            float speed = fileSize / costTime;
            Prefs.putFloat(speedKey, speed);
        }
    }
}
