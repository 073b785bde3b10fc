/*
 * An inconsistency together with the dependency set that explains it; toString gives the
 * explanation text followed by those axioms.
 */
package com.clarkparsia.pellet.tableau.abox;

/**
 * A contradiction found in an ABox, with what it depends on.
 */
public final class Clash {

	private final DependencySet mDepends;

	private final String mExplanation;

	public Clash(final DependencySet theDepends, final String theExplanation) {
		mDepends = theDepends;
		mExplanation = theExplanation;
	}

	public DependencySet getDepends() {
		return mDepends;
	}

	@Override
	public String toString() {
		return mExplanation + " " + mDepends;
	}
}
