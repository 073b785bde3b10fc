package com.selrobex.common.collect;

import shadow.com.google.common.google.common.collect.PeekingIterator;
import shadow.com.google.common.google.common.collect.UnmodifiableIterator;

/**
 * A peeking iterator over a range of an array
 */
public final class ArrayIterator<T> extends UnmodifiableIterator<T> implements PeekingIterator<T> {

	private final T[] mArray;
	private final int mEnd;

	private int mPos = 0;

	/**
	 * Constructs the iterator
	 *
	 * @param theArray the elements of the iterator
	 */
	public ArrayIterator(T[] theArray) {
		this(theArray, 0, theArray.length);
	}

	public ArrayIterator(T[] theArray, int theStart, int theEnd) {
		if (theStart < 0) {
			throw new ArrayIndexOutOfBoundsException(theStart);
		}
		else if (theEnd > theArray.length) {
			throw new ArrayIndexOutOfBoundsException(theEnd);
		}
		mArray = theArray;
		mEnd = theEnd;
		mPos = theStart;
	}

    /**
	 * Create a iterator from the array of items
	 *
	 * @param theElements the elements to iterate over
	 * @param <T> the element type
	 * @return an iterator over all the given elements
	 */
	@SafeVarargs
	public static <T> ArrayIterator<T> create(T... theElements) {
		return new ArrayIterator<>(theElements);
	}

	@Override
	public boolean hasNext() {
		return mPos < mEnd;
	}

	@Override
	public T next() {
		return mArray[mPos++];
	}

	@Override
	public T peek() {
		return mArray[mPos];
	}
}
