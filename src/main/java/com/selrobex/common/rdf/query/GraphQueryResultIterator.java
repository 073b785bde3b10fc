/*
 * Adapts a graph query result into a statement iterator that can rewrite every statement into one
 * fixed context. computeNext pulls one statement at a time from the wrapped result and signals end
 * of data once it is exhausted. Namespaces are copied from the result on first request, and close
 * records the release before closing the wrapped result.
 */
package com.selrobex.common.rdf.query;

import com.selrobex.common.base.Disposables;
import com.selrobex.common.rdf.StatementIterator;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;
import com.drasator.stark.impl.NamespacesImpl;
import com.drasator.stark.query.GraphQueryResult;

import shadow.com.google.common.google.common.collect.AbstractIterator;

public final class GraphQueryResultIterator extends AbstractIterator<Statement>
                                            implements StatementIterator {

	private final GraphQueryResult mResult;
	
	private final Resource mContext;
	
	/**
	 * Built on the first namespaces() call and reused afterwards, so later calls do not read the
	 * wrapped result's namespaces again.
	 */
	private NamespacesImpl mNamespaces = null;
	
	public GraphQueryResultIterator(final GraphQueryResult theResult) {
		this(theResult, null);
	}

	/**
	 * Create a new {@link GraphQueryResultIterator}, optionally overriding the context of every
	 * statement
	 */
	public GraphQueryResultIterator(final GraphQueryResult theResult, final Resource theContext) {
		mResult = theResult;
		mContext = theContext;

		Disposables.markCreated(this);
	}

	@Override
	public Namespaces namespaces() {
		if (mNamespaces == null) {
			mNamespaces = new NamespacesImpl();
			mResult.namespaces().forEach(mNamespaces::add);
		}
		return mNamespaces;
	}

	@Override
	public Statement computeNext() {
		if (mResult.hasNext()) {
			final Statement aStmt = mResult.next();
			if (mContext == null) {
				return aStmt;
			}
			else {
				// A non-null context replaces whatever context the parsed statement carried;
				// subject, predicate and object are kept as they are.
				return Values.statement(aStmt.subject(), aStmt.predicate(), aStmt.object(), mContext);
			}
		}
		else {
			return endOfData();
		}
	}

	@Override
	public void close() {
		Disposables.markReleased(this);
		mResult.close();
	}
}
