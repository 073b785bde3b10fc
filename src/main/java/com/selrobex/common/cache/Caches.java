package com.selrobex.common.cache;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

import shadow.com.google.common.google.common.cache.Cache;
import shadow.com.google.common.google.common.cache.CacheBuilder;
import shadow.com.google.common.google.common.cache.RemovalListener;

/**
 * Utilities for generating in-memory caches.
 */
public class Caches {

	public static final int DEFAULT_CONCURRENCY_LEVEL = 16;

    /**
     * Constructs a simple least recently used cache
     * 
     * @param <K> the cache key type
     * @param <V> the cache value type
     * @param initCapacity initial capacity
     * @param maxCapacity maximum capacity
     * @return the cache
     */
    public static <K, V> Map<K, V> newCache(final int initCapacity, final int maxCapacity) {
        return newLRUCache(initCapacity, maxCapacity);
    }

    /**
     * Constructs a simple least recently used cache
     * 
     * @param <K> the cache key type
     * @param <V> the cache value type
     * @param initCapacity initial capacity
     * @param maxCapacity maximum capacity
     * @return the cache
     */
    public static <K, V> Map<K, V> newLRUCache(final int initCapacity, final int maxCapacity) {
        // The third argument, true, orders entries by access rather than by insertion, so get()
        // counts as use and the eldest entry is the least recently used one. Because get() changes
        // that order, the map must not be shared between threads unwrapped.
        return new LinkedHashMap<K, V>(initCapacity, 0.75f, true) {
            private static final long serialVersionUID = 1L;

            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                // This is checked after every insertion and evicts one eldest entry once the size
                // exceeds maxCapacity, so the size never stays above it. With maxCapacity 100, the
                // 101st distinct put drops the least recently used entry.
                return size() > maxCapacity;
            }
        };
    }

    /**
     * Constructs a simple synchronized cache; obeys the same limitations as
     * {@link Collections#synchronizedMap(Map)}
     * 
     * @param <K> the cache key type
     * @param <V> the cache value type
     * @param initCapacity the initial capacity
     * @param maxCapacity the maximum capacity
     * @return the cache
     */
    public static <K, V> Map<K, V> newSynchronizedCache(final int initCapacity, final int maxCapacity) {
        // Only single calls are synchronized. Iterating over the map still requires synchronizing
        // on the returned map, because even reads reorder entries.
        return Collections.synchronizedMap(newCache(initCapacity, maxCapacity));
    }
    
    /**
     * Return a cache which supports concurrent access
     */
    public static <K, V> ConcurrentMap<K, V> newConcurrentCache(final int initCapacity, final int maxCapacity) {
    	return newConcurrentCache(initCapacity, maxCapacity, DEFAULT_CONCURRENCY_LEVEL);
    }
    
    /**
     * Return a cache which supports concurrent access
     * 
     * @param concurrencyLevel the concurrency level 
     */
    public static <K, V> ConcurrentMap<K, V> newConcurrentCache(final int initCapacity, final int maxCapacity, int concurrencyLevel) {
    	// A null listener means no removal notifications. The returned map is the Guava cache's
    	// view, whose maximumSize bound is approximate: entries may be evicted before the limit is
    	// reached.
    	return Caches.<K,V>newGuavaCache(initCapacity, maxCapacity, concurrencyLevel, null)
    			.asMap();
    }

    /**
     * Constructs a cache using the {@link Cache Guava cache implementation}
     * 
     * @param <K> the cache key type
     * @param <V> the cache value type
     * @param initCapacity initial capacity
     * @param maxCapacity the maximum size capacity
     * @param concurrencyLevel the concurrency level
     * @param listener the cache removal listener; can be {@code null}
     * @return the cache
     */
    public static <K, V> Cache<K, V> newGuavaCache(final int initCapacity, final int maxCapacity, final int concurrencyLevel, RemovalListener<K, V> listener)
    {

        CacheBuilder<Object, Object> cache = CacheBuilder.newBuilder()
                                                         .initialCapacity(initCapacity)
                                                         .maximumSize(maxCapacity)
                                                         .concurrencyLevel(concurrencyLevel);
        
        // The cast is unchecked because the builder is typed as Object, Object. Callers must
        // use only K and V with the result.
        if (listener != null) {
        	return cache.removalListener(listener).build();
        }
        else {
        	return (Cache<K, V>) cache.build();
        }
    }
}
