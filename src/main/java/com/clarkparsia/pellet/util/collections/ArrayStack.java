/*
 * Offers only push through add, pop, size, an emptiness test and iteration, all delegated to one
 * private array list whose end is the top.
 */
package com.clarkparsia.pellet.util.collections;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A stack on an array list: the last element added is the first popped. Iteration runs from the bottom of the stack
 * to the top.
 */
public class ArrayStack<T> implements Iterable<T> {

	private final List<T> mElements = new ArrayList<>();

	public void add(final T theElement) {
		mElements.add(theElement);
	}

	/**
	 * Removes and returns the top element.
	 *
	 * @throws IndexOutOfBoundsException when the stack is empty
	 */
	public T pop() {
		// The top is the last index, so pop shifts no elements.
		return mElements.remove(mElements.size() - 1);
	}

	public boolean isEmpty() {
		return mElements.isEmpty();
	}

	public int size() {
		return mElements.size();
	}

	@Override
	public Iterator<T> iterator() {
		// The list's own iterator, so removing through it changes the stack.
		return mElements.iterator();
	}
}
