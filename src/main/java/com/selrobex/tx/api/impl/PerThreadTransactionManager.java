/*
 * Binds at most one DefaultTransaction to each thread through a ThreadLocal. A transaction is
 * created on demand, found by id, and can be detached from one thread (suspend) and reattached to
 * a thread (resume). Each transaction is given a callback. If the calling thread's slot holds that
 * transaction, the callback clears the slot; otherwise it records the transaction in an identity
 * set, so the owning thread drops it on its next lookup. When a timeout is set, create schedules a
 * task on a single daemon thread that closes the new transaction after that delay. close ends only
 * the calling thread's transaction, then the log, then the scheduler; after that, every public
 * method except getLog and setTransactionTimeout throws.
 */
package com.selrobex.tx.api.impl;

import com.selrobex.common.base.Pair;
import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.tx.api.FatalException;
import com.selrobex.tx.api.IllegalTransactionStateException;
import com.selrobex.tx.api.Transaction;
import com.selrobex.tx.api.TransactionManager;
import com.selrobex.tx.api.TransactionStatusFactory;
import com.selrobex.tx.api.TxState;
import com.selrobex.tx.api.UnknownTransactionException;
import com.selrobex.tx.api.logging.TxLog;

import java.io.IOException;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.util.concurrent.ThreadFactoryBuilder;

import static shadow.com.google.common.google.common.base.Preconditions.checkArgument;
import static shadow.com.google.common.google.common.base.Preconditions.checkNotNull;
import static shadow.com.google.common.google.common.base.Preconditions.checkState;

public final class PerThreadTransactionManager implements TransactionManager {

	private static final Logger LOGGER = LoggerFactory.getLogger(PerThreadTransactionManager.class);

	private final ThreadLocal<DefaultTransaction> mLocalTx = new ThreadLocal<>();

