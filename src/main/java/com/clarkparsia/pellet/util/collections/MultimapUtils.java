/*
 * Two static helpers over plain maps whose values are sets or collections, each treating a missing
 * key as having no values.
 */
package com.clarkparsia.pellet.util.collections;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import shadow.com.google.common.google.common.collect.Sets;

/**
 * Operations on maps from keys to sets of values.
 */
public final class MultimapUtils {

	private MultimapUtils() {
	}

	/**
	 * Adds each value to the set of the key, creating the set when the key has none.
	 */
	public static <K, V> boolean addAll(final Map<K, Set<V>> theMap, final K theKey, final Iterable<? extends V> theValues) {
		Set<V> aValues = theMap.get(theKey);
		// The set is created and stored even when theValues is empty, so the key then maps to an
		// empty set and the call returns false.
		if (aValues == null) {
			aValues = Sets.newHashSet();
			theMap.put(theKey, aValues);
		}
		boolean isChanged = false;
		for (V aValue : theValues) {
			// Uses |= rather than || so every value is still added. For an existing set {x} and
			// values x, y, the result is true.
			isChanged |= aValues.add(aValue);
		}
		return isChanged;
	}

	/**
	 * Whether the set of the key holds the value.
	 */
	public static <K> boolean contains(final Map<K, ? extends Collection<?>> theMap, final K theKey, final Object theValue) {
		final Collection<?> aValues = theMap.get(theKey);
		return aValues != null && aValues.contains(theValue);
	}
}
