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
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.annotations.VisibleForTesting;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * An implementation which queues up changes in memory up to a given size limit,
 * but also allows for changes which should not be queued up in memory.
 *
 */
public class MixedChangeCollector implements ChangeCollector {

	/**
	 * Our LOGGER
	 */
	protected static final Logger LOGGER = LoggerFactory.getLogger(Connection.class);

	/**
	 * The pending changes which shouldn't be kept in memory
	 */
	protected ChangeList<ConnectionChangeType, Object> mNonMemoryChanges = ChangeList.create();
	/**
	 * True if the changes are to be an addition, false otherwise. If null, then {@link #mNonMemoryChanges} is empty
	 */
	protected Boolean mNonMemoryAdd = null;

	/**
	 * The buffer size
	 */
	private final int mBufferSize;

	/**
	 * The parent connection
	 */
	private final AbstractConnection mConnection;

	/**
	 * Construct a new instance
	 *
	 * @param theConnection the parent connection
	 * @param theBufferSize the buffer size
	 */
	protected MixedChangeCollector(final AbstractConnection theConnection, final int theBufferSize) {
		mConnection = theConnection;
		mBufferSize = theBufferSize;
	}

	/**
	 * Buffered additions and removals
	 */
	protected Set<Statement> mAdditions = Sets.newHashSet();
	protected Set<Statement> mRemovals = Sets.newHashSet();

	@Override
	@VisibleForTesting
	public ChangeList<ConnectionChangeType, Object> getPendingChanges() {
		// Non-memory changes come first, then buffered removals, then buffered additions.
		final ChangeList<ConnectionChangeType, Object> mPendingChanges = ChangeList.create();
		mPendingChanges.appendAll(mNonMemoryChanges);
		if (!mRemovals.isEmpty()) {
			mPendingChanges.append(Change.of(ConnectionChangeType.Remove, MemoryStatementSource.of(mRemovals)));
		}
		if (!mAdditions.isEmpty()) {
			mPendingChanges.append(Change.of(ConnectionChangeType.Add, MemoryStatementSource.of(mAdditions)));
		}

		return mPendingChanges;
	}

	/**
	 * Pass true to close the pending sources when they are discarded unsent. After a push, false
	 * is used.
	 */
	@Override
	public void cleanupPendingChanges(final boolean theClosePending) {
		if (theClosePending) {
			AutoCloser.close(mNonMemoryChanges);
		}
		mNonMemoryChanges.clear();
		mNonMemoryAdd = null;
		mRemovals = Sets.newHashSet();
		mAdditions = Sets.newHashSet();
	}

	/**
	 * Pushes only when a limit is strictly exceeded. With a buffer size of 1000, the 1001st
	 * buffered statement triggers it.
	 */
	@Override
	public final void pushOutstandingIfNecessary() throws DrasatorException {
		// If the size of the buffer is greater than set amount, push them up!
		if ((mAdditions.size() + mRemovals.size()) > mBufferSize || mNonMemoryChanges.size() > mBufferSize) {
			pushOutstanding(false);
		}
	}

	@Override
	public final CommitResult pushOutstanding(boolean doCommit) throws DrasatorException {
		// Transform contents of add and removal buffers to change list
		if (!mRemovals.isEmpty()) {
			// Removals go before additions. apply keeps a statement in at most one of the two
			// sets, so this order does not change the result.
			mNonMemoryChanges.append(Change.of(ConnectionChangeType.Remove, MemoryStatementSource.of(mRemovals)));
		}
		if (!mAdditions.isEmpty()) {
			mNonMemoryChanges.append(Change.of(ConnectionChangeType.Add, MemoryStatementSource.of(mAdditions)));
		}
		CommitResult aResult = null;
		if (!mNonMemoryChanges.isEmpty()) {
			// The sizes are read after the buffers were appended to the list, so the source count
			// includes them.
			LOGGER.debug("Pushing outstanding changes to index: {} statement sources, {} additions, {} removals",
				mNonMemoryChanges.size(), mAdditions.size(), mRemovals.size());
			try {
				aResult = mConnection.applyChanges(mNonMemoryChanges, doCommit);
			}
			finally {
				// Runs in finally, so a failed push still drops all buffered changes without
				// closing them.
				cleanupPendingChanges(false);
			}
			LOGGER.debug("Index sync complete");
		}
		else if (doCommit) {
			// Nothing is buffered but a commit was asked for, so commit directly.
			aResult = mConnection._commit();
		}
		return aResult;
	}

