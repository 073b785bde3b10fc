/*
 * Coordinates a two-phase commit over a list of joined resource transactions, tracking progress in
 * a shared TransactionStatus and recording each step in a TxLog. A caller moves it through begin,
 * join, then either prepare and commit, commit alone (which runs the prepare phase itself), or
 * rollback; begin, join, prepare, commit and rollback each hold mLock while checking and changing
 * state. Failures while joining or preparing roll back every joined child, while failures during
 * commit roll back only the children not yet committed and pick the exception by how far commit
 * got. Once an outcome is reached, closeTransaction notifies the close callback, closes and clears
 * the children and writes a final done record.
 */
package com.selrobex.tx.api.impl;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.tx.api.FatalException;
import com.selrobex.tx.api.HeuristicMixedException;
import com.selrobex.tx.api.HeuristicRollbackException;
import com.selrobex.tx.api.IllegalTransactionStateException;
import com.selrobex.tx.api.PrepareResult;
import com.selrobex.tx.api.ResourceTransaction;
import com.selrobex.tx.api.Transaction;
import com.selrobex.tx.api.TransactionData;
import com.selrobex.tx.api.TransactionStatus;
import com.selrobex.tx.api.TxState;
import com.selrobex.tx.api.logging.TxLog;
import com.selrobex.tx.api.logging.TxLogRecord;
import com.selrobex.tx.api.logging.impl.TxLogs;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.base.Throwables;
import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.io.Flushables;

/**
 * Two-phase coordinator over the joined resource transactions. Every state change of a writable
 * transaction is recorded in the shared TxLog, and begin, join, prepare, commit and rollback run
 * under mLock.
 */
public final class DefaultTransaction implements Transaction {

	private static final Logger LOGGER = LoggerFactory.getLogger(DefaultTransaction.class);

    private final Lock mLock = new ReentrantLock();

	/**
	 * Children in join order; commit relies on this order so that the first aCommitted entries are
	 * exactly the ones already committed.
	 */
	private final List<ResourceTransaction> mSubTransactions = Lists.newArrayList();

	private final TxLog mLog;

	/**
	 * Invoked by closeTransaction; the manager passes a callback that evicts this transaction from
	 * its cache.
	 */
	private final Consumer<Transaction> mTxCloseCallback;

	/**
	 * Holds the id, the numeric tx id and the current state; every state transition goes through
	 * it.
	 */
	private final TransactionStatus mStatus;

	private final boolean mWriteable;

	/**
	 * Passed to each child's prepare call.
	 */
	private final CancelCheck mTxCancellation;

	/**
	 * <p>Create a new transaction with the specified status, log and close callback backing it.</p>
	 */
	DefaultTransaction(final Consumer<Transaction> theTxMgr,
                       final TxLog theLog,
                       final TransactionStatus theStatus,
                       final boolean writeable,
		final CancelCheck theCheck) {
		Preconditions.checkNotNull(theLog, "Transaction log cannot be null");
        Preconditions.checkNotNull(theStatus, "Transaction status cannot be null");

		mTxCloseCallback = theTxMgr;
		mStatus = theStatus;
		// A read-only transaction has nothing to recover, it writes no records.
		mLog = writeable ? theLog : TxLogs.noOp();
		mWriteable = writeable;
		mTxCancellation = theCheck;
	}

	@Override
	public String toString() {
		return String.format("Transaction(%s, %s)", mStatus.getId(), mStatus.getState());
	}

	/**
	 * Used by the manager on shutdown or timeout. Rolling back an Active transaction also closes
	 * it, while an Inactive one that never began is just marked Closed and its children closed;
	 * any other state, such as Prepared or Committed, is left as it is.
	 */
	void close() throws FatalException, IllegalTransactionStateException {
		LOGGER.debug("Closing transaction {}", getId());
		if (mStatus.getState() == TxState.Active) {
			rollback();
		}
		else if (mStatus.getState() == TxState.Inactive) {
			mStatus.setState(TxState.Closed);
			mSubTransactions.forEach(ResourceTransaction::close);
		}
	}

	@Override
	public Collection<ResourceTransaction> getChildTransactions() {
		// A copy, so callers cannot change the joined list.
		return ImmutableList.copyOf(mSubTransactions);
	}

	@Override
	public CancelCheck getCancelCheck() {
		return mTxCancellation;
	}

	@Override
	public TxState getState() {
		return mStatus.getState();
	}

	@Override
	public boolean isWritable() {
		return mWriteable;
	}

	@Override
	public void appendToTransactionLog(final TransactionData theTransactionData, final long theResourceTxId) {
		// The IOException is rethrown unchecked, so callers see log failures as a
		// RuntimeException.
		try {
			mLog.append(TxLogRecord.update(theTransactionData, theResourceTxId));
		}
		catch (IOException theE) {
			throw new RuntimeException(theE);
		}
	}

