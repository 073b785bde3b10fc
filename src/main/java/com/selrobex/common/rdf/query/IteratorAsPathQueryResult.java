/*
 * Adapts a closeable iterator of paths to a path query result: the base class gets the iterator
 * and the close, success and failure callbacks, and this class keeps the three variable-name
 * lists, for path starts, path ends and edges.
 */
package com.selrobex.common.rdf.query;

import java.util.List;
import java.util.function.Function;

import com.selrobex.common.base.CloseableIterator;

import shadow.com.google.common.google.common.collect.ImmutableList;

/**
 * A {@link PathQueryResult} over an iteration of paths.
 */
public final class IteratorAsPathQueryResult extends IteratorAsQueryResult<Path> implements PathQueryResult {

	private final List<String> mPathStartVariables;

	private final List<String> mPathEndVariables;

	private final List<String> mEdgeVariables;

	public IteratorAsPathQueryResult(CloseableIterator<Path> theIterator, List<String> thePathStartVariables,
	                                 List<String> thePathEndVariables, List<String> theEdgeVariables, Runnable theOnClose,
	                                 Runnable theOnSuccess, Function<Exception, RuntimeException> theOnFailure) {
		super(theIterator, theOnClose, theOnSuccess, theOnFailure);
		// Each list is copied into an unmodifiable one, so callers may reuse or change the lists
		// they passed and the getters cannot be used to alter them; a null list or element fails
		// here.
		mPathStartVariables = ImmutableList.copyOf(thePathStartVariables);
		mPathEndVariables = ImmutableList.copyOf(thePathEndVariables);
		mEdgeVariables = ImmutableList.copyOf(theEdgeVariables);
	}

	@Override
	public List<String> getPathStartVariableNames() {
		return mPathStartVariables;
	}

	@Override
	public List<String> getPathEndVariableNames() {
		return mPathEndVariables;
	}

	@Override
	public List<String> getEdgeVariableNames() {
		return mEdgeVariables;
	}
}
