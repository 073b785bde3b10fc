/*
 * Lets a subclass handle only the callbacks it needs, since each of the three methods here does
 * nothing.
 */
package com.selrobex.drasator.index;

/**
 * An {@link IndexListener} that ignores every notification; subclasses override those they need.
 */
public abstract class IndexListenerBase<T> implements IndexListener<T> {

	@Override
	public void added(final T theElement) {
	}

	@Override
	public void removed(final T theElement) {
	}

	@Override
	public void finish() {
	}
}
