/*
 * Adapts a plain iterator of statements to StatementIterator: hasNext and next forward to the
 * wrapped iterator, and close closes it only when it is AutoCloseable, otherwise it does nothing.
 * The iterator is kept by reference, so advancing it elsewhere advances this one too.
 */
package com.selrobex.common.rdf.impl;

import java.util.Iterator;

import com.drasator.stark.Statement;
import com.selrobex.common.rdf.StatementIterator;

/**
 * A {@link StatementIterator} over an iterator or iterable of statements; closing it closes the iterator if it is
 * {@link AutoCloseable}.
 */
public final class DefaultStatementIterator implements StatementIterator {

	private final Iterator<Statement> mIterator;

	public DefaultStatementIterator(final Iterable<Statement> theStatements) {
		this(theStatements.iterator());
	}

	public DefaultStatementIterator(final Iterator<Statement> theIterator) {
		mIterator = theIterator;
	}

	@Override
	public boolean hasNext() {
		return mIterator.hasNext();
	}

	@Override
	public Statement next() {
		return mIterator.next();
	}

	@Override
	public void close() {
		if (mIterator instanceof AutoCloseable) {
			try {
				((AutoCloseable) mIterator).close();
			}
			catch (RuntimeException e) {
				// Unchecked exceptions pass through as they are; only checked ones are wrapped
				// below, since this close declares none.
				throw e;
			}
			catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}
}
