/*
 * Routes a request's AlResult through a chain of three handlers, added in this order: a
 * network-error retry handler, a failure retry handler, and a delegate that passes the result to
 * the caller's ResultCallback. Both retry handlers get the inherited activity and a RetryCallback
 * that calls the inherited retry(), so a retry runs through BaseRequest again.
 */
package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.flavor.ea.utils.handler.preset.AlResultDelegateHandler;
import cn.m4399.operate.flavor.ea.utils.handler.preset.AlResultHandlerFailureRetry;
import cn.m4399.operate.flavor.ea.utils.handler.preset.AlResultHandlerNetworkErrorRetry;
import cn.m4399.operate.flavor.ea.utils.handler.preset.RetryCallback;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;

public class AlResultRequest<T> extends BaseRequest<T> {
    private final ResultCallback<T> resultCallback;

    public AlResultRequest(Activity activity,
                           RequestFactory<T> requestFactory,
                           ResultCallback<T> callback) {
        super(activity, requestFactory);
        resultCallback = callback;
    }

    protected AlResultHandler<T> newResultHandler() {
        return new AlResultDelegateHandler<>(
                new ResultCallback<T>() {
                    @Override
                    public void onResult(AlResult<T> result) {
                        // The anonymous callback reads the resultCallback field on every call, so
                        // each result reaches the callback given to the constructor.
                        resultCallback.onResult(result);
                    }
                }
        );
    }

    protected AlResultHandler<T> newFailureRetryHandler() {
        return new AlResultHandlerFailureRetry<>(activity, new RetryCallback() {
            @Override
            public void onRetry() {
                retry();
            }
        });
    }

    protected AlResultHandler<T> newNetworkRetryHandler() {
        return new AlResultHandlerNetworkErrorRetry<>(activity, new RetryCallback() {
            @Override
            public void onRetry() {
                retry();
            }
        });
    }

    @Override
    protected ChainedCallback<T> createChain() {
        // The delegate handler is added last, so the caller's callback sits after both retry
        // handlers in the chain.
        return new ChainedCallback.Builder<T>()
                .add(newNetworkRetryHandler())
                .add(newFailureRetryHandler())
                .add(newResultHandler())
                .build();
    }
}
