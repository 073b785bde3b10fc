/*
 * Exposes Guava's immutable-collection collectors under short names, so stream code collects into
 * ImmutableList, ImmutableSet, ImmutableMap or ImmutableListMultimap. Guava's immutable
 * collections reject null elements, keys and values, so a stream carrying null fails during
 * collection.
 */
package com.selrobex.common.base;

import java.util.function.Function;
import java.util.stream.Collector;

import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.ImmutableListMultimap;
import shadow.com.google.common.google.common.collect.ImmutableMap;
import shadow.com.google.common.google.common.collect.ImmutableSet;

/**
 * Collectors of streams into immutable collections, keeping the encounter order.
 */
public final class ImmutableCollectors {

    private ImmutableCollectors() {
        throw new AssertionError();
    }

    public static <T> Collector<T, ?, ImmutableList<T>> toList() {
        return ImmutableList.toImmutableList();
    }

    public static <T> Collector<T, ?, ImmutableSet<T>> toSet() {
        // A repeated element keeps the position of its first occurrence.
        return ImmutableSet.toImmutableSet();
    }

    /**
     * Collects into a map; a key occurring twice is an error.
     */
    public static <T, K, V> Collector<T, ?, ImmutableMap<K, V>> toMap(final Function<? super T, ? extends K> theKeyFunction,
                                                                     final Function<? super T, ? extends V> theValueFunction) {
        // Guava throws IllegalArgumentException when two elements produce the same key.
        return ImmutableMap.toImmutableMap(theKeyFunction, theValueFunction);
    }

    /**
     * Collects into a multimap of lists.
     */
    public static <T, K, V> Collector<T, ?, ImmutableListMultimap<K, V>> toMultimap(final Function<? super T, ? extends K> theKeyFunction,
                                                                                   final Function<? super T, ? extends V> theValueFunction) {
        // Values under the same key stay in encounter order, and repeated key-value pairs are all
        // kept.
        return ImmutableListMultimap.toImmutableListMultimap(theKeyFunction, theValueFunction);
    }
}
