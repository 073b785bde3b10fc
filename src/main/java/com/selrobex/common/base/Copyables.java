/*
 * Copies objects deeply where it can: Copyable objects copy themselves, and immutable lists, sets
 * and maps are rebuilt from recursive copies of their contents.
 */
package com.selrobex.common.base;

import java.util.Map;

import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.ImmutableMap;
import shadow.com.google.common.google.common.collect.ImmutableSet;

/**
 * Copies of objects that may be {@link Copyable}.
 */
public final class Copyables {

    private Copyables() {
        throw new AssertionError();
    }

    /**
     * Returns a copy of the object if it is {@link Copyable}; an immutable list, set or map is copied with a copy of
     * each element (of each value for a map); any other object, and {@code null}, is returned as is.
     */
    @SuppressWarnings("unchecked")
    public static <T> T copy(final T theObject) {
        // Copyable is checked first, so a collection that is also Copyable uses its own copy.
        if (theObject instanceof Copyable) {
            return ((Copyable<T>) theObject).copy();
        }
        else if (theObject instanceof ImmutableList) {
            final ImmutableList.Builder<Object> aBuilder = ImmutableList.builder();
            for (Object aElem : (ImmutableList<?>) theObject) {
                aBuilder.add(copy(aElem));
            }
            return (T) aBuilder.build();
        }
        else if (theObject instanceof ImmutableSet) {
            final ImmutableSet.Builder<Object> aBuilder = ImmutableSet.builder();
            for (Object aElem : (ImmutableSet<?>) theObject) {
                // If two copies come out equal, the set builder keeps only one, so the copy can be
                // smaller than the original.
                aBuilder.add(copy(aElem));
            }
            return (T) aBuilder.build();
        }
        else if (theObject instanceof ImmutableMap) {
            final ImmutableMap.Builder<Object, Object> aBuilder = ImmutableMap.builder();
            for (Map.Entry<?, ?> aEntry : ((ImmutableMap<?, ?>) theObject).entrySet()) {
                // Only the values are copied; the keys are reused as they are.
                aBuilder.put(aEntry.getKey(), copy(aEntry.getValue()));
            }
            return (T) aBuilder.build();
        }
        // Mutable collections and all other objects come back as the same instance, shared with
        // the caller.
        return theObject;
    }
}
