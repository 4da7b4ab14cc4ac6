package cn.m4399.operate;

/** Hears one clip: its start, its estimated progress (0 to 1) and its end. */
public interface ClipCallback {
    void onStart();

    /**
     * An estimate, so it may never reach exactly 1 before onComplete.
     */
    void onProgress(float progress);

    void onComplete(boolean success, String message);
}
