package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;

/**
 * A request whose every answer, the retried ones too, runs through the handler chain of the
 * subclass from its first link.
 */
public abstract class BaseRequest<T> {
    protected final Activity activity;
    private final RequestFactory<T> factory;
    private ChainedCallback<T> chain;

    BaseRequest(Activity activity, RequestFactory<T> factory) {
        this.activity = activity;
        this.factory = factory;
    }

    protected abstract ChainedCallback<T> createChain();

    /** Builds the chain (on the UI thread: its links may be dialogs) and sends the request. */
    public void start() {
        // The chain has to exist before any answer: retry's callback calls chain.restart, so
        // calling retry before start fails on a null chain.
        chain = createChain();
        retry();
    }

    /** Sends the request again. */
    public void retry() {
        factory.perform(new ResultCallback<T>() {
            @Override
            public void onResult(AlResult<T> result) {
                // Every answer, first or retried, restarts the chain from its first link, so links
                // must cope with running again.
                chain.restart(result);
            }
        });
    }
}
