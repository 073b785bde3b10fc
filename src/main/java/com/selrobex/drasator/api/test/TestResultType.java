/*
 * The outcomes of a test, each tagged with whether it is a failure. PASSED and IGNORED are not
 * failures, the three FAILED kinds are, and isFailure reads that tag.
 */
package com.selrobex.drasator.api.test;

/**
 * The outcome of a test.
 */
public enum TestResultType {
	PASSED(false),
	IGNORED(false),
	/**
	 * The results differ from the expected ones
	 */
	FAILED_CORRECTNESS(true),
	/**
	 * The test ran slower than expected
	 */
	FAILED_TIMING(true),
	/**
	 * The test could not be run
	 */
	FAILED_ERROR(true);

	private final boolean mFailure;

	TestResultType(final boolean theFailure) {
		mFailure = theFailure;
	}

	public boolean isFailure() {
		return mFailure;
	}
}
