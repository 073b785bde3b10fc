/*
 * Reads a sorted index collection. It supports lookups by comparator equality, a size, and
 * skipping iterators over everything, from a start element, or over a range. iterators gives
 * consecutive ranges for reading in parallel. The CancelCheck overloads let an implementation stop
 * on cancellation. By default they drop the check and delegate to the plain overloads.
 */
package com.selrobex.drasator.index;

import java.util.List;

import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.common.collect.SkippingIterable;
import com.selrobex.common.collect.SkippingIterator;

/**
 * A sorted collection of index elements that can be read: looked up and iterated in the order of its
 * {@link #comparator() comparator}.
 */
public interface ImmutableIndexedCollection<T> extends SkippingIterable<T> {

	/**
	 * @return whether the collection holds the element
	 */
	boolean contains(T theElement);

	/**
	 * @return the element of the collection equal to the given one (by the comparator), or {@code null}
	 */
	T get(T theElement) throws IndexException;

	/**
	 * @return the number of elements
	 */
	long size();

	@Override
	SkippingIterator<T> iterator();

	/**
	 * @return an iterator over the elements starting at {@code theBegin}
	 */
	SkippingIterator<T> iterator(T theBegin);

	/**
	 * @return an iterator over the elements from {@code theBegin} to {@code theEnd}
	 */
	SkippingIterator<T> iterator(T theBegin, T theEnd);

	/**
	 * Iterators for reading the collection concurrently: the elements split into {@code theCount} consecutive ranges.
	 */
	List<SkippingIterator<T>> iterators(int theCount);

	/**
	 * The iterator of {@link #iterator()}; collections read from memory do not check the cancellation.
	 */
	default SkippingIterator<T> iterator(final CancelCheck theCheck) {
		// Ignores theCheck, so a collection that keeps this default cannot be cancelled while it
		// is read.
		return iterator();
	}

	/**
	 * The check is dropped in the same way for the form with a start element.
	 */
	default SkippingIterator<T> iterator(final T theBegin, final CancelCheck theCheck) {
		return iterator(theBegin);
	}

	/**
	 * The check is dropped in the same way for the form with a range.
	 */
	default SkippingIterator<T> iterator(final T theBegin, final T theEnd, final CancelCheck theCheck) {
		return iterator(theBegin, theEnd);
	}
}
