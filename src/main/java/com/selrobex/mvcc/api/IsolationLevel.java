/*
 * Names the three isolation levels and maps each one to a fixed integer code in the native
 * transaction store.
 */
package com.selrobex.mvcc.api;

/**
 * The isolation levels of {@link Txn transactions}: which writes of other transactions a transaction sees.
 */
public enum IsolationLevel {
	/**
	 * Sees the writes of every transaction that has not rolled back, committed or not
	 */
	READ_UNCOMMITTED(0),
	/**
	 * Sees the writes of every committed transaction, whenever it committed
	 */
	READ_COMMITTED(1),
	/**
	 * Sees the writes of the transactions that committed before it began
	 */
	SNAPSHOT_ISOLATION(2);

	/**
	 * Stored apart from ordinal(), so reordering the constants does not change the codes; the
	 * codes currently match the declaration order.
	 */
	private final int mNativeOrdinal;

	IsolationLevel(final int theNativeOrdinal) {
		mNativeOrdinal = theNativeOrdinal;
	}

	/**
	 * @return the code of the level in the native transaction store
	 */
	public int nativeOrdinal() {
		return mNativeOrdinal;
	}

	/**
	 * Return the level with the given native code
	 *
	 * @param theOrdinal the code
	 * @return the level
	 * @throws IllegalArgumentException if no level has the code
	 */
	public static IsolationLevel fromNativeOrdinal(final int theOrdinal) {
		// Scans the three levels in turn: fromNativeOrdinal(2) gives SNAPSHOT_ISOLATION, and 3
		// throws.
		for (IsolationLevel aLevel : values()) {
			if (aLevel.mNativeOrdinal == theOrdinal) {
				return aLevel;
			}
		}

		throw new IllegalArgumentException("Unknown isolation level: " + theOrdinal);
	}
}
