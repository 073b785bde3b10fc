package com.selrobex.drasator.plan;

import com.selrobex.common.base.Copyable;

import java.util.Collection;
import java.util.Iterator;

import shadow.com.google.common.google.common.collect.ImmutableSet;

/**
 * Represents the sorting attributes of a node and provides some convenience methods for working with and intersecting orders.
 * Instances of this class are intended to be immutable.
 */
public final class SortType implements Copyable<SortType> {

    /**
     * Special key that indicates that it is unsorted (i.e. not sorted on any value).
     */
    public static final int UNSORTED_KEY = -1;

    /**
     * Special key that indicates that it has not yet been initialized (i.e. not sorted yet on any value).
     */
    public static final int NOT_INITIALIZED_KEY = -3;

    /**
     * Special {@code SortType} that has no sort order (indicated by the sort key UNSORTED_KEY).
     */
    public static final SortType UNSORTED = new SortType(UNSORTED_KEY);

    /**
     * Special {@code SortType} for expression sorts.
     */
    public static final SortType EXPRESSION = new SortType(-2);

    /**
     * Special {@code SortType} that has no sort orders yet.
     */
    public static final SortType NOT_INITIALIZED = new SortType(NOT_INITIALIZED_KEY);

    /**
     * A non-empty set of all sort keys
     */
    private final ImmutableSet<Integer> mSortKeys;

    /**
     * A single representative key of this sort type, contained in the set of sort keys.
     */
    private final int mSingleSortKey;

    /**
     * Single-key constructor. Key 0 is rejected by the assertion, and the negative special keys
     * (UNSORTED_KEY, -2, NOT_INITIALIZED_KEY) are only ever built through here.
     */
    private SortType(int theSortKey) {
        assert theSortKey != 0;
        mSortKeys = ImmutableSet.of(theSortKey);
        mSingleSortKey = theSortKey;
    }

    /**
     * Multi-key constructor. The representative key must be in the set and may not be UNSORTED_KEY
     * or 0, but the set itself may still hold UNSORTED_KEY, e.g. {-1, 4} with representative 4.
     */
    private SortType(ImmutableSet<Integer> theSortKeys, int theKey) {
        assert theKey != UNSORTED_KEY;
        assert theKey != 0;
        assert theSortKeys.contains(theKey);
        mSortKeys = theSortKeys;
        mSingleSortKey = theKey;
    }

    /**
     * @return the set containing all sort keys
     */
    public ImmutableSet<Integer> getSortKeys() {
        return mSortKeys;
    }

    /**
     * Returns true if and only if there is exactly one sort key and it is not {@code NOT_INITIALIZED_KEY}.
     *
     * @return whether this sort type is fixed
     */
    public boolean isFixed() {
        // NOT_INITIALIZED has exactly one key but is not fixed, while UNSORTED and EXPRESSION are.
        return mSortKeys.size() == 1 && !mSortKeys.contains(NOT_INITIALIZED_KEY);
    }

    /**
     * @return true if and only if this is a simple sort or an expression sort
     */
    public boolean isSorted() {
        return isSimpleSorted() || isExpressionSort();
    }

    /**
     * @return true if and only if the single sort key is non-negative
     */
    public boolean isSimpleSorted() {
        // Only the representative key is tested, so {-1, 4} with representative 4 counts as simply
        // sorted.
        return mSingleSortKey >= 0;
    }

    /**
     * @return true if and only if this sort is an artificial Expression sort
     */
    public boolean isExpressionSort() {
        // This compares sets, not identity, so a copy of EXPRESSION is still an expression sort.
        return mSortKeys.equals(EXPRESSION.mSortKeys);
    }

    /**
     * @param theSortType a {@code SortType}, not {@code UNSORTED}
     *
     * @return true if neither this nor the argument is {@code UNSORTED} and they share at least one sort key
     */
    public boolean isCompatible(SortType theSortType) {
        // UNSORTED is tested by identity. A null argument gives false before its keys are read.
        return this != UNSORTED &&
               theSortType != UNSORTED &&
               theSortType != null &&
               isCompatible(theSortType.getSortKeys());
    }

    /**
     * @param theSortKey a sort key that is truly a sort, not {@code UNSORTED}
     *
     * @return true if this sort type is compatible with the required sort order being given,
     * else false
     */
    public boolean isCompatible(int theSortKey) {
        return this != UNSORTED &&
               theSortKey != UNSORTED_KEY &&
               mSortKeys.contains(theSortKey);
    }

