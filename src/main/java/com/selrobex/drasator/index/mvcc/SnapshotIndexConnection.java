/*
 * A read-only connection pinned to one running transaction: the life-cycle methods do nothing, it
 * always reports being in a transaction, and asking it for a writer fails.
 */
package com.selrobex.drasator.index.mvcc;

import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.drasator.CommitResult;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexWriter;
import com.selrobex.mvcc.api.Txn;

/**
 * A read-only connection pinned to a transaction that is already running (a point in time): it is always in that
 * transaction, so beginning, preparing, committing and rolling back do nothing, and it has no writer.
 */
public abstract class SnapshotIndexConnection implements TransactionalIndexConnection {

	private final Txn mSnapshotTxn;

	protected SnapshotIndexConnection(final Txn theSnapshotTxn) {
		mSnapshotTxn = theSnapshotTxn;
	}

	@Override
	public Txn getTransaction() {
		return mSnapshotTxn;
	}

	@Override
	public boolean isInTransaction() {
		return true;
	}

	@Override
	public void begin(final CancelCheck theCheck) throws IndexException {
		// the connection is already in its transaction
	}

	@Override
	public void prepare() throws IndexException {
	}

	/**
	 * Nothing is written through this connection, so there is never anything to commit, and the
	 * empty result is returned.
	 */
	@Override
	public CommitResult commit() throws IndexException {
		return CommitResult.EMPTY;
	}

	@Override
	public void rollback() throws IndexException {
	}

	/**
	 * Throws IllegalStateException rather than IndexException, so callers that catch only the
	 * latter do not handle it.
	 */
	@Override
	public IndexWriter getWriter() throws IndexException {
		throw new IllegalStateException("This is a read-only connection");
	}
}
