package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.support.ResultCallback;

/**
 * Starts requests that ask the player to retry: {@link #of} after a network error only, while
 * {@link #ofBlocking} also holds the player on a failed answer until a retry succeeds.
 */
public class RequestLauncher {

    /**
     * Failed answers go straight to the callback; only network errors offer a retry.
     */
    public static <T> BaseRequest<T> of(Activity activity, RequestFactory<T> factory, ResultCallback<T> callback) {
        return new CallbackRequest<>(activity, factory, callback);
    }

    /**
     * For answers the flow cannot go on without.
     */
    public static <T> BaseRequest<T> ofBlocking(Activity activity, RequestFactory<T> factory, ResultCallback<T> callback) {
        return new AlResultRequest<>(activity, factory, callback);
    }
}
