package com.clarkparsia.blackout;

import java.util.Map;

import shadow.com.google.common.google.common.base.Function;
import shadow.com.google.common.google.common.base.Predicate;

/**
 * <p>
 * Utilities for working with Terms.
 * </p>
 *
 *
 */
public final class Terms {

	/**
	 * Not instantiable
	 */
	private Terms() {
		// Also fails if the constructor is reached through reflection.
		throw new AssertionError();
	}

	/**
	 * Stateless, so one shared instance serves every call to isUnary().
	 */
	private static final Predicate<Term> UNARY_TERM = new Predicate<Term>() {
		public boolean apply(final Term theTerm) {
			return isUnary(theTerm);
		}
	};

	private static final Predicate<Term> BINARY_TERM = new Predicate<Term>() {
		public boolean apply(final Term theTerm) {
			return isBinary(theTerm);
		}
	};

	/**
	 * Return a function that will apply theSubstitution to a term
	 * 
	 * @param theSubstitution the substitution to apply
	 * @return the function to apply the substitution
	 */
	public static Function<Term, Term> substitution(final Substitution theSubstitution) {
		// Holds a reference to theSubstitution, so later changes to it affect later applications.
		return new Function<Term, Term>() {
			public Term apply(final Term theTerm) {
				return theTerm.apply(theSubstitution);
			}
		};
	}

	/**
	 * Return a function that will offset variables with theOffset
	 * 
	 * @param theOffset the offset
	 * @return a function to apply the offset to a term
	 */
	public static Function<Term, Term> offsetVariables(final int theOffset) {
		return new Function<Term, Term>() {
			public Term apply(final Term theTerm) {
				return theTerm.offsetVariables(theOffset);
			}
		};
	}

	/**
	 * Return a function to rename variables using theMap
	 * 
	 * @param theMap the renaming information
	 * @return the function to rename variables
	 */
	public static Function<Term, Term> renameVariables(final Map<Variable, Integer> theMap) {
		return new Function<Term, Term>() {
			public Term apply(final Term theTerm) {
				return theTerm.renameVariables(theMap);
			}
		};
	}

	/**
	 * @param theTerm
	 * @return if the term has an arity of 2
	 */
	public static boolean isBinary(final Term theTerm) {
		// Variables and constants have arity 0, so neither counts as unary or binary.
		return theTerm.getArity() == 2;
	}

	/**
	 * @param theTerm
	 * @return if the term has an arity of 1
	 */
	public static boolean isUnary(final Term theTerm) {
		return theTerm.getArity() == 1;
	}

	/**
	 * @return a predicate that will accept only binary terms, that is, those with an arity of 2
	 */
	public static Predicate<Term> isBinary() {
		return BINARY_TERM;
	}

	/**
	 * @return a predicate that will accept only unary terms, that is, those with an arity of 1
	 */
	public static Predicate<Term> isUnary() {
		return UNARY_TERM;
	}
}
