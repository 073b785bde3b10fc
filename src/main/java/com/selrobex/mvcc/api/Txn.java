/*
 * Describes a transaction by its timestamps, isolation level, writability and state, and checks
 * visibility and conflict between two transactions. The State enum carries its own integer codes
 * for the native store. The isActive, isCommitted and isRolledback defaults read currentState, so
 * they show only what this instance knows and can lag behind the store.
 */
package com.selrobex.mvcc.api;

/**
 * <p>A transaction of the multi-version concurrency control: identified by its begin timestamp, and once committed
 * by its commit timestamp as well. Timestamps come from one increasing sequence, so the order of the timestamps is
 * the order of the events.</p>
 */
public interface Txn {

	/**
	 * The states of a transaction
	 */
	enum State {
		ACTIVE(0),
		COMMITTED(1),
		ROLLED_BACK(2);

		/**
		 * Kept separate from ordinal(), so the stored codes stay fixed even if the constants are
		 * reordered.
		 */
		private final int mNativeOrdinal;

		State(final int theNativeOrdinal) {
			mNativeOrdinal = theNativeOrdinal;
		}

		/**
		 * @return the code of the state in the native transaction store
		 */
		public int nativeOrdinal() {
			return mNativeOrdinal;
		}

		/**
		 * Return the state with the given native code
		 *
		 * @param theOrdinal the code
		 * @return the state
		 * @throws IllegalArgumentException if no state has the code
		 */
		public static State fromNativeOrdinal(final int theOrdinal) {
			// Scans the states in turn: fromNativeOrdinal(1) gives COMMITTED, and any code outside
			// 0 to 2 throws IllegalArgumentException.
			for (State aState : values()) {
				if (aState.mNativeOrdinal == theOrdinal) {
					return aState;
				}
			}

			throw new IllegalArgumentException("Unknown transaction state: " + theOrdinal);
		}
	}

	/**
	 * @return the begin timestamp, which is also the id of the transaction
	 */
	long beginTimestamp();

	/**
	 * @return the commit timestamp, or -1 if the transaction has not committed or is read-only
	 */
	long commitTimestamp();

	/**
	 * The level decides which other transactions' writes canSee accepts.
	 */
	IsolationLevel isolationLevel();

	/**
	 * @return the state of the transaction as known to this instance
	 */
	State currentState();

	/**
	 * False for read-only transactions, whose commit timestamp stays -1.
	 */
	boolean isWritable();

	default boolean isActive() {
		return currentState() == State.ACTIVE;
	}

	default boolean isCommitted() {
		return currentState() == State.COMMITTED;
	}

	default boolean isRolledback() {
		return currentState() == State.ROLLED_BACK;
	}

	/**
	 * Return whether this transaction sees the writes of the other one, as its isolation level allows.
	 *
	 * @param theOther the transaction that wrote
	 * @return {@code true} if the writes are visible
	 */
	boolean canSee(Txn theOther);

	/**
	 * Return whether this transaction and the other one write concurrently: both are writable and neither committed
	 * before the other began. Two such transactions must not both change the same data.
	 *
	 * @param theOther the other transaction
	 * @return {@code true} if the two conflict
	 */
	boolean conflicts(Txn theOther);
}
