package cn.m4399.operate.video.record.container;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.os.Build;

import java.io.IOException;

/**
 * Records the screen into an mp4: a MediaRecorder (H.264 video from a surface, AAC from the
 * microphone when the player's switch is on) fed by a virtual display of the projection. It is
 * prepared here; RecordStartCallback starts it.
 */
public class ScreenRecorder {
    /**
     * 4 MiB per second: 4 * 1024 * 1024 = 4,194,304 bits per second.
     */
    private static final int BIT_RATE = 4 * 1024 * 1024;
    private static final int FRAME_RATE = 30;

    /** What to record and where to. */
    public static class Config {
        public String outputPath;
        public int width;
        public int height;
        public int dpi;
        public boolean audio;
    }

    private final Context context;
    private Config config;
    String outputPath;
    MediaRecorder mediaRecorder;
    VirtualDisplay virtualDisplay;

    ScreenRecorder(Context context) {
        this.context = context;
    }

    ScreenRecorder setConfig(Config config) {
        this.config = config;
        this.outputPath = config.outputPath;
        return this;
    }

    ScreenRecorder setProjection(MediaProjection projection) throws IOException {
        mediaRecorder = new MediaRecorder();
        // MediaRecorder needs this order: sources, then output format, then file and encoders,
        // then size and rates, then prepare. The audio source and encoder are set together or not
        // at all.
        if (config.audio) {
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        }
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mediaRecorder.setOutputFile(outputPath);
        mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        if (config.audio) {
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        }
        // The video and the virtual display below use the same width and height, so the frames
        // fill the video as they are.
        mediaRecorder.setVideoSize(config.width, config.height);
        mediaRecorder.setVideoFrameRate(FRAME_RATE);
        mediaRecorder.setVideoEncodingBitRate(BIT_RATE);
        // getSurface below works only after prepare, so prepare must come before the display is
        // made.
        mediaRecorder.prepare();

        // From Android 14 a projection captures only once a callback is registered.
        if (Build.VERSION.SDK_INT >= 34) {
            projection.registerCallback(new MediaProjection.Callback() {
            }, null);
        }
        // The name is the package name plus "-record". The display mirrors into the recorder's
        // surface, but recording begins only when the recorder is started.
        virtualDisplay = projection.createVirtualDisplay(context.getPackageName() + "-record",
                config.width, config.height, config.dpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                mediaRecorder.getSurface(), null, null);
        return this;
    }

    /** Stops the recording, if it runs, and frees the recorder and the display. */
    void release() {
        // Safe to call twice or before setProjection: each part is freed only while it is set,
        // then cleared.
        if (mediaRecorder != null) {
            try {
                mediaRecorder.stop();
            } catch (RuntimeException e) {
                // Not started, or already stopped by a pause.
            }
            mediaRecorder.release();
            mediaRecorder = null;
        }
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
    }
}
