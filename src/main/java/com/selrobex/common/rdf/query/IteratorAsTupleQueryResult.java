/*
 * Adapts a closeable iterator of rows to a select query result, handing the iterator and the
 * close, success and failure callbacks to IteratorAsQueryResult and keeping the variable names.
 */
package com.selrobex.common.rdf.query;

import java.util.List;
import java.util.function.Function;

import javax.annotation.Nonnull;

import com.drasator.stark.query.BindingSet;
import com.drasator.stark.query.SelectQueryResult;
import com.selrobex.common.base.CloseableIterator;

import shadow.com.google.common.google.common.collect.ImmutableList;

/**
 * A {@link SelectQueryResult} over an iteration of rows.
 */
public final class IteratorAsTupleQueryResult extends IteratorAsQueryResult<BindingSet> implements SelectQueryResult {

	private final List<String> mVariables;

	public IteratorAsTupleQueryResult(CloseableIterator<BindingSet> theIterator, List<String> theVariables, Runnable theOnClose,
	                                  Runnable theOnSuccess, Function<Exception, RuntimeException> theOnFailure) {
		super(theIterator, theOnClose, theOnSuccess, theOnFailure);
		// Copied unmodifiable, so variables returns the names in the order given, unaffected by
		// later changes to the caller's list.
		mVariables = ImmutableList.copyOf(theVariables);
	}

	@Nonnull
	@Override
	public List<String> variables() {
		return mVariables;
	}
}
