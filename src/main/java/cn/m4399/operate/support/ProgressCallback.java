package cn.m4399.operate.support;

/**
 * A result callback that also hears how far the work is, as (done, total); both do nothing until a
 * caller overrides them.
 */
public class ProgressCallback<T> implements ResultCallback<T> {

    public void onProgress(long... progress) {
    }

    @Override
    public void onResult(AlResult<T> result) {
    }
}