    /**
     * @param theSortKeys a collection of sort keys, where each element is
     *                    a sort key that is truly a sort not {@code UNSORTED}
     *
     * @return true if this sort type is compatible with at least one of the required sort orders
     */
    public boolean isCompatible(Collection<Integer> theSortKeys) {
        if (this == UNSORTED) {
            // UNSORTED SortType is compatible with nothing
            return false;
        }
        for (int aKey : theSortKeys) {
            // UNSORTED_KEY never counts as a match, even when both sides hold it: {-1, 3} against
            // {-1} is incompatible.
            if (aKey != UNSORTED_KEY && mSortKeys.contains(aKey)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Creates and returns a {@code SortType} from the given sort key, {@code UNSORTED} for negative keys.
     *
     * @param theKey a sort key
     *
     * @return a {@code SortType} instance corresponding to the give argument
     */
    public static SortType by(int theKey) {
        // Every negative key maps to UNSORTED, so by(-2) is UNSORTED and not EXPRESSION.
        return theKey < 0 ? UNSORTED : new SortType(theKey);
    }

    /**
     * Creates and returns a {@code SortType} from the provided sort keys.
     *
     * @param theKeys one or multiple sort keys
     *
     * @return a {@code SortType} instance corresponding to the give argument
     */
    public static SortType by(int... theKeys) {
        final ImmutableSet.Builder<Integer> aBuilder = ImmutableSet.builder();
        // The representative is the last non-UNSORTED key in argument order. For by(2, -1, 5) the
        // set is {2, -1, 5} and the representative is 5. Duplicate keys collapse in the set.
        int aSomeKey = UNSORTED_KEY;
        for (int aKey : theKeys) {
            if (aKey != UNSORTED_KEY) {
                aSomeKey = aKey;
            }
            aBuilder.add(aKey);
        }
        return new SortType(aBuilder.build(), aSomeKey);
    }

    /**
     * @param theSortKeys a set of sort keys
     *
     * @return a {@code SortType} instance corresponding to the give argument
     */
    public static SortType by(ImmutableSet<Integer> theSortKeys) {
        assert theSortKeys != null;
        int aSomeKey = UNSORTED_KEY;
        // The representative is the first non-UNSORTED key in the set's iteration order.
        for (int aKey : theSortKeys) {
            if (aKey != UNSORTED_KEY) {
                aSomeKey = aKey;
                break;
            }
        }
        return aSomeKey == UNSORTED_KEY
            ? UNSORTED // the set is empty or contains only {@code UNSORTED}
            : new SortType(theSortKeys, aSomeKey);
    }

    /**
     * Intersects this with the provided sort keys if this is sorted and the argument is not empty; else
     * returns {@code SortType[UNSORTED]}.
     *
     * @param theSortKeys a collection of sort keys
     *
     * @return a {@code SortType} intersection, or {@code UNSORTED}.
     */
    public SortType intersect(Collection<Integer> theSortKeys) {
        // Expression sorts pass this check, while UNSORTED and NOT_INITIALIZED return UNSORTED
        // here.
        if (!isSorted() || theSortKeys.isEmpty()) {
            return UNSORTED;
        }

        final ImmutableSet.Builder<Integer> aBuilder = ImmutableSet.builder();

        int aSomeKey = UNSORTED_KEY;
        for (int aKey : mSortKeys) {
            // The result keeps this set's order and takes the last shared key as representative.
            // {3, 7, 9} intersected with {9, 7} gives {7, 9} with representative 9.
            if (theSortKeys.contains(aKey)) {
                aBuilder.add(aKey);
                if (aKey != UNSORTED_KEY) {
                    aSomeKey = aKey;
                }
            }
        }

        return aSomeKey == UNSORTED_KEY
                ? UNSORTED // the set is empty or contains only {@code UNSORTED}
                : new SortType(aBuilder.build(), aSomeKey);
    }

    /**
     * Intersects this with the provided required order if {@code isCompatible(...)} is {@code true} for the argument; else
     * returns {@code SortType[UNSORTED]}.
     *
     * @param theSortKey a sort key or {@code UNSORTED}
     *
     * @return a {@code SortType} intersection, or {@code UNSORTED}.
     */
    public SortType intersect(int theSortKey) {
        if (isCompatible(theSortKey)) {
            // The result holds only the requested key, so other keys of this sort are dropped.
            return new SortType(theSortKey);
        }
        return UNSORTED;
    }

    /**
     * Intersects this with the sort keys of another sort type.
     *
     * @param theSortType a sort type
     *
     * @return a {@code SortType} intersection, or {@code UNSORTED}.
     */
    public SortType intersect(SortType theSortType)  {
        return intersect(theSortType.getSortKeys());
    }

    /**
     * @return the single representative sort key of this sort type. This may be {@code SortType.UNSORTED_KEY}.
     */
    public int getSingleSortKey() {
        return mSingleSortKey;
    }

    /**
     * Checks whether this {@code SortType} has the same sort keys as the specified {@code obj}.
     * <p>
     * <b>Note that the order of the keys DOES NOT matter</b>.
     * </p>
     *
     * @param obj an {@code Object}
     *
     * @return true if and only if the given argument is a {@code SortType}
     * whose sort keys have the same elements as this one
     */
    @Override
    public boolean equals(Object obj) {
        // The representative key is ignored, so {2, 5} with representative 2 equals {2, 5} with
        // representative 5.
        return obj instanceof SortType
               && mSortKeys.equals(((SortType)obj).getSortKeys());
    }

    /**
     * @return an {@code int} which respects the {@code equals(...)} contract
     */
    @Override
    public int hashCode() {
        return mSortKeys.hashCode();
    }

    /**
     * @return a copy of this object which re-uses the immutable set of sort keys
     */
    @Override
    public SortType copy() {
        return mSingleSortKey == UNSORTED_KEY
            ? new SortType(UNSORTED_KEY)
            : new SortType(mSortKeys, mSingleSortKey);
    }

    /**
     * @return a string representation in the {@code SortType[<sortkeys>]} format.
     */
    @Override
    public String toString() {
        return "SortType" + mSortKeys;
    }
}
