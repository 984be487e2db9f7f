package de.obvetec.util.concurrent;

import java.util.HashMap;
import java.util.Map;

/**
 * A map creating its values on demand, at most one instance per key even if several threads ask
 * for the same key at the same time. Threads asking for other keys are not blocked by a creation.
 * The key null is allowed.
 *
 * @param <K> the key type
 * @param <V> the type of the created instances
 */
public abstract class UniqueInstanceCreatorMap<K, V> {

    /** holders of the created (or currently created) instances by key */
    private final Map<K, InstanceHolder<V>> instances;

    /**
     * @param initialCapacity the initial capacity of the map
     */
    public UniqueInstanceCreatorMap(int initialCapacity) {
        instances = new HashMap<K, InstanceHolder<V>>(initialCapacity);
    }

    /**
     * Creates the instance for the given key. Called at most once per key unless it throws an exception.
     * @param key the key, may be null
     * @return the new instance
     */
    protected abstract V createInstance(K key);

    /**
     * Returns the instance for the given key, creating it if there is none yet.
     * If the creation throws an exception, nothing is stored and the exception is passed on.
     * @param key the key, may be null
     * @return the instance
     */
    public V getOrCreate(K key) {
        while (true) {
            InstanceHolder<V> holder;
            synchronized (instances) {
                holder = instances.get(key);
                if (holder == null) {
                    holder = new InstanceHolder<V>();
                    instances.put(key, holder);
                }
            }
            // Only threads asking for this key wait here while the instance is created.
            synchronized (holder) {
                if (holder.created) {
                    return holder.instance;
                }
                if (!holder.discarded) {
                    try {
                        holder.instance = createInstance(key);
                        holder.created = true;
                        return holder.instance;
                    } finally {
                        if (!holder.created) {
                            // The creation failed: the holder is dropped, so the next request
                            // tries again.
                            holder.discarded = true;
                            synchronized (instances) {
                                if (instances.get(key) == holder) {
                                    instances.remove(key);
                                }
                            }
                        }
                    }
                }
            }
            // The holder was dropped by a failed creation in another thread; try again with a new one.
        }
    }

    /**
     * Removes all instances, so they are created again on the next request.
     */
    public void clear() {
        synchronized (instances) {
            instances.clear();
        }
    }

    /**
     * Holds the instance for one key; its monitor guards the creation.
     */
    private static class InstanceHolder<V> {

        /** the created instance */
        V instance;

        /** whether the instance was created */
        boolean created = false;

        /** whether the creation failed and the holder was removed from the map */
        boolean discarded = false;
    }
}
