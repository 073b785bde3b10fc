package com.selrobex.common.rdf.impl;

import com.selrobex.common.rdf.StatementIterator;
import com.selrobex.common.rdf.rio.RDFStream;
import com.selrobex.common.rdf.rio.RDFStreams;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Statements;

import java.util.Collection;
import java.util.List;
import java.util.Objects;

import shadow.com.google.common.google.common.base.Function;
import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.Collections2;
import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.Iterables;

/**
 * A memory-based implementation of {@link com.selrobex.common.rdf.StatementSource} that is backed by an existing {@link Iterable} of {@link Statement}s.  By adding a context, we can
 * re-point the graph to a different context
 *
 */
public final class MemoryStatementSource extends AbstractStatementSource {

	/**
	 * The statements
	 */
	private final Iterable<Statement> mGraph;

	/**
	 * The context, if a quad graph
	 */
	private final Resource mContext;

	/**
	 * Is the source closed?
	 */
	private boolean mClosed;

	/**
	 * Create a new memory statement source with the given statements
	 * @param theGraph the statements
	 */
	public MemoryStatementSource(final Iterable<Statement> theGraph) {
		this(theGraph, null);
	}

	/**
	 * Create a new memory statement source with the given statements and context
	 * @param theGraph the statements
	 * @param theContext the context
	 */
	public MemoryStatementSource(final Iterable<Statement> theGraph, final Resource theContext) {
		// The statements are required. The context may be null, in which case statements are kept
		// unchanged.
		Preconditions.checkNotNull(theGraph);
		mContext = theContext;
		if (mContext == null) {
			mGraph = theGraph;
		}
		else {
			// Each statement is rewritten into theContext by a lazy view, not a copy. The rewrite
			// runs on every iteration, and changes to theGraph show through.
			final Function<Statement, Statement> aApplyContext = stmt -> Statements.APPLY_CONTEXT.apply(stmt, theContext);
			// A Collection stays a Collection so that size() is available to estimatedCount and
			// toString without iterating.
			mGraph = theGraph instanceof Collection ? Collections2.transform((Collection<Statement>) theGraph, aApplyContext) : Iterables.transform(theGraph, aApplyContext);
		}
	}

	@Override
    public StatementIterator statements() {
		// Once close() has been called, every later call throws.
		if (mClosed) {
			throw new IllegalStateException("Closed statement source");
		}
		return new DefaultStatementIterator(mGraph);
	}

	@Override
	public void close() {
        // Only sets the flag; nothing is released, and the backing iterable stays usable by
        // others.
        mClosed = true;
    }

	@Override
	public Resource getContext() {
		return mContext;
	}

	@Override
	public boolean equals(final Object theObj) {
		if (this == theObj) {
			return true;
		}
		else if (theObj == null || getClass() != theObj.getClass()) {
			return false;
		}

		final MemoryStatementSource that = (MemoryStatementSource) theObj;
		// Compares elements pairwise in iteration order, so the cost grows with graph size. With a
		// context, both sides compare the rewritten statements.
		return Objects.equals(mContext, that.mContext) && Iterables.elementsEqual(mGraph, that.mGraph);
	}

	@Override
	public int hashCode() {
		int aHash = 1;
		for (Statement aStmt : mGraph) {
			aHash = 31 * aHash + Objects.hashCode(aStmt);
		}
		return 31 * aHash + Objects.hashCode(mContext);
	}

	@Override
	public List<RDFStream> streams() {
		// Reads mGraph directly, which already has the context applied by the constructor.
		return ImmutableList.of(RDFStreams.forStatements(mGraph, getContext()));
	}

	@Override
	public String toString() {
		// For a non-Collection graph the whole iterable is walked just to count it, applying the
		// context rewrite to each statement.
		return new StringBuilder("MemoryStatementSource{")
                     .append(mGraph instanceof Collection ? ((Collection<Statement>) mGraph).size() : Iterables.size(mGraph))
                     .append(" triples")
                     .append(mContext == null ? "" : ", in " + mContext)
                     .append("}").toString();
	}

	@Override
	public long estimatedCount() {
		// -1 means unknown. For example, a 3-element list gives 3, while any other iterable gives
		// -1.
		return (mGraph instanceof Collection) ? ((Collection<Statement>) mGraph).size() : -1;
	}

	@Override
	public boolean inMemory() {
		return true;
	}

	/**
	 * Return a newly constructed {@code MemoryStatementSource} using the given statements
	 * @param theGraph the statements
	 * @return the new memory-based statement source
	 */
	public static MemoryStatementSource of(final Iterable<Statement> theGraph) {
		return new MemoryStatementSource(theGraph);
	}

	/**
	 * Return a newly constructed {@code MemoryStatementSource} using the given statements and context
	 * @param theGraph the statements
	 * @param theContext the context
	 * @return the new memory-based statement source
	 */
	public static MemoryStatementSource of(final Iterable<Statement> theGraph, final Resource theContext) {
		return new MemoryStatementSource(theGraph, theContext);
	}
}
