package com.nordedex.geneious.publicapi.documents.sequence;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A map holding its values through weak references, so a value can be garbage collected once nothing else
 * refers to it; its entry then reads as absent. Only the operations the immutable sequence class cache needs
 * are provided. Not thread safe.
 */
class WeakValueHashMapPartial<K, V> {

    private final Map<K, WeakReference<V>> map = new HashMap<K, WeakReference<V>>();

    /**
     * @return the value for the key, or null if there is none or it has been garbage collected
     */
    V get(K key) {
        WeakReference<V> reference = map.get(key);
        if(reference == null) {
            return null;
        }
        V value = reference.get();
        if(value == null) {
            map.remove(key);
        }
        return value;
    }

    void put(K key, V value) {
        map.put(key, new WeakReference<V>(value));
    }

    /**
     * Removes the entries whose value has been garbage collected.
     */
    void clearStaleValues() {
        for(Iterator<WeakReference<V>> iterator = map.values().iterator(); iterator.hasNext();) {
            if(iterator.next().get() == null) {
                iterator.remove();
            }
        }
    }
}
