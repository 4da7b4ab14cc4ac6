package cn.m4399.operate.support;

/** Tells which items of a list pass. */
public interface ItemFilter<M> {
    boolean accept(M item);
}
