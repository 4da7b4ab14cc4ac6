package cn.m4399.operate;

/** How an ffmpeg command ended: its exit code (0 is success), the time it took in ms and a message. */
public class ClipResult {
    public final int code;
    public final long elapsed;
    public final String message;

    public ClipResult(int code, long elapsed, String message) {
        this.code = code;
        this.elapsed = elapsed;
        this.message = message;
    }
}
