/*
 * Wraps a Guava cache so Shiro can use it. Shiro's get, put and remove map onto getIfPresent, put
 * and invalidate, and any exception from the Guava side is rethrown as a Shiro CacheException with
 * the same message and cause. put, remove and clear are synchronized on this wrapper, while get
 * and the size, keys and values reads are not. Each get, put, remove and clear first writes a
 * debug line with the entry count and hit and miss statistics.
 */
package com.selrobex.drasator.security.shiro.cache;

import java.util.Collection;
import java.util.Set;

import org.apache.shiro.cache.Cache;
import org.apache.shiro.cache.CacheException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.cache.CacheStats;

/**
 * Adapts a guava {@link shadow.com.google.common.google.common.cache.Cache} to the Shiro {@link Cache}
 * interface.
 */
public final class GuavaCache<K, V> implements Cache<K, V> {

	private static final Logger LOGGER = LoggerFactory.getLogger(GuavaCache.class);
	private final String mName;
	private final shadow.com.google.common.google.common.cache.Cache<K, V> mBaseCache;

	public GuavaCache(String theName, shadow.com.google.common.google.common.cache.Cache<K, V> theGuavaCache) {
		mName = theName;
		mBaseCache = theGuavaCache;
	}

	@Override
	public V get(K key) throws CacheException {
		logStats("get");
		try {
			return mBaseCache.getIfPresent(key);
		}
		catch (Exception ee) {
			throw new CacheException(ee.getMessage(), ee);
		}
	}

	@Override
	public synchronized V put(K key, V value) throws CacheException {
		logStats("put");
		try {
			// Reads the old value first so put can return it as Shiro's contract expects.
			// Synchronization stops another put or remove on this wrapper from running between the
			// read and the write.
			final V aPrevValue = mBaseCache.getIfPresent(key);
			mBaseCache.put(key, value);
			return aPrevValue;
		}
		catch (Exception e) {
			throw new CacheException(e.getMessage(), e);
		}
	}

	@Override
	public synchronized V remove(K key) throws CacheException {
		logStats("remove");
		try {
			final V aPrevValue = mBaseCache.getIfPresent(key);
			mBaseCache.invalidate(key);
			return aPrevValue;
		}
		catch (Exception e) {
			throw new CacheException(e.getMessage(), e);
		}
	}

	@Override
	public synchronized void clear() throws CacheException {
		logStats("clear");
		try {
			mBaseCache.invalidateAll();
		}
		catch (Exception e) {
			throw new CacheException(e.getMessage(), e);
		}
		finally {
			// Placed in finally so pending eviction work still runs when invalidateAll throws.
			mBaseCache.cleanUp(); // trigger cleanup explicitly.
		}
	}

	@Override
	public int size() {
		return (int) mBaseCache.size();
	}

	@Override
	public Set<K> keys() {
		return mBaseCache.asMap().keySet();
	}

	@Override
	public Collection<V> values() {
		return mBaseCache.asMap().values();
	}

	private void logStats(String theOp) {
		// toString() is evaluated before debug is called, so size and stats are gathered on every
		// operation whatever the log level.
		LOGGER.debug("Cache OP: {} - {}", theOp, toString());
	}

	public CacheStats getStats() {
		return mBaseCache.stats();
	}

	@Override
	public String toString() {
		StringBuilder aStr = new StringBuilder("GuavaCache '");
		aStr.append(mName).append("' (").append(size()).append(" entries) ");
		CacheStats aCurrentStats = getStats();
		aStr.append("[Hits: ").append(aCurrentStats.hitCount()).append(", ")
				.append("  Misses: ").append(aCurrentStats.missCount()).append("]");
		return aStr.toString();
	}
}
