/*
 * A group of listeners that can be added, removed, counted and iterated over.
 */
package com.selrobex.drasator.index;

/**
 * A collection of {@link IndexListener}s
 */
public interface IndexListenerCollection<T> extends Iterable<IndexListener<T>> {

	void add(IndexListener<T> theListener);

	void remove(IndexListener<T> theListener);

	void clear();

	boolean isEmpty();

	int size();
}
