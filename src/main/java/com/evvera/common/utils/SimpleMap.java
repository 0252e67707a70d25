/*
 * Wraps a HashMap in synchronized get, put and remove, so each call holds the object's monitor. A
 * sequence of calls is atomic only when callers synchronize on the SimpleMap itself. Null keys and
 * values are allowed, so a null from get can also mean a stored null.
 */
package com.evvera.common.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * A minimal map. Its methods lock the map itself, the lock its callers take around several calls.
 */
public class SimpleMap<K, V> {

    private final Map<K, V> map = new HashMap<K, V>();

    public synchronized V get(K key) {
        return map.get(key);
    }

    public synchronized V put(K key, V value) {
        return map.put(key, value);
    }

    public synchronized V remove(K key) {
        return map.remove(key);
    }
}
