package cn.m4399.operate.flavor.ea.utils.handler.preset;

/** What a retry button does: send the request again. */
public interface RetryCallback {
    /**
     * Called once for each tap of the retry button.
     */
    void onRetry();
}