	@Override
	public UUID getId() {
		return mStatus.getId();
	}

	@Override
	public long getTxId() {
		return mStatus.getTxId();
	}

	@Override
	public void join(ResourceTransaction theTx) throws IllegalTransactionStateException, FatalException, HeuristicRollbackException {
		Preconditions.checkNotNull(theTx, "A null transaction cannot be joined");

        mLock.lock();
		try {
			// Uses equals, so the same child cannot appear twice.
			Preconditions.checkState(!mSubTransactions.contains(theTx), "Transaction cannot be joined multiple times");

			// see if the resource id is already being tracked, this will be a problem if the same resource has multiple transactions active, in order to prevent
			// that from occurring, require that they all resolve to the same thing
			if (theTx.getResourceId() != ResourceTransaction.META_TRANSACTION) {
				// Children are compared by resource id content; another child for an equal
				// resource id is refused, so each resource has at most one child here. Children
				// whose resource id is META_TRANSACTION skip this check.
				for (ResourceTransaction aResTx : mSubTransactions) {
					if (Arrays.equals(aResTx.getResourceId(), theTx.getResourceId())) {
						if (aResTx == theTx) {
							// this transaction is already joined
							return;
						}
						else {
							throw new IllegalArgumentException("Transaction cannot be joined, a transaction with the same resource identifier already exists");
						}
					}
				}
			}

			// Checked after the duplicate checks, so a duplicate join on a non-active transaction
			// fails on the duplicate first.
			TxState aState = mStatus.getState();
			if (aState != TxState.Active) {
				throw new IllegalTransactionStateException(mStatus.getId(), TxState.Active, aState);
			}

			try {
				// META_TRANSACTION children are only added to the list; they get no join record in
				// the log.
				if (theTx.getResourceId() != ResourceTransaction.META_TRANSACTION) {
					mLog.append(TxLogRecord.join(mStatus.getTxId(), theTx.getId(), theTx.getResourceId()));
				}

				mSubTransactions.add(theTx);
			}
			catch (Throwable e) {
				// A failed log write leaves the transaction unusable: the children joined so far
				// are rolled back, the transaction completes as Rolledback and is closed, and the
				// caller gets the cause wrapped in HeuristicRollbackException.
				try {
					rollbackAndComplete();
				}
				finally {
					closeTransaction();
				}

				throw new HeuristicRollbackException("Child transaction failed to join, cannot proceed", e);
			}
		}
		finally {
            mLock.unlock();
		}
	}

	/**
	 * The state is set before the complete record is written, so the outcome is kept in memory
	 * even when the write fails and becomes a FatalException.
	 */
	private void completeTransaction(final TxState theNewState) throws FatalException {
		mStatus.setState(theNewState);

		try {
			mLog.append(TxLogRecord.complete(mStatus.getTxId()));
		}
		catch (IOException e) {
			throw new FatalException("Could not write to transaction log", e);
		}
	}

	/**
	 * Final cleanup in this order: notify the owner through the callback, close the children,
	 * write a done record and flush, then clear the child list.
	 */
	private void closeTransaction() {
		LOGGER.debug("Closing transaction after action complete {}", getId());
		AutoCloser.close(() -> mTxCloseCallback.accept(DefaultTransaction.this),
                () -> AutoCloser.close(mSubTransactions),
                () -> {
			try {
				// The outcome is already decided here, so a failed done record is only logged.
				mLog.append(TxLogRecord.done(mStatus.getId(), mStatus.getTxId()));
			}
			catch (Exception e) {
				LOGGER.warn("Could not write to transaction log", e);
			}

			// flushQuietly swallows any IOException from the flush.
			Flushables.flushQuietly(mLog);
		},
                mSubTransactions::clear);
	}

	@Override
	public void begin() throws IllegalTransactionStateException, FatalException {
        mLock.lock();
		try {
			TxState aState = mStatus.getState();

			// Only an Inactive transaction can begin; a second begin finds it Active and throws.
			if (aState != TxState.Inactive) {
				throw new IllegalTransactionStateException(mStatus.getId(), TxState.Inactive, aState);
			}

			mStatus.setState(TxState.Active);

			try {
				// A failed started record is only logged; the transaction stays Active.
				mLog.append(TxLogRecord.started(mStatus.getId(), mStatus.getTxId()));
			}
			catch (IOException e) {
				LOGGER.warn("Could not write to transaction log", e);
			}
		}
		catch (Throwable e) {
			// The state exception from the check passes through unchanged; any other throwable
			// marks the status Unknown and becomes a FatalException.
			Throwables.propagateIfInstanceOf(e, IllegalTransactionStateException.class);

			mStatus.setState(TxState.Unknown);
			throw new FatalException("Failed to record start status in log", e);
		}
		finally {
            mLock.unlock();
		}
	}

