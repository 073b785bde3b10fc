/*
 * Buffers changes between a connection's transaction data and the full-text index. apply records
 * the string literals and any clear in each change. join registers a resource transaction: its
 * commit passes the buffer to the index's update, and its rollback discards the buffer. apply, the
 * commit callback and forget share mChanged and mCleared, so every change must be applied before
 * the transaction commits, and the buffer is reset after either outcome.
 */
package com.selrobex.drasator.db.index.search;

import com.selrobex.common.base.Change;
import com.selrobex.common.base.Options;
import com.selrobex.common.base.Pair;
import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.common.rdf.StatementIterator;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.drasator.db.ConnectableConnection;
import com.selrobex.drasator.db.QueryRewriting;
import com.selrobex.drasator.db.tx.IndexChange;
import com.selrobex.drasator.db.tx.TxFormats;
import com.selrobex.drasator.plan.optimizer.OptimizationPipeline;
import com.selrobex.tx.api.BaseResourceTransaction;
import com.selrobex.tx.api.FatalException;
import com.selrobex.tx.api.HeuristicRollbackException;
import com.selrobex.tx.api.IllegalTransactionStateException;
import com.selrobex.tx.api.PrepareResult;
import com.selrobex.tx.api.ResourceTransaction;
import com.selrobex.tx.api.Transaction;
import com.selrobex.tx.api.TransactionData;
import com.drasator.stark.Literal;
import com.drasator.stark.Statement;

import java.io.IOException;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.ImmutableSet;

/**
 * The connection of a database connection to its full-text index. It collects the string literals of the statements
 * a transaction adds and removes, and hands them to the index when the transaction commits (the index then finds
 * which the database still holds); a rollback forgets them. Queries search the index through it.
 */
public final class ConnectableSearchIndexConnection implements ConnectableConnection {

	private final ConnectableSearchIndex mIndex;

	/**
	 * Insertion-ordered and free of duplicates, so a literal that is added and then removed in one
	 * transaction is rechecked only once.
	 */
	private final Set<Literal> mChanged = new LinkedHashSet<>();

	/**
	 * Set by a ClearAll change; it tells update to empty the whole index before it rechecks
	 * mChanged.
	 */
	private boolean mCleared = false;

	/**
	 * Only close sets this to false; search, apply and join check it and throw
	 * IllegalStateException once it is false.
	 */
	private boolean mOpen = true;

	ConnectableSearchIndexConnection(final ConnectableSearchIndex theIndex) {
		mIndex = theIndex;
	}

	/**
	 * Search the full-text index, see {@link ConnectableSearchIndex#search}
	 */
	public List<Pair<Literal, Double>> search(final String theQuery, final double theThreshold, final long theOffset, final long theLimit,
	                                          final Predicate<Literal> theFilter, final CancelCheck theCheck) throws IOException {
		Preconditions.checkState(mOpen, "The connection is closed");
		return mIndex.search(theQuery, theThreshold, theOffset, theLimit, theFilter, theCheck);
	}

	@Override
	public <T> Optional<T> as(final Class<T> theType, final Options theOptions) {
		return theType.isInstance(this) ? Optional.of(theType.cast(this)) : Optional.empty();
	}

	@Override
	public boolean isOpen() {
		return mOpen;
	}

	@Override
	public void close() {
		mOpen = false;
		// Pending literals are dropped when the connection closes.
		mChanged.clear();
	}

	@Override
	public Set<QueryRewriting> getQueryRewritings() {
		return ImmutableSet.of();
	}

	@Override
	public void optimize(final OptimizationPipeline.OptimizationPipelineBuilder theBuilder) {
	}

	@Override
	public Options getConnectionProperties() {
		return Options.empty();
	}

	/**
	 * All changes, so that their statements can be read here after the index read them
	 */
	@Override
	public Set<IndexChange> getTrackedIndexChanges() {
		return EnumSet.allOf(IndexChange.class);
	}

	@Override
	public void apply(final TransactionData<Change<IndexChange, StatementSource>, TxFormats.RDF> theData) {
		Preconditions.checkState(mOpen, "The connection is closed");
		// A clear supersedes everything recorded before it: for literals A, then a ClearAll, then
		// B, mChanged ends as {B} with mCleared true, so update wipes the index and re-adds B only
		// if the database still holds it.
		if (theData.getData().getChangeType() == IndexChange.ClearAll) {
			// every literal is gone, but those added after the clear
			mCleared = true;
			mChanged.clear();
			return;
		}
		// Try-with-resources closes the statement iterator even when reading fails.
		try (StatementIterator aStatements = theData.getData().getChange().statements()) {
			while (aStatements.hasNext()) {
				final Statement aStatement = aStatements.next();
				// Statements that were added and statements that were removed both arrive here;
				// only plain and language-tagged string objects are kept, while subjects and
				// predicates are ignored.
				if (ConnectableSearchIndex.isIndexed(aStatement.object())) {
					mChanged.add((Literal) aStatement.object());
				}
			}
		}
	}

	@Override
	public void join(final Transaction theTransaction) throws FatalException, HeuristicRollbackException, IllegalTransactionStateException {
		Preconditions.checkState(mOpen, "The connection is closed");
		// Joined as a meta resource transaction whose prepare always succeeds, so this connection
		// never vetoes a commit.
		theTransaction.join(new BaseResourceTransaction(ResourceTransaction.META_TRANSACTION) {
			@Override
			protected PrepareResult prepare() {
				return PrepareResult.success();
			}

			@Override
			protected void commit() {
				try {
					// update catches and logs its own exceptions, because the database data is
					// already committed at this point.
					mIndex.update(mChanged, mCleared);
				}
				finally {
					// The reset is in a finally block, so the next transaction on this connection
					// starts with an empty buffer even if update throws an unchecked error.
					forget();
				}
			}

			@Override
			protected void rollback() {
				forget();
			}
		});
	}

	private void forget() {
		mChanged.clear();
		mCleared = false;
	}
}
