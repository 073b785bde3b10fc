package com.selrobex.tx.api.logging;

import java.util.Iterator;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;

import shadow.com.google.common.google.common.collect.ImmutableSet;

/**
 * <p>
 * Utility class for operating over a log
 * </p>
 *
 *
 *
 */
public final class Logs {

	/**
	 * Throwing here also stops construction through reflection.
	 */
	private Logs() {
		throw new AssertionError();
	}

	/**
	 * Return a predicate that will filter for transactions with a specific UUID
	 *
	 * @param theId UUID of the transaction to filter for
	 * @return a predicate that can be used to filter on a specific UUID
	 */
	public static Predicate<Log.MasterTx> uuid(final UUID theId) {
		// getId() is called on every transaction; a null theId matches nothing.
		return input -> input.getId().equals(theId);
	}

	/**
	 * Typed on MasterTx so it can be passed directly to Log.filter.
	 */
	private static final Predicate<Log.MasterTx> TX_IS_RECOVERABLE = Log.Tx::isRecoverable;

	/**
	 * Typed on Tx so it applies to branch transactions as well as master ones.
	 */
	private static final Predicate<Log.Tx> COMPLETE = Log.Tx::isComplete;

	public static Predicate<Log.Tx> complete() {
		return COMPLETE;
	}

	/**
	 * <p>
	 * Return whether there are any transactions in this log currently pending recovery from a failure
	 * </p>
	 *
	 * @param theLog to query for recoverable entries
	 * @return TRUE if there are entries in failed/pending/prepared but not rolled back/committed states
	 */
	public static boolean hasRecoverableTransactions(final Log theLog) {
		// Only the first match is needed; iteration stops there.
		return getRecoverableTransactions(theLog).iterator().hasNext();
	}

	/**
	 * <p>
	 * Return an iterable containing all of the non-rolled back or non-committed master transactions contained in the log.  Specifically
	 * this will find all transactions where one of the following is true:
	 * </p>
	 *
	 * <ul>
	 *     <li>A transaction was in the prepared phase but not committed or rolled back.</li>
	 *     <li>A transaction committed, but one of the enlisted resources failed to commit.</li>
	 *     <li>A transaction rolled back, but one of the enlisted resources failed to roll back.</li>
	 * </ul>
	 *
	 * <p>
	 * The iterable returned should only be iterated until all items in the log are completely processed.  If you
	 * attempt to iterate the values until some specific terminal condition is met it is possible that the log will
	 * not be completely read.
	 * </p>
	 *
	 * @param theLog to have all recoverable transactions in it returned.
	 * @return an iterable of all recoverable master transactions in the log
	 */
	public static Iterable<Log.MasterTx> getRecoverableTransactions(final Log theLog) {
		// Returns a filtered Log, which is Iterable over master transactions.
		return theLog.filter(TX_IS_RECOVERABLE);
	}

	public static Log empty() {
		// One shared stateless instance.
		return EmptyLog.Instance;
	}

	private enum EmptyLog implements Log {
		Instance;

		/**
		 * Nothing to release.
		 */
		@Override
		public void close() {

		}

		@Override
		public Optional<MasterTx> get(UUID theId) {
			return Optional.empty();
		}

		@Override
		public <T extends Tx> Optional<T> get(long theId) {
			return Optional.empty();
		}

		@Override
		public Log filter(Predicate<MasterTx> predicate) {
			// Filtering an empty log gives an empty log, so the same instance is returned.
			return Instance;
		}

		@Override
		public Iterator<MasterTx> iterator() {
			// A fresh empty iterator on every call, so the log can be iterated any number of
			// times.
			return ImmutableSet.<MasterTx>of().iterator();
		}
	}
}
