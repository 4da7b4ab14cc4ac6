package cn.m4399.operate;

import cn.m4399.operate.support.ResultCallback;

/**
 * Builds and sends one request; a {@link BaseRequest} calls it again for each retry.
 */
public interface RequestFactory<T> {
    /**
     * Called once per attempt, so each call must send a fresh request.
     */
    void perform(ResultCallback<T> callback);
}
