/*
 * Immutable record of the axioms a fact was derived from, attached to nodes, edges and clashes.
 * Both INDEPENDENT and every set made by create are marked independent, so they differ only in
 * their axioms.
 */
package com.clarkparsia.pellet.tableau.abox;

import com.clarkparsia.pellet.api.term.axiom.Axiom;

import java.util.Set;

import shadow.com.google.common.google.common.collect.ImmutableSet;

/**
 * What a fact depends on: the axioms it follows from, and whether it rests on a nondeterministic choice.
 */
public final class DependencySet {

	/**
	 * The dependency of facts that hold in every model.
	 */
	public static final DependencySet INDEPENDENT = new DependencySet(ImmutableSet.<Axiom> of(), true);

	private final Set<Axiom> mExplain;

	private final boolean mIndependent;

	/**
	 * Private, so every instance comes from INDEPENDENT or create.
	 */
	private DependencySet(final Set<Axiom> theExplain, final boolean isIndependent) {
		mExplain = theExplain;
		mIndependent = isIndependent;
	}

	/**
	 * A dependency on the axioms only.
	 */
	public static DependencySet create(final Set<Axiom> theExplain) {
		// The copy keeps later changes to the caller's set out of this dependency.
		return new DependencySet(ImmutableSet.copyOf(theExplain), true);
	}

	public boolean isIndependent() {
		return mIndependent;
	}

	/**
	 * The axioms the fact follows from.
	 */
	public Set<Axiom> getExplain() {
		return mExplain;
	}

	@Override
	public String toString() {
		return mExplain.toString();
	}
}
