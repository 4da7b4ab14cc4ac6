package cn.m4399.operate.support;

/** Says whether an item is wanted. */
public interface Filter<T> extends ItemFilter<T> {
    /**
     * Filter and ItemFilter declare the same method, so one accept serves both.
     */
    boolean accept(T item);
}
