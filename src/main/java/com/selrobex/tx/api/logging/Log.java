package com.selrobex.tx.api.logging;

import com.selrobex.tx.api.TransactionData;

import java.io.Closeable;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;

import shadow.com.google.common.google.common.collect.ImmutableList;

/**
 * <p>
 * The representation of a transaction log.
 * </p>
 *
 *
 */
public interface Log extends Closeable, Iterable<Log.MasterTx> {

	/**
	 * Narrows Closeable.close so closing a log never throws a checked IOException.
	 */
	@Override
	void close();

	/**
	 * <p>
	 * Return the master transaction with the specified {@link UUID id} from this log.
	 * </p>
	 *
	 * @param theId the id of the transaction on the log
	 * @return a transaction if one matching the id is found, an absent value otherwise
	 */
	Optional<MasterTx> get(UUID theId);

	/**
	 * <p>
	 * Return the either branch or master transaction with the specified {@link TxLogRecord id} from this log.
	 * </p>
	 *
	 * @param theId the id of the transaction on the log
	 * @return a transaction if one matching the id is found, an absent value otherwise
	 */
	<T extends Tx> Optional<T> get(long theId);

	/**
	 * Create a filtered version of this Log that only includes transactions for which
	 * the predicate returns TRUE
	 * @param predicate predicate used to filter transactions in the log
	 * @return a filtered log based on the specified Predicate
	 */
	Log filter(Predicate<MasterTx> predicate);

	/**
	 * <p>
	 * The superclass for all transactions logged from a master transaction.  While most interactions with the log will be with
	 * {@link MasterTx master transactions}, there are certain interactions which can be had with the branches.
	 * </p>
	 *
	 */
	interface Tx {

		/**
		 * <p>
		 * Return a flag to represent if this transaction was prepared.
		 * </p>
		 *
		 * @return flag to represent if this transaction was prepared
		 */
		boolean isPrepared();

		/**
		 * <p>
		 * Return a flag to represent if this transaction was committed.
		 * </p>
		 *
		 * @return flag to represent if this transaction was committed
		 */
		boolean isCommitted();

		/**
		 * <p>
		 * Return a flag to represent if this transaction was rolled back.
		 * </p>
		 *
		 * @return flag to represent if this transaction was rolled back
		 */
		boolean isRolledBack();

		/**
		 * <p>
		 * Return a flag to represent if this transaction is complete.
		 * </p>
		 *
		 * @return flag to represent if this transaction is complete
		 */
		boolean isComplete();

		/**
		 * <p>
		 * Return a boolean flag to represent whether the entry can be recovered.
		 * A recoverable transaction is one where the transaction was committed or rolled back, but the resource did not receive this information.
		 * </p>
		 *
		 * @return a boolean flag to represent is the entry can be recovered
		 */
		boolean isRecoverable();

		/**
		 * <p>
		 * Return the server transaction identifier for this entry in a transaction log.
		 * </p>
		 *
		 * @return the server identifier for this entry in the log
		 */
		long getTxId();
	}

	/**
	 * <p>
	 * A transaction which was initiated externally.  The non-standard methods are to
	 * query about timing and status of the transaction itself.
	 * </p>
	 *
	 */
	interface MasterTx extends Tx {

		/**
		 * <p>
		 * Return the identifier for this transaction.
		 * </p>
		 *
		 * @return the identifier of this transaction
		 */
		UUID getId();

		/**
		 * <p>
		 * Return a flag to represent if this transaction is in the in doubt state.
		 * </p>
		 *
		 * @return flag to represent if this transaction is in doubt
		 */
		boolean isPrepareInitiated();

		/**
		 * <p>
		 * Return a flag to represent if this transaction was attempted to be committed.
		 * </p>
		 *
		 * @return flag to represent if this transaction was attempted to be committed
		 */
		boolean isCommitInitiated();

		/**
		 * <p>
		 * Return a flag to represent if this transaction was attempted to be rolled back.
		 * </p>
		 *
		 * @return flag to represent if this transaction was attempted to be rolled back
		 */
		boolean isRollbackInitiated();

		/**
		 * <p>
		 * Return the flag to represent if this transaction is complete - either committed or rolled back.
		 * </p>
		 *
		 * @return flag to represent if this transaction is completed
		 */
		boolean isComplete();

		/**
		 * <p>
		 * Return the time of initialization of this transaction.
		 * </p>
		 *
		 * @return the initialization time of this transaction
		 */
		long getTime();

		/**
		 * <p>
		 * Return the ids of all branch transactions associated with this transaction logged to the disk log.
		 * </p>
		 *
		 * @return a list of ids of all branches
		 */
		ImmutableList<Long> getBranches();
	}

	/**
	 * <p>
	 * Representation of a branch transaction in the log.
	 * </p>
	 *
	 */
	interface BranchTx extends Tx {
		/**
		 * <p>
		 * Identifier for the resource enlisted into the transaction.  Guaranteed to be unique per resource per
		 * transaction.
		 * </p>
		 *
		 * @return a unique identifier for the transaction branch
		 */
		byte[] getResourceId();

		/**
		 * Return the changes logged for this transaction branch
		 * @return the logged changes for this transaction branch
		 */
		Iterable<TransactionData> getChanges();

		/**
		 * Return a boolean flag to represent whether this transaction contained all of the logged changes.
		 * <strong>Recovery will only be possible on transactions that return TRUE from this method.</strong>
		 *
		 * @return a boolean flag to represent whether all expected changes are present
		 */
		boolean hasAllChanges();
	}

	/**
	 * Records are fed in through the LogHandler side, then build() assembles the Log.
	 */
	interface Builder extends LogHandler, Closeable {

		/**
		 * PrintLog requests this before reading a file that may be malformed or only partly
		 * readable.
		 */
		Builder lax();

		Builder quiet();

		/**
		 * Can still be called after reading failed part way; the result then holds only the
		 * records fed so far.
		 */
		Log build() throws InconsistentLogException;

		/**
		 * Like Log.close, narrowed to throw no checked IOException.
		 */
		@Override
		void close();
	}
}
