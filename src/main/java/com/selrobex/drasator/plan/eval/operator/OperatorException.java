/*
 * Exception for operator failures carrying two flags. The cancelled flag is set only by the
 * cancelled factory. The logged flag is set by forLoggedError or later by setLogged. Handlers test
 * the flags to tell a cancellation from a real failure and to avoid reporting the same error
 * twice. No method ever clears either flag once it is set.
 */
package com.selrobex.drasator.plan.eval.operator;

/**
 * An error while evaluating a query operator. It is unchecked, since it escapes from the iterator methods of the
 * operators; it tells whether it is a cancellation of the query, and whether it was already logged (reported to the
 * execution monitor).
 */
public class OperatorException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Whether the error is the cancellation of the query (by the user, a timeout or a shutdown).
	 */
	private boolean mCancelled = false;

	/**
	 * Whether the error was already logged, so that it is not reported again.
	 */
	private boolean mLogged = false;

	public OperatorException() {
		super();
	}

	public OperatorException(final String theMessage) {
		super(theMessage);
	}

	public OperatorException(final Throwable theCause) {
		super(theCause);
	}

	public OperatorException(final String theMessage, final Throwable theCause) {
		super(theMessage, theCause);
	}

	/**
	 * @param theMessage the reason of the cancellation
	 * @return an exception telling that the query was cancelled
	 */
	public static OperatorException cancelled(final String theMessage) {
		// The only way to get the cancelled flag, since no constructor sets it.
		OperatorException aException = new OperatorException(theMessage);
		aException.mCancelled = true;
		return aException;
	}

	/**
	 * @param theMessage the message
	 * @param theCause   the error, which was already logged
	 * @return an exception for an error that was logged already
	 */
	public static OperatorException forLoggedError(final String theMessage, final Throwable theCause) {
		OperatorException aException = new OperatorException(theMessage, theCause);
		// The cause was already reported, so handlers reading isLogged skip it.
		aException.mLogged = true;
		return aException;
	}

	/**
	 * @return whether the error is the cancellation of the query
	 */
	public boolean isCancelled() {
		return mCancelled;
	}

	/**
	 * @return whether the error was logged already
	 */
	public boolean isLogged() {
		return mLogged;
	}

	/**
	 * Marks the error as logged.
	 */
	public void setLogged() {
		// One-way: nothing unsets it, so once a handler marks the error, the handlers after it
		// skip it.
		mLogged = true;
	}
}
