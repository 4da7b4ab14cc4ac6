package cn.m4399.operate;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;

/**
 * One link of a {@link ChainedCallback}: it looks at the result and either stops there (showing
 * what the player needs to see) or hands it on to the next link.
 */
public interface AlResultHandler<T> {
    /**
     * Calling next hands the result on; not calling it ends the chain at this link.
     */
    void handle(AlResult<T> result, ResultCallback<T> next);
}