	/**
	 * Push the non-memory changes if they are of a different kind (add or remove) than the given change type
	 *
	 * @param theChangeType the type of the incoming change
	 * @throws DrasatorException if there is a problem
	 */
	public final void pushNonMemoryChangesIfNecessary(final ConnectionChangeType theChangeType) throws DrasatorException {
		// All non-memory changes are of one kind. An incoming change of the other kind forces them
		// out first, so adds and removes keep their relative order.
		if (mNonMemoryAdd != null && mNonMemoryAdd != theChangeType.isAdd()) {
			pushNonMemoryChanges();
		}
	}

	private void pushNonMemoryChanges() {
		// Pushes without committing. The in-memory add and remove sets are left untouched.
		mConnection.applyChanges(mNonMemoryChanges, false);
		mNonMemoryChanges.clear();
		mNonMemoryAdd = null;
	}

	@Override
	public void apply(ConnectionChangeType theChangeType, Statement theChange) throws DrasatorException {
		assert theChangeType == ConnectionChangeType.Add || theChangeType == ConnectionChangeType.Remove;

		pushNonMemoryChangesIfNecessary(theChangeType);
		if (theChangeType.isAdd()) {
			// A statement is in at most one set. Adding cancels an earlier buffered removal of it,
			// and the reverse. Duplicates collapse.
			mRemovals.remove(theChange);
			mAdditions.add(theChange);
		}
		else {
			mAdditions.remove(theChange);
			mRemovals.add(theChange);

		}
		pushOutstandingIfNecessary();
	}

	@Override
	public void apply(ConnectionChangeType theChangeType, Collection<Statement> theChange) throws DrasatorException {
		assert theChangeType == ConnectionChangeType.Add || theChangeType == ConnectionChangeType.Remove;

		pushNonMemoryChangesIfNecessary(theChangeType);


		long aSize = theChange.size();
		// A batch larger than the buffer goes straight out with the other non-memory changes. With
		// a buffer of 1000, 1001 statements are pushed at once, while 1000 are buffered.
		if (aSize > mBufferSize) {
			// Removed one by one: removeAll on the smaller buffer would call contains on the batch
			// for each buffered statement.
			if (theChangeType.isAdd()) {
				theChange.forEach(mRemovals::remove);
			} else {
				theChange.forEach(mAdditions::remove);
			}
			mNonMemoryChanges.append(Change.of(theChangeType, MemoryStatementSource.of(theChange)));
			pushNonMemoryChanges();
			return;
		}
		if (theChangeType.isAdd()) {
			mRemovals.removeAll(theChange);
			mAdditions.addAll(theChange);
		} else {
			mAdditions.removeAll(theChange);
			mRemovals.addAll(theChange);
		}
		pushOutstandingIfNecessary();
	}

	@Override
	public void apply(Change<ConnectionChangeType, Object> theChange) throws DrasatorException {
		ConnectionChangeType aChangeType = theChange.getChangeType();
		// if we have buffered adds, we have to flush them if we get a remove
		// and vice versa before we add ourselves.
		boolean aPushOutstanding = aChangeType.isAdd() && !mRemovals.isEmpty() || aChangeType.isRemove() && !mAdditions.isEmpty();
		if (aPushOutstanding) {
			pushOutstanding(false);
		}
		else {
			// Buffered memory changes may stay. Only non-memory changes of the other kind are
			// flushed.
			pushNonMemoryChangesIfNecessary(aChangeType);
		}
		mNonMemoryChanges.append(theChange);
		// Remembers the kind, so the next opposite change flushes these first.
		mNonMemoryAdd = aChangeType.isAdd();
	}
}
