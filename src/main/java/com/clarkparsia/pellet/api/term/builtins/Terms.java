/*
 * Provides one shared Guava predicate that rejects variables, typed for any Term subtype through
 * an unchecked cast.
 */
package com.clarkparsia.pellet.api.term.builtins;

import com.clarkparsia.pellet.api.term.Term;

import shadow.com.google.common.google.common.base.Predicate;

/**
 * <p>
 * Title: Terms
 * </p>
 * <p>
 * Description: Predicates over terms
 * </p>
 */
public class Terms {

	private static final Predicate<Term> IS_NOT_VARIABLE = new Predicate<Term>() {
		@Override
		public boolean apply(final Term theTerm) {
			return !theTerm.isVariable();
		}
	};

	private Terms() {}

	/**
	 * A predicate true for every term that is not a variable.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Term> Predicate<T> isNotVariable() {
		// One instance serves every T because apply only calls isVariable, which Term declares.
		return (Predicate<T>) IS_NOT_VARIABLE;
	}
}
