/*
 * Adapts a closeable statement iterator to a graph query result, passing the iterator and the
 * close, success and failure callbacks to IteratorAsQueryResult and adding only the namespaces.
 */
package com.selrobex.common.rdf.query;

import java.util.function.Function;

import javax.annotation.Nonnull;

import com.drasator.stark.Namespace;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Statement;
import com.drasator.stark.impl.ImmutableNamespaces;
import com.drasator.stark.query.GraphQueryResult;
import com.selrobex.common.base.CloseableIterator;

/**
 * A {@link GraphQueryResult} over an iteration of statements.
 */
public final class IteratorAsGraphQueryResult extends IteratorAsQueryResult<Statement> implements GraphQueryResult {

	private final Namespaces mNamespaces;

	public IteratorAsGraphQueryResult(CloseableIterator<Statement> theIterator, Iterable<Namespace> theNamespaces, Runnable theOnClose,
	                                  Runnable theOnSuccess, Function<Exception, RuntimeException> theOnFailure) {
		super(theIterator, theOnClose, theOnSuccess, theOnFailure);
		// An argument that already is a Namespaces is kept as it is; any other iterable is turned
		// into ImmutableNamespaces here, once, and reused by every call to namespaces.
		mNamespaces = theNamespaces instanceof Namespaces ? (Namespaces) theNamespaces : ImmutableNamespaces.of(theNamespaces);
	}

	@Nonnull
	@Override
	public Namespaces namespaces() {
		return mNamespaces;
	}
}
