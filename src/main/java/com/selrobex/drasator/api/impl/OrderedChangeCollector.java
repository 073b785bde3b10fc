package com.selrobex.drasator.api.impl;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.base.Change;
import com.selrobex.common.base.ChangeList;
import com.selrobex.common.rdf.impl.MemoryStatementSource;
import com.selrobex.drasator.CommitResult;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Connection;
import com.drasator.stark.Statement;

import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.annotations.VisibleForTesting;
import shadow.com.google.common.google.common.collect.Lists;

/**
 * An implementation of the {@link ChangeCollector} which guarantees that the changes are pushed
 * in the same order that they are received. In particular, sequences of adds and removes do not
 * get reordered such that all the adds are pushed first, followed by some or all of the removes.
 *
 * A stricter constraint than {@link MixedChangeCollector}.
 *
 */
public class OrderedChangeCollector implements ChangeCollector {

	/**
	 * Our LOGGER
	 */
	protected static final Logger LOGGER = LoggerFactory.getLogger(Connection.class);

	/**
	 * The pending changes
	 */
	protected ChangeList<ConnectionChangeType, Object> mPendingChanges = ChangeList.create();

	/**
	 * The current pending change
	 */
	protected Change<ConnectionChangeType, List<Statement>> mCurrPending = null;

	/**
	 * The total number of pending statements
	 */
	protected long mNumPending = 0L;

	/**
	 * The buffer size
	 */
	private final int mBufferSize;

	/**
	 * The parent connection
	 */
	private final AbstractConnection mConnection;

	/**
	 * Construct a new change collector
	 *
	 * @param theConnection the parent connection
	 * @param theBufferSize the buffer size
	 */
	protected OrderedChangeCollector(final AbstractConnection theConnection, final int theBufferSize) {
		mConnection = theConnection;
		mBufferSize = theBufferSize;
	}

	@Override
	@VisibleForTesting
	public ChangeList<ConnectionChangeType, Object> getPendingChanges() {
		// A snapshot of the pending changes. The open run goes last because it holds the newest
		// statements.
		final ChangeList<ConnectionChangeType, Object> aChangeList = ChangeList.<Object, ConnectionChangeType>create().appendAll(mPendingChanges);
		if (mCurrPending != null) {
			aChangeList.append(Change.of(mCurrPending.getChangeType(), MemoryStatementSource.of(mCurrPending.getChange())));
		}
		return aChangeList;
	}

	@Override
	public final CommitResult pushOutstanding(boolean doCommit) throws DrasatorException {
		LOGGER.debug("Pushing outstanding changes to index");
		CommitResult aResult = null;
		if (mCurrPending != null) {
			// The open run is closed and appended last, so it is sent after every earlier source.
			mPendingChanges.append(Change.of(mCurrPending.getChangeType(), MemoryStatementSource.of(mCurrPending.getChange())));
		}
		if (!mPendingChanges.isEmpty()) {
			try {
				aResult = mConnection.applyChanges(mPendingChanges, doCommit);
			}
			finally {
				// Runs in finally, so a failed push still drops all pending changes without
				// closing them.
				cleanupPendingChanges(false);
			}
		}
		else if (doCommit) {
			// Nothing is pending but a commit was asked for, so commit directly.
			aResult = mConnection._commit();
		}
		LOGGER.debug("Index sync complete");
		return aResult;
	}

	@Override
	public void cleanupPendingChanges(final boolean theClosePending) {
		if (theClosePending) {
			AutoCloser.close(mPendingChanges);
		}
		mPendingChanges.clear();
		// Keeps the statement count in step with the cleared list.
		mNumPending = 0;
		mCurrPending = null;
	}

	/**
	 * mNumPending counts statements, while mPendingChanges.size() counts sources. Either one
	 * exceeding the buffer size triggers a push.
	 */
	@Override
	public final void pushOutstandingIfNecessary() throws DrasatorException {
		// If the size of the buffer is greater than set amount, push them up!
		if (mNumPending > mBufferSize || mPendingChanges.size() > mBufferSize) {
			pushOutstanding(false);
		}
	}

	/**
	 * The logic here is rather complicated. For each add or remove, one of three states are possible:
	 * <ul>
	 *     <li>No other pending add or remove</li>
	 *     <li>The current add or remove is the same as the previous -- add or remove</li>
	 *     <li>The current add or remove does not match the current state (add -> remove, remove -> add)</li>
	 * </ul>
	 *
	 * Where the distinction is made is in how to handle the pending state. In the third case,
	 * submission ordering has to be preserved, and so the current pending state must be aggregated,
	 * turned into a {@link com.selrobex.common.rdf.impl.MemoryStatementSource} and appended to the
	 * {@link #mPendingChanges} list.
	 *
	 */
	@Override
	public void apply(ConnectionChangeType theChangeType, Statement theChange) throws DrasatorException {
		if (mCurrPending == null) {
			// The first statement opens a new run of a single kind.
			mCurrPending = Change.of(theChangeType, Lists.newArrayList(theChange));
		}
		else if (ConnectionChangeType.canMerge(mCurrPending.getChangeType(), theChangeType)) {
			// A compatible kind extends the open run, so consecutive statements share one source.
			mCurrPending.getChange().add(theChange);
		}
		else {
			// A change of kind closes the run in place, keeping the order in which statements were
			// received.
			mPendingChanges.append(Change.of(mCurrPending.getChangeType(), MemoryStatementSource.of(mCurrPending.getChange())));
			mCurrPending = Change.of(theChangeType, Lists.newArrayList(theChange));
		}
		// The count includes the statements in the open run.
		mNumPending++;

		pushOutstandingIfNecessary();
	}

	@Override
	public void apply(ConnectionChangeType theChangeType, Collection<Statement> theChange) throws DrasatorException {
		long aSize = theChange.size();
		// An oversized batch closes the open run and becomes its own source. The count then
		// exceeds the buffer, so it is pushed at once. With a buffer of 100, a batch of 150 is
		// pushed immediately.
		if (aSize > mBufferSize) {
			if (mCurrPending != null){
				mPendingChanges.append(Change.of(mCurrPending.getChangeType(), MemoryStatementSource.of(mCurrPending.getChange())));
				mCurrPending = null;
			}
			mPendingChanges.append(Change.of(theChangeType, MemoryStatementSource.of(theChange)));
		} else if (mCurrPending == null) {
			// Copies into a new list, so later additions to the run never touch the caller's
			// collection.
			mCurrPending = Change.of(theChangeType, Lists.newArrayList(theChange));
		} else if (ConnectionChangeType.canMerge(mCurrPending.getChangeType(), theChangeType)) {
			mCurrPending.getChange().addAll(theChange);
		} else {
			mPendingChanges.append(Change.of(mCurrPending.getChangeType(), MemoryStatementSource.of(mCurrPending.getChange())));
			mCurrPending = Change.of(theChangeType, Lists.newArrayList(theChange));
		}
		mNumPending += theChange.size();
		pushOutstandingIfNecessary();
    }

	/**
	 * Whenever a manual change is provided, we basically have to make sure to flush any pending adds/removes to preserve
	 * submission ordering.
	 *
	 */
	@Override
	public void apply(Change<ConnectionChangeType, Object> theChange) throws DrasatorException {
		// The open run is closed first, so it is sent before this change.
		if (mCurrPending != null) {
			mPendingChanges.append(Change.of(mCurrPending.getChangeType(), MemoryStatementSource.of(mCurrPending.getChange())));
			mCurrPending = null;
		}
		// Explicit changes add to the source count but not to mNumPending.
		mPendingChanges.append(theChange);
		pushOutstandingIfNecessary();
	}
}
