package cn.m4399.operate;

/** Hears a task on the main thread: its start, its progress (0 to 1), then its result or its error. */
public interface ProgressListener<T> {
    void onStart();

    /**
     * A fraction, so half done is 0.5, not 50.
     */
    void onProgress(float progress);

    void onSuccess(T result);

    void onError(Throwable tr);
}
