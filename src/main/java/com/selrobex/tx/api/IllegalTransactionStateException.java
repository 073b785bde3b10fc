/*
 * Checked exception that carries the transaction id plus the expected and actual states. Callers
 * can act on these values instead of parsing the message, which is built from the same three
 * values.
 */
package com.selrobex.tx.api;

import java.util.UUID;

/**
 * Thrown when an operation is attempted on a transaction that is not in the state the operation requires.
 */
public class IllegalTransactionStateException extends Exception {

	private static final long serialVersionUID = 1L;

	private final UUID mId;

	private final TxState mExpected;

	private final TxState mActual;

	public IllegalTransactionStateException(final UUID theId, final TxState theExpected, final TxState theActual) {
		super(String.format("Transaction %s is %s, expected it to be %s", theId, theActual, theExpected));

		mId = theId;
		mExpected = theExpected;
		mActual = theActual;
	}

	public UUID getId() {
		return mId;
	}

	public TxState getExpected() {
		return mExpected;
	}

	public TxState getActual() {
		return mActual;
	}
}
