/*
 * Keeps a select result's variables and solutions in lists and walks them with an iterator that
 * reset() replaces. It is filled either from a given list or by draining another result. Because
 * everything is held in memory, close() has nothing to release, and iteration still works after
 * it. Equality ignores the order of solutions.
 */
package com.drasator.stark.query.impl;

import com.drasator.stark.query.BindingSet;
import com.drasator.stark.query.SelectQueryResult;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;

import shadow.com.google.common.google.common.collect.ImmutableList;

/**
 * A {@link SelectQueryResult} held in memory; it can be {@link #reset() iterated again}.
 */
public final class SelectQueryResultImpl implements SelectQueryResult {

    private final List<String> mVariables;

    private final List<BindingSet> mBindings;

    /**
     * Not final because reset() replaces it with a fresh iterator.
     */
    private Iterator<BindingSet> mIterator;

    public SelectQueryResultImpl(@Nonnull final List<String> theVariables, @Nonnull final List<BindingSet> theBindings) {
        mVariables = ImmutableList.copyOf(theVariables);
        // The list is kept as given, not copied, so changes the caller makes to it show in this
        // result and in bindings().
        mBindings = theBindings;
        mIterator = mBindings.iterator();
    }

    /**
     * A copy of the rest of the result, which is consumed and closed.
     */
    public SelectQueryResultImpl(@Nonnull final SelectQueryResult theResult) {
        mVariables = ImmutableList.copyOf(theResult.variables());
        mBindings = new ArrayList<>();
        try {
            // Closed in finally, so the source is released even when reading a solution throws.
            theResult.forEachRemaining(mBindings::add);
        }
        finally {
            theResult.close();
        }
        mIterator = mBindings.iterator();
    }

    /**
     * Starts the iteration over again.
     */
    public void reset() {
        mIterator = mBindings.iterator();
    }

    /**
     * The number of solutions.
     */
    public int size() {
        return mBindings.size();
    }

    /**
     * All the solutions.
     */
    @Nonnull
    public List<BindingSet> bindings() {
        return mBindings;
    }

    @Nonnull
    @Override
    public List<String> variables() {
        return mVariables;
    }

    @Override
    public boolean hasNext() {
        return mIterator.hasNext();
    }

    @Override
    public BindingSet next() {
        return mIterator.next();
    }

    @Override
    public void close() {
    }

    /**
     * Equal to another in-memory result with the same variables and the same solutions (in any order).
     */
    @Override
    public boolean equals(final Object theObject) {
        if (theObject == this) {
            return true;
        }
        else if (theObject instanceof SelectQueryResultImpl) {
            final SelectQueryResultImpl aOther = (SelectQueryResultImpl) theObject;
            return mVariables.equals(aOther.mVariables) && mBindings.size() == aOther.mBindings.size()
                   && new ArrayList<>(mBindings).containsAll(aOther.mBindings) && aOther.mBindings.containsAll(mBindings);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes only the variables and the solution count, so results that are equal under the
        // order-free comparison hash alike.
        return Objects.hash(mVariables, mBindings.size());
    }

    @Override
    public String toString() {
        return mVariables + " " + mBindings;
    }
}