	@Override
	public void commit() throws IllegalTransactionStateException, FatalException, HeuristicMixedException, HeuristicRollbackException {
		TxState aState;
		boolean aShouldClose = false;
        mLock.lock();
		try {
			aState = mStatus.getState();

			// From Active, commit runs the prepare phase itself; from Prepared it goes straight to
			// committing. aShouldClose is set first so the transaction is closed even when prepare
			// fails and rolls back.
			if (aState == TxState.Active) {
				aShouldClose = true;
				runPreparePhase();
				aState = mStatus.getState();
			}

			// Any other state, such as Inactive or Committed, is refused without closing the
			// transaction.
			if (aState != TxState.Prepared) {
				throw new IllegalTransactionStateException(mStatus.getId(), TxState.Active, aState);
			}

			// Counts children whose commit returned; because children commit in join order, the
			// child at index aCommitted is the one that failed.
			int aCommitted = 0;

			mStatus.setState(TxState.Committing);
			aShouldClose = true;
			try {
				for (ResourceTransaction aTx : mSubTransactions) {
					aTx.commit(mLog);
					aCommitted++;
				}

				completeTransaction(TxState.Committed);

				// An IOException from this flush is rethrown unchecked; completeTransaction wraps
				// its own write failure as FatalException instead.
				mLog.flush();
			}
			catch (IOException ioE) {
				throw new RuntimeException("Failed to write to tx log", ioE);
			}
			catch (Exception e) {
				// If every child committed, for example 3 of 3, the failure came after the loop,
				// such as a FatalException from completeTransaction, and it is rethrown without
				// rolling anything back.
				if (aCommitted == mSubTransactions.size()) {
					// every child committed, only the final log write failed
					Throwables.propagateIfInstanceOf(e, FatalException.class);
					Throwables.propagateIfInstanceOf(e, RuntimeException.class);
				}

				// something happened during commit, this is bad.
				LOGGER.debug("There was an error while committing a transaction, rollback procedure has been initiated", e);

				// For example, with 4 children and the third failing, aCommitted is 2 and this
				// view holds the third and fourth children.
				List<ResourceTransaction> aNotCommitted = mSubTransactions.subList(aCommitted, mSubTransactions.size());

				// rollbackTransactions leaves the state as Rolledback; the branches below decide
				// the final state.
				List<ResourceTransaction> aRolledbackTransactions = rollbackTransactions(aNotCommitted);

				// did the transaction we failed on roll itself back, if not then there is probably trouble
				boolean aFailedCommitRolledback = aRolledbackTransactions.contains(mSubTransactions.get(aCommitted));

				// the first one failed to commit, aborting
				if (aCommitted == 0 && aFailedCommitRolledback) {
					// none of the transactions comitted successfully so we have rolled back the entire tx and can continue
					completeTransaction(TxState.Rolledback);

					throw new HeuristicRollbackException("Transaction failed to commit, all sub transactions were successfully rolled back.", e);
				}

				// Overrides the Rolledback state set by rollbackTransactions, since some children
				// committed or the failing one did not roll back.
				mStatus.setState(TxState.Unknown);

				// If the failing child rolled back, the earlier ones stayed committed (mixed
				// outcome); otherwise the failing child is in an unknown state and a
				// FatalException follows.
				if (aFailedCommitRolledback) {
					throw new HeuristicMixedException("Transaction failed to fully commit, some resources were committed while others were rolled back. " +
						                                  "Transaction will need to be fully recovered to avoid lost information.", e);
				}

				throw new FatalException("Transaction failed to commit and there were errors during rollback, transaction is in-doubt and requires manual recovery.", e);
			}
		}
		finally {
            mLock.unlock();

			// Runs after the lock is released, so the callback and child closes happen outside it.
			if (aShouldClose) {
				closeTransaction();
			}
		}
	}

	@Override
	public void prepare() throws HeuristicRollbackException, FatalException, IllegalTransactionStateException {
		// A read-only transaction cannot be prepared explicitly, though commit from Active runs
		// the same prepare phase without this check.
		Preconditions.checkState(mWriteable, "should have declared write intent");
		boolean aPrepared = false;
        mLock.lock();
		try {
			TxState aState = mStatus.getState();

			if (aState != TxState.Active) {
				throw new IllegalTransactionStateException(mStatus.getId(), TxState.Active, aState);
			}

			runPreparePhase();

			aPrepared = true;
		}
		finally {
            mLock.unlock();

			// Any exception, including the state check, closes the transaction; a successful
			// prepare leaves it open in Prepared until commit or rollback.
			if (!aPrepared) {
				closeTransaction();
			}
		}
	}

