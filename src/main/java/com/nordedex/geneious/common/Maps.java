package com.nordedex.geneious.common;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Short ways to build maps, lists and sets in one expression.
 */
public class Maps {
    /**
     * The class has only static members and cannot be instantiated.
     */
    private Maps() {}

    /**
     * @return a key and value pair to pass to {@link #map} or {@link #sortedMap}
     */
    public static <K, V> Map.Entry<K, V> p(K key, V value) {
        return new AbstractMap.SimpleImmutableEntry<K, V>(key, value);
    }

    /**
     * @return a new modifiable map holding the given pairs
     */
    @SafeVarargs
    public static <K, V> Map<K, V> map(Map.Entry<? extends K, ? extends V>... pairs) {
        return putAll(new HashMap<K, V>(), pairs);
    }

    /**
     * @return a new modifiable map holding the given pairs, iterated in the order they are given
     */
    @SafeVarargs
    public static <K, V> Map<K, V> sortedMap(Map.Entry<? extends K, ? extends V>... pairs) {
        return putAll(new LinkedHashMap<K, V>(), pairs);
    }

    /**
     * @return a new modifiable list holding the elements of the given lists, one list after another
     */
    @SafeVarargs
    public static <T> List<T> list(List<? extends T>... lists) {
        List<T> result = new ArrayList<T>();
        for (List<? extends T> list : lists) {
            result.addAll(list);
        }
        return result;
    }

    /**
     * @return a new modifiable list holding the elements of each of the given lists, one list after another
     */
    public static <T> List<T> list(Collection<? extends List<? extends T>> lists) {
        List<T> result = new ArrayList<T>();
        for (List<? extends T> list : lists) {
            result.addAll(list);
        }
        return result;
    }

    /**
     * @return a new modifiable set holding the elements of all the given collections, in the order first met
     */
    @SafeVarargs
    public static <T> Set<T> set(Collection<? extends T>... collections) {
        Set<T> result = new LinkedHashSet<T>();
        for (Collection<? extends T> collection : collections) {
            result.addAll(collection);
        }
        return result;
    }

    private static <K, V> Map<K, V> putAll(Map<K, V> map, Map.Entry<? extends K, ? extends V>[] pairs) {
        for (Map.Entry<? extends K, ? extends V> pair : pairs) {
            map.put(pair.getKey(), pair.getValue());
        }
        return map;
    }
}
