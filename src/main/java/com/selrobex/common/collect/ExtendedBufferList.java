/*
 * Extends BufferList with duplicate removal, a duplicate-skipping iterator, and a sort returning
 * the extended type.
 */
package com.selrobex.common.collect;

import java.util.Comparator;

import shadow.com.google.common.google.common.collect.PeekingIterator;

public interface ExtendedBufferList<T> extends BufferList<T> {
	void filterDuplicates();

	PeekingIterator<T> uniqueIterator();

	ExtendedBufferList<T> sort(Comparator<? super T> theComparator);
}
