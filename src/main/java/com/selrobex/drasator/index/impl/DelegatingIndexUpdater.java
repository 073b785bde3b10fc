/*
 * Decorator that passes every IndexUpdater call to one wrapped updater, which must be non-null.
 * Subclasses override the calls they want to observe or change and reach the delegate through the
 * protected field.
 */
package com.selrobex.drasator.index.impl;

import com.selrobex.common.collect.BufferList;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexListener;
import com.selrobex.drasator.index.IndexUpdateFunction;
import com.selrobex.drasator.index.IndexUpdater;

import shadow.com.google.common.google.common.base.Preconditions;

/**
 * <p>Simple Decorator around an {@link com.selrobex.drasator.index.IndexUpdater}.</p>
 */
public class DelegatingIndexUpdater<E> implements IndexUpdater<E> {
	/**
	 * The delegate builder
	 */
	protected final IndexUpdater<E> mUpdater;

	/**
	 * Create a new builder using the delegate builder
	 *
	 * @param theBuilder
	 */
	public DelegatingIndexUpdater(final IndexUpdater<E> theBuilder) {
		// Fails fast with a NullPointerException rather than on first use.
		Preconditions.checkNotNull(theBuilder);
		mUpdater = theBuilder;
	}

	public IndexUpdateFunction<E> getUpdateFunction() {
		return mUpdater.getUpdateFunction();
	}

	public IndexUpdater.Result value(final E theValue) throws IndexException {
		// Routes through the two-argument overload, using the delegate's own update function. A
		// subclass that overrides only that overload therefore sees single-value calls too.
		return value(theValue, mUpdater.getUpdateFunction());
	}

	public IndexUpdater.Result value(final E theValue, final IndexUpdateFunction<E> theUpdateFunction) throws IndexException {
		return mUpdater.value(theValue, theUpdateFunction);
	}

	@Override
	public void values(final BufferList<E> theElement) throws IndexException {
		mUpdater.values(theElement);
	}

	public void finish() throws IndexException {
		mUpdater.finish();
	}

	public long size() {
		return mUpdater.size();
	}

	public IndexUpdater<E> listener(final IndexListener<E> theListener) {
		mUpdater.listener(theListener);
		// The listener goes to the delegate, but this wrapper is returned so chained calls keep
		// the decoration.
		return this;
	}
	
	public void flush() throws IndexException {
		mUpdater.flush();
	}
}
