/*
 * Immutable value: the factories copy the given variables into an ImmutableSet, and the
 * no-preference case shares one instance, which is weak and empty.
 */
package com.selrobex.drasator.plan.optimizer;

import java.util.Set;

import shadow.com.google.common.google.common.collect.ImmutableSet;

/**
 * The variables a parent node would like its child to be sorted by: strong preferences must be met, weak ones are
 * met when possible.
 */
final class SortKeyPreferences {

	/**
	 * Weak and with no variables, so isEmpty is true and isStrong false.
	 */
	private static final SortKeyPreferences NONE = new SortKeyPreferences(ImmutableSet.of(), false);

	private final ImmutableSet<Integer> mVarNames;

	private final boolean mStrong;

	private SortKeyPreferences(final ImmutableSet<Integer> theVarNames, final boolean theStrong) {
		mVarNames = theVarNames;
		mStrong = theStrong;
	}

	/**
	 * @return no preference
	 */
	static SortKeyPreferences noPreferences() {
		return NONE;
	}

	/**
	 * @return the preference, to be met when possible, for a sort by one of the given variables
	 */
	static SortKeyPreferences weak(final Set<Integer> theVarNames) {
		// Copied, so later changes to the caller's set are not seen; duplicates collapse.
		return new SortKeyPreferences(ImmutableSet.copyOf(theVarNames), false);
	}

	/**
	 * Single-variable shortcut, the same as weak of a one-element set.
	 */
	static SortKeyPreferences weak(final int theVarName) {
		return new SortKeyPreferences(ImmutableSet.of(theVarName), false);
	}

	/**
	 * @return the requirement of a sort by one of the given variables
	 */
	static SortKeyPreferences strong(final Set<Integer> theVarNames) {
		// An empty set is accepted here too; isEmpty then reports true while isStrong does as
		// well.
		return new SortKeyPreferences(ImmutableSet.copyOf(theVarNames), true);
	}

	static SortKeyPreferences strong(final int theVarName) {
		return new SortKeyPreferences(ImmutableSet.of(theVarName), true);
	}

	/**
	 * @return the preferred sort variables
	 */
	Set<Integer> getVarNames() {
		return mVarNames;
	}

	/**
	 * @return whether the preference must be met
	 */
	boolean isStrong() {
		return mStrong;
	}

	/**
	 * @return whether there is no preferred variable
	 */
	boolean isEmpty() {
		return mVarNames.isEmpty();
	}

	@Override
	public String toString() {
		// For example strong[3, 5] or weak[].
		return (mStrong ? "strong" : "weak") + mVarNames;
	}
}
