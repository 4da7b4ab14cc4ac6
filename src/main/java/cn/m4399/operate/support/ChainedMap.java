package cn.m4399.operate.support;

import java.util.LinkedHashMap;

/** A map filled in one chain: new ChainedMap<>().chain(k, v).chain(k2, v2). */
public class ChainedMap<K, V> extends LinkedHashMap<K, V> {
    /** The key's value, or the fallback when it has none. */
    public V opt(K key, V fallback) {
        // A key mapped to null also gives the fallback, since get cannot tell that from a missing
        // key.
        V value = get(key);
        return value != null ? value : fallback;
    }

    public ChainedMap<K, V> chain(K key, V value) {
        put(key, value);
        return this;
    }
}