	/**
	 * Membership is by identity, so Transaction.equals plays no part. The set is synchronized
	 * because the timeout thread adds to it while owner threads remove from it.
	 */
	private final Set<Transaction> mClosedElsewhere = Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));

	private final TxLog mLog;

	/**
	 * Once true it stays true, so a second close returns at once.
	 */
	private boolean mClosed = false;

	private final ScheduledExecutorService mTimeoutScheduler;

	/**
	 * Empty means creates schedule no timeout; otherwise it holds the delay and unit from the last
	 * nonzero setTransactionTimeout.
	 */
	private Optional<Pair<Long, TimeUnit>> mTimeout = Optional.empty();

	private final TransactionStatusFactory mStatusFactory;

	public PerThreadTransactionManager(TxLog theLog) {
		this(theLog, DefaultTransactionStatus.FACTORY);
	}

	public PerThreadTransactionManager(TxLog theLog, TransactionStatusFactory theStatusFactory) {
		mLog = theLog;
		mStatusFactory = theStatusFactory;

        // A single worker thread runs every timeout task, named TxTimeouts-0; as a daemon thread
        // it doesn't keep the JVM alive.
        mTimeoutScheduler = new ScheduledThreadPoolExecutor(1, new ThreadFactoryBuilder().setDaemon(true)
                                                                                         .setNameFormat("TxTimeouts-%d")
                                                                                         .build());
	}

	public TxLog getLog() {
		return mLog;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setTransactionTimeout(long theTimeout, TimeUnit theTimeUnit) {
		checkArgument(theTimeout >= 0, "Negative timeout values are not legal");
		checkNotNull(theTimeUnit, "TimeUnit cannot be null");
		// setTransactionTimeout(0, SECONDS) switches timeouts off, while (30, SECONDS) makes each
		// later create schedule a close 30 seconds on; transactions already created keep whatever
		// was scheduled for them.
		if (theTimeout == 0) {
			mTimeout = Optional.empty();
		}
		else {
			mTimeout = Optional.of(Pair.create(theTimeout, theTimeUnit));
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void close() {
		if (mClosed) {
			return;
		}
		mClosed = true;

		// The ThreadLocal shows only the closing thread's slot, so transactions bound to other
		// threads are left open here.
		if (mLocalTx.get() != null) {
			try {
				mLocalTx.get().close();
			}
			catch (IllegalTransactionStateException e) {
				LOGGER.error("There was an unexpected state exception that occurred during transaction rollback", e);
			}
			catch (FatalException e) {
				LOGGER.warn("There was an error rolling back a pending transaction when the manager is closed.  This transaction may require recovery on start-up", e);
			}
		}

		try {
			mLog.close();
		}
		catch (IOException e) {
			LOGGER.error("There was an error while closing the transaction log", e);
		}

		// shutdownNow discards timeout tasks still waiting, so transactions open on other threads
		// are no longer closed by timeout.
		mTimeoutScheduler.shutdownNow();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public DefaultTransaction create(UUID theUUID, boolean writeable, CancelCheck theCheck) {
		checkState(!mClosed, "Cannot use a closed transaction manager");

		// boundTx is used rather than mLocalTx.get, so a transaction the timeout already ended
		// doesn't block creating a fresh one.
		DefaultTransaction aTx = boundTx();
		// Message arguments are evaluated before checkState runs, hence the null guard around
		// getId.
		checkState(aTx == null, "Cannot create a new transaction, one for this thread (%s) already exists", aTx != null ? aTx.getId() : "");

		aTx = new DefaultTransaction(theTx -> {
            // This callback checks the slot of whichever thread calls it and clears that slot only
            // if it holds this same transaction. When the timeout thread calls it, the transaction
            // is recorded so the owning thread drops it on its next lookup.
            if (mLocalTx.get() == theTx) {
                mLocalTx.remove();
            }
            else {
                mClosedElsewhere.add(theTx);
            }
        }, mLog, mStatusFactory.create(theUUID), writeable, theCheck);
		mLocalTx.set(aTx);

		if (mTimeout.isPresent()) {
			Pair<Long, TimeUnit> aTimeUnitPair = mTimeout.get();
			// The delay is read once here; later setTransactionTimeout calls don't affect this
			// transaction's task.
			mTimeoutScheduler.schedule(new TimeoutTx(aTx), aTimeUnitPair.first, aTimeUnitPair.second);
		}

		return aTx;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Transaction getTransaction(CancelCheck theCheck) {
		checkState(!mClosed, "Cannot use a closed transaction manager");

		DefaultTransaction aTx = boundTx();

		if (aTx == null) {
			// An implicitly created transaction gets a random id and is always writeable.
			aTx = create(UUID.randomUUID(), true, theCheck);
		}

		return aTx;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Transaction getTransaction(UUID theId) throws UnknownTransactionException {
		checkState(!mClosed, "Cannot use a closed transaction manager");

		// Only the calling thread's own transaction can be found; this reads the slot directly
		// rather than through boundTx.
		if (mLocalTx.get() != null  && mLocalTx.get().getId().equals(theId)) {
			return mLocalTx.get();
		}

		throw new UnknownTransactionException(theId + " is an unknown tx id");
	}

	public Transaction resume(Transaction theTx) {
		checkState(!mClosed, "Cannot use a closed transaction manager");

		if (mLocalTx.get() != null) {
			// Identity comparison: resuming the transaction already bound here returns it
			// unchanged.
			if (mLocalTx.get() == theTx) {
				return theTx;
			}

			throw new IllegalStateException("Cannot resume transaction for thread, already associated with a transaction.");
		}
		else if (!(theTx instanceof DefaultTransaction)) {
			throw new IllegalArgumentException("Cannot manage non-default transactions");
		}
		else {
			// Because slots are per thread, a transaction suspended on one thread can be resumed
			// on another.
			mLocalTx.set((DefaultTransaction) theTx);
		}

		return theTx;
	}

	public Transaction suspend() {
		checkState(!mClosed, "Cannot use a closed transaction manager");

		// Returns null when nothing is bound; a non-null result is what resume later takes back.
		Transaction aTx = mLocalTx.get();
		if (aTx != null) {
			mLocalTx.remove();
		}

		return aTx;
	}

	/**
	 * The thread's transaction, unless the timeout closed it: rolled back, or closed before it began.
	 */
	private DefaultTransaction boundTx() {
		DefaultTransaction aTx = mLocalTx.get();
		// remove both tests for and clears the timeout's record, so each record is consumed once;
		// when it is found, the state isn't read.
		if (aTx != null && (mClosedElsewhere.remove(aTx) || aTx.getState() == TxState.Closed)) {
			mLocalTx.remove();
			return null;
		}
		return aTx;
	}

	/**
	 * Simple task to timeout and abort a pending transaction
	 */
	private static final class TimeoutTx implements Runnable {

		private final DefaultTransaction mTx;

		private TimeoutTx(DefaultTransaction theTx) {
			mTx = theTx;
		}

		@Override
		public void run() {
			try {
				// Runs on the scheduler thread; errors are only logged because nothing reads the
				// scheduled future.
				mTx.close();
			}
			catch (FatalException e) {
				LOGGER.error("Failed to close a transaction that timed out", e);
			}
			catch (IllegalTransactionStateException e) {
				LOGGER.error("Unexpected state error trying to rollback a transaction which has timed out", e);
			}
		}
	}
}
