/*
 * Both results are fresh hash sets, never one of the arguments, so callers may change them.
 */
package com.clarkparsia.pellet.util.collections;

import java.util.Set;

import shadow.com.google.common.google.common.collect.Sets;

/**
 * Set operations that tolerate null sets.
 */
public final class SetUtils {

	private SetUtils() {
	}

	/**
	 * A new set with the elements of both sets; a null set is taken as empty, and the union of two nulls is null.
	 */
	public static <T> Set<T> union(final Set<T> theFirst, final Set<T> theSecond) {
		if (theFirst == null) {
			// Copies theSecond instead of returning it.
			return theSecond == null ? null : Sets.newHashSet(theSecond);
		}
		final Set<T> aResult = Sets.newHashSet(theFirst);
		if (theSecond != null) {
			aResult.addAll(theSecond);
		}
		return aResult;
	}
}
