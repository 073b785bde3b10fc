/*
 * Serves one StatementIterator with a fixed context: the first call to statements hands out the
 * iterator and any later call throws, because an iteration cannot restart.
 */
package com.selrobex.common.rdf.impl;

import com.drasator.stark.Resource;
import com.selrobex.common.rdf.StatementIterator;

/**
 * A statement source over an iteration of statements, which can be read only once.
 */
public final class IteratorStatementSource extends AbstractStatementSource {

	private final StatementIterator mIterator;

	private final Resource mContext;

	/**
	 * Set under the object's lock in statements, so of two concurrent callers only one gets the
	 * iterator.
	 */
	private boolean mRead = false;

	public IteratorStatementSource(final StatementIterator theIterator, final Resource theContext) {
		mIterator = theIterator;
		mContext = theContext;
	}

	/**
	 * Returns the iteration of this source.
	 *
	 * @throws IllegalStateException if it was already read
	 */
	@Override
	public synchronized StatementIterator statements() {
		if (mRead) {
			throw new IllegalStateException("The statements of this source can be read only once");
		}
		mRead = true;
		return mIterator;
	}

	@Override
	public Resource getContext() {
		return mContext;
	}

	@Override
	public void close() {
		// Closes the iterator whether or not statements handed it out, so a source never read
		// still releases it.
		mIterator.close();
	}
}
