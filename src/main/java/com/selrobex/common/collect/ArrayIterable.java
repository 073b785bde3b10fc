/*
 * Iterates directly over a caller's array, so writes to the array after construction show up in
 * later iterations.
 */
package com.selrobex.common.collect;

import java.util.Arrays;
import java.util.Iterator;

/**
 * An {@link Iterable} over the elements of an array (not copied).
 */
public final class ArrayIterable<T> implements Iterable<T> {

    private final T[] mArray;

    @SafeVarargs
    public ArrayIterable(final T... theArray) {
        mArray = theArray;
    }

    @Override
    public Iterator<T> iterator() {
        // Arrays.asList wraps the array without copying it; its iterator does not support remove.
        return Arrays.asList(mArray).iterator();
    }

    @Override
    public String toString() {
        return Arrays.toString(mArray);
    }
}
