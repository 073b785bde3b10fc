/*
 * Unchecked exception for a failed test that carries its TestResultType, so a handler can tell
 * correctness, timing and error failures apart without reading the message.
 */
package com.selrobex.drasator.api.test;

/**
 * A test failed, with the kind of failure.
 */
public class TestFailedException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * The failure kind, fixed at construction.
	 */
	private final TestResultType mResult;

	public TestFailedException(final TestResultType theResult, final String theMessage) {
		super(theMessage);
		mResult = theResult;
	}

	/**
	 * The kind of failure
	 */
	public TestResultType getResult() {
		return mResult;
	}
}
