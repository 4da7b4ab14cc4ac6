package cn.m4399.operate;

/**
 * The video editor's clipping: a range that starts at the beginning is cut by stream copy, any
 * other range is re-encoded, since a copy can only start on a keyframe.
 */
public class VideoEditor {
    /**
     * One clipper serves both ways of cutting; release it when the editor is done.
     */
    private final VideoClipper clipper = new VideoClipper();

    public FfmpegCommandTask clip(String path, long startMs, long durationMs, String outputPath, ClipCallback listener) {
        // Only a start of exactly 0 is copied. Any other start, even a few ms, is re-encoded.
        if (startMs == 0) {
            return clipper.clipCopy(path, startMs, durationMs, outputPath, listener);
        }
        return clipper.clipEncode(path, startMs, durationMs, outputPath, listener);
    }

    public void release() {
        clipper.release();
    }
}
