package cn.m4399.operate.support;

/** Says whether an item is wanted. */
public interface Filter<T> {
    boolean accept(T item);
}
