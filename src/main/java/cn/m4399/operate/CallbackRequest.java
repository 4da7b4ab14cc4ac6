/*
 * Builds a two-step handler chain for a request whose outcome goes to a caller-supplied
 * ResultCallback. The first handler gets the activity and a retry callback that runs this same
 * request again through retry(); the second forwards each result it receives to the stored
 * callback unchanged. Subclasses can replace either step by overriding its factory method.
 */
package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.flavor.ea.utils.handler.preset.AlResultDelegateHandler;
import cn.m4399.operate.flavor.ea.utils.handler.preset.AlResultHandlerNetworkErrorRetry;
import cn.m4399.operate.flavor.ea.utils.handler.preset.RetryCallback;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;

public class CallbackRequest<T> extends BaseRequest<T> {
  private final ResultCallback<T> callback;

  public CallbackRequest(Activity act, RequestFactory<T> f, ResultCallback<T> callback) {
    super(act, f);
    this.callback = callback;
  }

  @Override
  protected ChainedCallback<T> createChain() {
    // The retry handler is added before the result handler, so it is the first entry in the built
    // chain.
    ChainedCallback.Builder<T> chain = new ChainedCallback.Builder<>();
    chain.add(createRetryHandler());
    chain.add(createResultHandler());
    return chain.build();
  }

  protected AlResultHandler<T> createResultHandler() {
    return new AlResultDelegateHandler<>(new ResultCallback<T>() {
      @Override
      public void onResult(AlResult<T> result) {
        callback.onResult(result);
      }
    });
  }

  protected AlResultHandler<T> createRetryHandler() {
    return new AlResultHandlerNetworkErrorRetry<>(activity, new RetryCallback() {
      @Override
      public void onRetry() {
        CallbackRequest.this.retry();
      }
    });
  }
}
