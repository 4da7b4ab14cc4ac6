/*
 * One method receives a finished task's result as an AlResult.
 */
package cn.m4399.operate.support;

public interface ResultCallback<T> {
    void onResult(AlResult<T> result);
}
