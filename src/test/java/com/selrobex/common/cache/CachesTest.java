/*
 * Checks an LRU map from Caches, and shared caches from SharedCaches. In the shared caches,
 * several views store into one ConcurrentHashMap but each view sees only its own keys.
 */
package com.selrobex.common.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

public class CachesTest {

	@Test
	public void lruCacheDropsTheLeastRecentlyUsedEntry() {
		// The size assertion below shows this cache keeps at most two entries.
		final Map<String, Integer> aCache = Caches.newLRUCache(4, 2);
		aCache.put("a", 1);
		aCache.put("b", 2);
		// Reading "a" makes it the most recent, so adding "c" evicts "b" instead.
		aCache.get("a");
		aCache.put("c", 3);
		assertTrue(aCache.containsKey("a"));
		assertNull(aCache.get("b"));
		assertEquals(2, aCache.size());
	}

	@Test
	public void sharedCacheViewsDoNotSeeEachOthersKeys() {
		final ConcurrentHashMap<LongCacheKey, String> aMap = new ConcurrentHashMap<>();
		final Supplier<SharedLongCache<String>> aSupplier = SharedCaches.newSharedLongCache(aMap);
		final SharedLongCache<String> aFirst = aSupplier.get();
		final SharedLongCache<String> aSecond = aSupplier.get();

		// The same number 7 gives distinct keys in the two views. aMap therefore holds two
		// entries, while each view counts only its own.
		aFirst.put(aFirst.key(7), "first");
		aSecond.put(aSecond.key(7), "second");
		assertEquals("first", aFirst.get(aFirst.key(7)));
		assertEquals("second", aSecond.get(aSecond.key(7)));
		assertEquals(1, aFirst.size());
		assertEquals(2, aMap.size());

		// remove returns the removed value and leaves the other view's entry in place.
		assertEquals("first", aFirst.remove(aFirst.key(7)));
		assertNull(aFirst.get(aFirst.key(7)));
		assertEquals("second", aSecond.get(aSecond.key(7)));

		final SharedCache<String, Integer> aObjects = SharedCaches.<String, Integer>newSharedCache(new ConcurrentHashMap<>()).get();
		aObjects.put(aObjects.key("x"), 1);
		assertEquals(1, aObjects.get(aObjects.key("x")));
	}
}