	/**
	 * Writes the commit record, moves to Preparing and collects votes from the children; a failed
	 * vote or log write rolls back every child and completes as Rolledback before throwing.
	 */
	private void runPreparePhase() throws HeuristicRollbackException, FatalException {
		try {
			mLog.append(TxLogRecord.commit(mStatus.getTxId()));

			mStatus.setState(TxState.Preparing);

			PrepareResult aPrepareResult = computePrepareResult();

			if (!aPrepareResult.isSuccess()) {
				rollbackAndComplete();
				throw new HeuristicRollbackException(aPrepareResult.reason());
			}

			mStatus.setState(TxState.Prepared);
		}
		catch (IOException ioE) {
			LOGGER.error("Failed to write to tx log", ioE);
			rollbackAndComplete();
			throw new RuntimeException("Failed to write to tx log");
		}
	}

	/**
	 * Combines each child's result with and, stopping at the first failing child so later children
	 * are never prepared. A throwing child counts as a failure, and the log is flushed whether or
	 * not preparation succeeds.
	 */
	private PrepareResult computePrepareResult() throws IOException {
		try {
			mLog.append(TxLogRecord.prepared(mStatus.getTxId()));

			PrepareResult aReadyToProceed = PrepareResult.success();

			for (ResourceTransaction aTx : mSubTransactions) {
				try {
					PrepareResult aPrepare = aTx.prepare(mLog, mTxCancellation);

					aReadyToProceed = aPrepare.and(aReadyToProceed);

					if (!aPrepare.isSuccess()) {
						LOGGER.debug("{} signaled that it was not able to be prepared and cannot proceed, the transaction will be rolled back.", aTx);
						break;
					}
				}
				catch (Throwable e) {

					String aBaseMsg = String.format("There was a fatal failure during preparation of %s", mStatus.getId());

					LOGGER.error(aBaseMsg, e);

					// A cause with message "disk full" gives the base message plus ": disk full";
					// a null message leaves the base message alone.
					String aMsg = aBaseMsg + (e.getMessage() != null ? ": " + e.getMessage() : "");

					aReadyToProceed = aReadyToProceed.and(PrepareResult.failure(aMsg));
					break;
				}
			}

			return aReadyToProceed;
		}
		finally {
			mLog.flush();
		}
	}

	@Override
	public void rollback() throws IllegalTransactionStateException, FatalException {
		mLock.lock();
		boolean aShouldClose = false;
		try {
			TxState aState = mStatus.getState();
			// Repeated rollback calls return quietly without closing again.
			if (aState == TxState.Rolledback || aState == TxState.RollingBack) {
				LOGGER.debug("Rollback has already been called for tx {}", mStatus.getId());
				return;
			}
			else if (aState != TxState.Active && aState != TxState.Prepared) {
				throw new IllegalTransactionStateException(mStatus.getId(), TxState.Active, aState);
			}
			aShouldClose = true;
			rollbackAndComplete();
		}
		finally {
			// Unlike commit, the close happens while the lock is still held.
			try {
				if (aShouldClose) {
					closeTransaction();
				}
			}
			finally {
				mLock.unlock();
			}
		}
	}

	/**
	 * Rolls back every child, ignoring individual failures, then completes as Rolledback with a
	 * complete record.
	 */
	private void rollbackAndComplete() throws FatalException {
		rollbackTransactions(mSubTransactions);
		completeTransaction(TxState.Rolledback);
	}

	/**
	 * Returns the children whose rollback returned normally; failing children are logged and left
	 * out, which lets commit check whether a given child rolled back. A failed rollback record is
	 * only logged.
	 */
	private List<ResourceTransaction> rollbackTransactions(final Collection<ResourceTransaction> theTransactions) {
		try {
			mLog.append(TxLogRecord.rollback(mStatus.getTxId()));
		}
		catch (IOException e) {
			LOGGER.warn("Could not write to transaction log", e);
		}

		mStatus.setState(TxState.RollingBack);

		List<ResourceTransaction> aRolledbackTransactions = Lists.newArrayList();

		for (ResourceTransaction aTx : theTransactions) {
			try {
				aTx.rollback(mLog);
				aRolledbackTransactions.add(aTx);
			}
			catch (Throwable t) {
				LOGGER.warn("Transaction resource threw an unexpected exception during rollback.", t);
			}
		}

		mStatus.setState(TxState.Rolledback);

		return aRolledbackTransactions;
	}
}
