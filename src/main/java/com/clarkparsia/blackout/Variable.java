/*
 * Implements a term variable identified only by its integer index, named x plus the index and
 * having no arguments. Equality and hashing use just the index. Substitution replaces it with its
 * mapped term, and offsetting or renaming builds a new variable with a shifted or remapped index.
 */
package com.clarkparsia.blackout;

import java.util.List;
import java.util.Map;

import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.primitives.Ints;

/**
 * A variable implementation.
 */
public final class Variable extends Term {

	/**
	 * Variables are referenced by a unique integer id, rather than a name.
	 */
	private final int mIndex;

	/**
	 * Create a variable with the given index
	 * 
	 * @param theIndex the variable index
	 */
	protected Variable(final int theIndex) {
		super(String.valueOf("x" + theIndex), TermType.VARIABLE, NO_ARGUMENTS);
		mIndex = theIndex;
	}

	/**
	 * Copy a variable
	 * 
	 * @param theVar the variable to be copied
	 */
	protected Variable(final Variable theVar) {
		super(theVar);
		mIndex = theVar.mIndex;
	}

	@Override
	public int compareTo(Term theTerm) {
		if (theTerm instanceof Variable) {
			int aResult = Ints.compare(mIndex, ((Variable) theTerm).mIndex);
			// Variables order by index; equal indices fall back to the general Term ordering by
			// name, type, depth and arguments.
			return aResult != 0 ? aResult : super.compareTo(theTerm);
		}
		else {
			// Under this method a variable sorts after every non-variable term.
			return 1;
		}
	}

	public Term copy() {
		return new Variable(this);
	}

	public Term apply(final Substitution theSub) {
		Term aResult = theSub.get(this);

		if (aResult != null) {
			return aResult;
		}
		else {
			// An unmapped variable stands for itself, so the same instance is returned.
			return this;
		}
	}

	public Term offsetVariables(final int theOffset) {
		// For example, x3 offset by 10 becomes x13.
		return TermFactory.variable(mIndex + theOffset);
	}

	@Override
	protected Term renameVariables(final Map<Variable, Integer> theVarMapping) {
		Integer aNewID = theVarMapping.get(this);

		// The mapping must hold this variable; a missing entry unboxes null and throws
		// NullPointerException.
		return TermFactory.variable(aNewID);
	}

	public String toString() {
		return getName();
	}

	public List<Variable> getVariables() {
		return ImmutableList.of(this);
	}

	public List<Term> getLeafTerms() {
		return ImmutableList.of((Term)this);
	}

	public boolean equals(final Object that) {
		if (that == this) {
			return true;
		}
		else if (that == null || !(that instanceof Variable)) {
			return false;
		}
		else {
			return this.mIndex == ((Variable) that).mIndex;
		}
	}

	public int getIndex() {
		return mIndex;
	}

	public int hashCode() {
		return mIndex;
	}

	@Override
	public boolean containsFunctionalTerms() {
		return false;
	}
}
