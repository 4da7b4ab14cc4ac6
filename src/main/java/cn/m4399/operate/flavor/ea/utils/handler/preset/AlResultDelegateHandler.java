/*
 * Adapts a plain ResultCallback to the handler interface, so every result goes straight to the
 * delegate given at construction.
 */
package cn.m4399.operate.flavor.ea.utils.handler.preset;

import cn.m4399.operate.AlResultHandler;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;

public class AlResultDelegateHandler<T> implements AlResultHandler<T> {
    private final ResultCallback<T> delegate;

    public AlResultDelegateHandler(ResultCallback<T> delegate) {
        this.delegate = delegate;
    }

    /**
     * The callback argument is ignored; only the delegate receives the result.
     */
    @Override
    public void handle(AlResult<T> result, ResultCallback<T> callback) {
        delegate.onResult(result);
    }
}
