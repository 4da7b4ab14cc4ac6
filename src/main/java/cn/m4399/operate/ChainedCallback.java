/*
 * Passes one result along an ordered handler list. Each handler gets this callback and calls
 * onResult to hand the result to the next handler. A shared index marks the position, and restart
 * rewinds it.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Passes a result through a chain of handlers, one handler at a time.
 *
 * @param <T> type of the passed result.
 */
public class ChainedCallback<T> implements ResultCallback<T> {
    private final List<AlResultHandler<T>> handlers;
    /**
     * Index of the next handler. It is advanced before that handler runs, so a re-entrant onResult
     * reaches the following handler.
     */
    private int index;

    public ChainedCallback(List<AlResultHandler<T>> handlers) {
        this.handlers = handlers;
    }

    @Override
    public synchronized void onResult(AlResult<T> result) {
        // Once the last handler has run, further calls do nothing.
        if (handlers.size() > index) {
            handlers.get(index++).handle(result, this);
        }
    }

    public synchronized void restart(AlResult<T> result) {
        index = 0;
        onResult(result);
    }

    public static class Builder<T> {
        private final List<AlResultHandler<T>> handlers;

        public Builder() {
            handlers = new ArrayList<>();
        }

        public Builder<T> add(AlResultHandler<T> handler) {
            this.handlers.add(handler);
            return this;
        }

        public ChainedCallback<T> build() {
            return new ChainedCallback<>(new ArrayList<>(handlers));
        }
    }
}
