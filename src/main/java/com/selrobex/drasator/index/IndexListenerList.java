package com.selrobex.drasator.index;

import com.selrobex.common.base.Copyable;

import java.util.Iterator;
import java.util.List;

import shadow.com.google.common.google.common.collect.Iterables;
import shadow.com.google.common.google.common.collect.Lists;

/**
 * <p>
 * Collection of {@link IndexListener}s. {@link #add(IndexListener)}/{@link #remove(IndexListener)}
 * will skip {@link IndexListener#NOOP}. Use {@link #asListener()} to get <code>null</code> if the list is empty,
 * a single listener if list has one element or a {@link IndexListener#forArray(IndexListener[]) composite}
 * listener if contains more than one.
 * </p>
 */
public class IndexListenerList<T> implements IndexListenerCollection<T>, Copyable<IndexListenerList<T>> {

	/**
	 * May hold duplicates. remove drops only the first equal entry.
	 */
	private final List<IndexListener<T>> mListeners = Lists.newArrayList();

	public IndexListenerList() {
	}

	public IndexListenerList(final Iterable<IndexListener<T>> theListeners) {
		Iterables.addAll(mListeners, theListeners);
	}

	@Override
	public IndexListenerList<T> copy() {
		// The new list holds the same listener objects, so adding to or removing from the copy
		// leaves this list unchanged.
		return new IndexListenerList<>(mListeners);
	}

	@Override
	public void add(final IndexListener<T> theListener) {
		// NOOP is never stored, so it never affects size or asListener.
		if (theListener != IndexListener.NOOP) {
			mListeners.add(theListener);
		}
	}

	@Override
	public void remove(final IndexListener<T> theListener) {
		if (theListener != IndexListener.NOOP) {
			mListeners.remove(theListener);
		}
	}

	@Override
	public void clear() {
		mListeners.clear();
	}

	@Override
	public boolean isEmpty() {
		return mListeners.isEmpty();
	}

	@Override
	public int size() {
		return mListeners.size();
	}

	@Override
	public Iterator<IndexListener<T>> iterator() {
		// Iterator over the backing list. Changing the list while iterating fails.
		return mListeners.iterator();
	}

	/**
	 * Callers must handle null when empty. The composite gets an array snapshot, so later add or
	 * remove calls do not change it.
	 */
	public IndexListener<T> asListener() {
		switch (mListeners.size()) {
			case 0:
				return null;
			case 1:
				return mListeners.get(0);
			default:
				return IndexListener.forArray(mListeners.toArray(new IndexListener[0]));
		}
	}
}
