package cn.m4399.operate.flavor.ea.utils.handler.preset;

import cn.m4399.operate.AlResultHandler;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.support.AlResult;

public class AlResultDelegateHandler<T> implements AlResultHandler<T> {
    private final AlResultDelegate<T> delegate;

    public AlResultDelegateHandler(AlResultDelegate<T> delegate) {
        this.delegate = delegate;
    }

    @Override
    public void handle(AlResult<T> result, ResultCallback<T> callback) {
        delegate.onResult(result);
    }
}
