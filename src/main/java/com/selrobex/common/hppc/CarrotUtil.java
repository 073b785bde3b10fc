/*
 * Helpers around the HPPC primitive collections: copying between int sets and between
 * IntObjectBiMaps, a maximum, and unwrapping object cursors. It also makes a read-only long set by
 * copying the elements into a LongHashSet subclass that rejects every change once built.
 */
package com.selrobex.common.hppc;

import java.util.Iterator;

import com.carrotsearch.hppc.IntContainer;
import com.carrotsearch.hppc.IntObjectHashMap;
import com.carrotsearch.hppc.IntObjectMap;
import com.carrotsearch.hppc.IntSet;
import com.carrotsearch.hppc.LongContainer;
import com.carrotsearch.hppc.LongHashSet;
import com.carrotsearch.hppc.LongSet;
import com.carrotsearch.hppc.cursors.IntCursor;
import com.carrotsearch.hppc.cursors.ObjectCursor;
import com.carrotsearch.hppc.predicates.LongPredicate;

import shadow.com.google.common.google.common.collect.Iterators;

/**
 * Helpers for the HPPC primitive collections.
 */
public final class CarrotUtil {

    /**
     * An empty set that cannot be changed.
     */
    public static final LongSet EMPTY_LONG_SET = immutable(new LongHashSet());

    private CarrotUtil() {
        throw new AssertionError();
    }

    public static <V> IntObjectMap<V> newIntObjectMap() {
        return new IntObjectHashMap<>();
    }

    /**
     * Adds the elements of the second set to the first one.
     */
    public static void addAll(final IntSet theTarget, final IntSet theSource) {
        for (IntCursor aCursor : theSource) {
            theTarget.add(aCursor.value);
        }
    }

    /**
     * Puts the entries of the second map in the first one.
     */
    public static <V> void putAll(final IntObjectBiMap<V> theTarget, final IntObjectBiMap<V> theSource) {
        // Each entry goes through IntObjectBiMap.put, so the target's inverse is updated too and
        // keys already in the target are overwritten.
        theSource.forEach((int theKey, V theValue) -> theTarget.put(theKey, theValue));
    }

    /**
     * Returns the largest element, {@link Integer#MIN_VALUE} for an empty container.
     */
    public static int max(final IntContainer theContainer) {
        // Example: {3, -2} gives 3, while an empty container keeps the start value.
        int aMax = Integer.MIN_VALUE;
        for (IntCursor aCursor : theContainer) {
            aMax = Math.max(aMax, aCursor.value);
        }
        return aMax;
    }

    /**
     * Returns the values of an iteration of cursors.
     */
    public static <T> Iterator<T> iterator(final Iterator<? extends ObjectCursor<? extends T>> theCursors) {
        // The transform is lazy, so each value is taken from its cursor only as the iterator
        // advances.
        return Iterators.transform(theCursors, theCursor -> theCursor.value);
    }

    /**
     * Returns a copy of the set that cannot be changed.
     */
    public static LongSet immutable(final LongSet theSet) {
        // The elements are copied, so later changes to theSet do not show in the result.
        return new ImmutableLongSet(theSet);
    }

    private static final class ImmutableLongSet extends LongHashSet {

        /**
         * Stays false while the superclass constructor and addAll fill the set, so any add or
         * addAll overrides they reach still pass through; once it is true, every mutator throws.
         */
        private final boolean mBuilt;

        ImmutableLongSet(final LongContainer theElements) {
            // The set is sized for the elements, so filling it needs no rehash.
            super(theElements.size());
            super.addAll(theElements);
            mBuilt = true;
        }

        /**
         * Does nothing until the constructor finishes, which lets the super call after it run
         * during building.
         */
        private void fail() {
            if (mBuilt) {
                throw new UnsupportedOperationException("This set cannot be changed");
            }
        }

        /**
         * Each mutator checks first and delegates only while the set is still being built.
         */
        @Override
        public boolean add(final long theKey) {
            fail();
            return super.add(theKey);
        }

        @Override
        public int addAll(final LongContainer theContainer) {
            fail();
            return super.addAll(theContainer);
        }

        @Override
        public int addAll(final Iterable<? extends com.carrotsearch.hppc.cursors.LongCursor> theIterable) {
            fail();
            return super.addAll(theIterable);
        }

        @Override
        public boolean remove(final long theKey) {
            fail();
            return super.remove(theKey);
        }

        @Override
        public int removeAll(final long theKey) {
            fail();
            return super.removeAll(theKey);
        }

        @Override
        public int removeAll(final LongPredicate thePredicate) {
            fail();
            return super.removeAll(thePredicate);
        }

        @Override
        public void clear() {
            fail();
            super.clear();
        }

        /**
         * release throws as well, since it would empty the set.
         */
        @Override
        public void release() {
            fail();
            super.release();
        }
    }
}
