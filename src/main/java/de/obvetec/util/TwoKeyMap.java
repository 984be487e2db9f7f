package de.obvetec.util;

import java.util.HashMap;
import java.util.Map;

/**
 * A map whose values are found by two keys; <code>null</code> keys are allowed. All methods are
 * synchronized, so one map may be shared across threads.
 */
public class TwoKeyMap<K1, K2, V> {

    private final Map<K1, Map<K2, V>> map = new HashMap<K1, Map<K2, V>>();

    public synchronized V get(K1 key1, K2 key2) {
        Map<K2, V> values = map.get(key1);
        return values == null ? null : values.get(key2);
    }

    public synchronized V put(K1 key1, K2 key2, V value) {
        Map<K2, V> values = map.get(key1);
        if (values == null) {
            values = new HashMap<K2, V>();
            map.put(key1, values);
        }
        return values.put(key2, value);
    }

    /**
     * Creates the value for the keys in {@link #getOrCreate(Object, Object)}. Override it; this
     * one creates none.
     */
    public V createValue(K1 key1, K2 key2) {
        return null;
    }

    /**
     * Returns the value for the keys; when there is none, the one {@link #createValue(Object, Object)}
     * gives, which is kept unless it is <code>null</code>.
     */
    public synchronized V getOrCreate(K1 key1, K2 key2) {
        V value = get(key1, key2);
        if (value == null) {
            value = createValue(key1, key2);
            if (value != null) {
                put(key1, key2, value);
            }
        }
        return value;
    }
}
