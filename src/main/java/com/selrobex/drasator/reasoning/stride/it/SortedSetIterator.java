/*
 * Walks a sorted set in the set's own order as a skipping iterator. computeNext draws from a plain
 * iterator over the set, while computeSkipTo replaces that iterator with one over the tail set
 * starting at the target, so a skip costs one tailSet lookup instead of stepping past each
 * element. performReset goes back to an iterator over the whole set.
 */
package com.selrobex.drasator.reasoning.stride.it;

import com.selrobex.common.collect.AbstractSkippingIterator;

import java.util.Comparator;
import java.util.Iterator;
import java.util.SortedSet;

/**
 * A skipping iterator over the elements of a sorted set, in the order of the set. Skips go through the
 * tail set of the target.
 */
public final class SortedSetIterator<T> extends AbstractSkippingIterator<T> {

	private final SortedSet<T> mSet;

	private Iterator<T> mIterator;

	public SortedSetIterator(final SortedSet<T> theSet) {
		// The base class gets the set's own comparator, or natural order when the set has none, so
		// its skip checks compare elements the way the set sorts them.
		super(comparator(theSet));
		mSet = theSet;
		mIterator = theSet.iterator();
	}

	@SuppressWarnings("unchecked")
	private static <T> Comparator<T> comparator(final SortedSet<T> theSet) {
		return theSet.comparator() != null
		       ? (Comparator<T>) theSet.comparator()
		       : (Comparator<T>) Comparator.naturalOrder();
	}

	@Override
	protected T computeNext() {
		return mIterator.hasNext() ? mIterator.next() : endOfData();
	}

	@Override
	protected T computeSkipTo(final T theElement) {
		// tailSet includes an element equal to the target, so skipping to an element that is in
		// the set returns that element itself.
		mIterator = mSet.tailSet(theElement).iterator();
		return computeNext();
	}

	@Override
	protected void performReset() {
		mIterator = mSet.iterator();
	}

	@Override
	public long estimatedSize() {
		return mSet.size();
	}
}
