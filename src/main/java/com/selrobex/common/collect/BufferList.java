package com.selrobex.common.collect;

import java.util.Collection;
import java.util.Comparator;

import shadow.com.google.common.google.common.collect.PeekingIterator;

/**
 * A list with a capacity used to buffer records.
 */
public interface BufferList<T> extends Collection<T> {

	@Override
	boolean add(T theElement);

	/**
	 * Adds all of the items from the given buffer to this one.
	 *
	 * @param theBuffer the buffer to copy items from.
	 * @return <b>true</b> if this list changed, otherwise <b>false</b>.
	 */
	boolean addAll(BufferList<T> theBuffer);

	@Override
	boolean isEmpty();

	boolean isFull();

	@Override
	PeekingIterator<T> iterator();

	@Override
	void clear();

	/**
	 * Truncate the list to the given size.
	 * 
	 * @param theSectionStart new size of the list
	 */
	void truncate(int theSectionStart);

	<E extends T> E[] array();

	@Override
	int size();

	/**
	 * @return the capacity of this list.
	 */
    int capacity();

	/**
	 * Sorts the contents of this list with the given {@link java.util.Comparator}
	 *
	 * @param theComparator the comparator that determines the order
	 * @return the sorted list
	 */
	BufferList<T> sort(Comparator<? super T> theComparator);

    /**
     * Gets the element at the given position.
     *
     * @param thePosition position to get
     * @return element at the given position.
     */
    T getAt(int thePosition);
}
