/*
 * Wraps another EmptyTermChecker, forwards every call to it, and records whether any type or
 * property lookup has reported an empty term. Callers run their checks through it and then read
 * foundEmptyTerms.
 */
package com.selrobex.drasator.reasoning.blackout;

import com.clarkparsia.blackout.EmptyTermChecker;

public class ReportingEmptyTermChecker implements EmptyTermChecker {

	private final EmptyTermChecker mChecker;
	/**
	 * This flag only ever goes from false to true; nothing resets it, so a reused instance keeps
	 * reporting an empty term found earlier.
	 */
	private boolean mFoundEmpty = false;

	public ReportingEmptyTermChecker(EmptyTermChecker theChecker) {
		this.mChecker = theChecker;
	}

	public static final ReportingEmptyTermChecker DUMMY = new ReportingEmptyTermChecker(EmptyTermChecker.dummy());

	public boolean foundEmptyTerms() {
		return mFoundEmpty;
	}

	@Override
	public EmptyTermChecker getView(long[] theActiveGraphIDs) {
		return mChecker.getView(theActiveGraphIDs);
	}

	@Override
	public boolean isTrivial() {
		return mChecker.isTrivial();
	}

	@Override
	public boolean isEmptyType(String theType) {
		final boolean isEmpty = mChecker.isEmptyType(theType);
		// The OR keeps the flag sticky: a later non-empty result cannot clear an earlier empty
		// one.
		mFoundEmpty |= isEmpty;
		return isEmpty;
	}

	@Override
	public boolean isEmptyProperty(String theProperty) {
		final boolean isEmpty = mChecker.isEmptyProperty(theProperty);
		mFoundEmpty |= isEmpty;
		return isEmpty;
	}

	@Override
	public void close() throws Exception {
		mChecker.close();
	}
}
