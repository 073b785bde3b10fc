/*
 * Collects Change objects in insertion order and closes them all together. The append methods
 * return this so calls can be chained, and iteration goes through a read-only iterator, so the
 * list changes only through append, appendAll and clear.
 */
package com.selrobex.common.base;

import java.util.Iterator;
import java.util.List;

import shadow.com.google.common.google.common.collect.Iterables;
import shadow.com.google.common.google.common.collect.Iterators;
import shadow.com.google.common.google.common.collect.Lists;

/**
 * <p>
 * A list of {@link Change}s which closes all its changes when closed.
 * </p>
 *
 */
public final class ChangeList<E extends Enum & ChangeType, T> implements Iterable<Change<E, T>>, AutoCloseable {

    private final List<Change<E, T>> mChanges = Lists.newArrayList();

    private ChangeList() {
    }

    public static <T, E extends Enum & ChangeType> ChangeList<E, T> create() {
        return new ChangeList<>();
    }

    public void clear() {
        // Drops the changes without closing them.
        mChanges.clear();
    }

    @Override
    public void close() throws Exception {
        // Every change is closed even if one fails; the first failure carries the rest as
        // suppressed exceptions and is thrown as a RuntimeException, with checked ones wrapped.
        // Null entries are skipped.
        AutoCloser.close(mChanges);
    }

    public ChangeList<E, T> append(Change<E, T> theChange) {
        mChanges.add(theChange);
        return this;
    }

    public ChangeList<E, T> appendAll(Iterable<Change<E, T>> theChange) {
        Iterables.addAll(mChanges, theChange);
        return this;
    }

    public ChangeList<E, T> append(E theType, T theChange) {
        mChanges.add(Change.of(theType, theChange));
        return this;
    }

    public int size() {
        return mChanges.size();
    }

    public boolean isEmpty() {
        return mChanges.isEmpty();
    }

    @Override
    public Iterator<Change<E, T>> iterator() {
        return Iterators.unmodifiableIterator(mChanges.iterator());
    }


}
