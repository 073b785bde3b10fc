package com.clarkparsia.blackout;

import java.util.HashMap;
import java.util.Map;

import shadow.com.google.common.google.common.base.Preconditions;

/**
 * <p>
 * A set of variable to term mappings.
 * </p>
 *
 *
 */
public class Substitution extends HashMap<Variable, Term> {

	/**
	 * An immutable identity substitution
	 */
	protected static final Substitution IDENTITY = new Substitution() {

		// Only put is overridden, so mappings cannot be added through put.
		@Override
		public Term put(final Variable theKey, final Term theValue) {
			throw new UnsupportedOperationException();
		}
	};

	/**
	 * Return the most general substitution that unifies theTerm1 and theTerm2
	 * 
	 * <ul>
	 * <li>If theTerm1 == theTerm2, then the empty substitution is returned.</li>
	 * <li>If one term is a variable and the other still contains the variable, such as f(x) and x, it will fail,
	 * because otherwise the unification would grow to an infinite length.</li>
	 * </ul>
	 * 
	 * @param theTerm1 the first term
	 * @param theTerm2 the second term
	 * @return the most general substitution mapping the variables in both terms to other terms
	 */
	public static Substitution mostGeneralUnifier(final Term theTerm1, final Term theTerm2) {
		// Starts empty so the result holds only bindings from this unification.
		Substitution aResult = new Substitution();

		if (mostGeneralUnifier(theTerm1, theTerm2, aResult)) {
			return aResult;
		}

		// null means the terms do not unify; callers must check for it.
		return null;
	}

	/**
	 * Unify the terms, storing the substitution in <code>theResult</code>
	 * 
	 * @param theTerm1 the first term
	 * @param theTerm2 the second term
	 * @param theResult the substitution to be populated
	 * @see #mostGeneralUnifier(Term, Term)
	 * @return if the unifier is possible
	 */
	protected static boolean mostGeneralUnifier(final Term theTerm1, final Term theTerm2, final Substitution theResult) {
		// Bindings found so far are applied first, so a bound variable is replaced by its term.
		// With {x0->a}, unifying p(x0,x0) with p(a,b) reaches a against b and fails.
		final Term aTerm1 = theTerm1.apply(theResult);
		final Term aTerm2 = theTerm2.apply(theResult);

		if (aTerm1.equals(aTerm2)) {
			return true;
		}
		else if (aTerm1 instanceof FunctionalTerm && aTerm2 instanceof FunctionalTerm) {
			// A different arity or predicate ID is a clash that no binding can repair.
			if (aTerm1.getArity() != aTerm2.getArity()
				|| ((FunctionalTerm) aTerm1).getPredicateID() != ((FunctionalTerm) aTerm2).getPredicateID()) {
				return false;
			}

			for (int aIdx = 0; aIdx < aTerm1.getArity(); aIdx++) {
				// On failure theResult may already hold partial bindings; the two-argument form
				// discards it.
				if (!mostGeneralUnifier(aTerm1.getArgument(aIdx), aTerm2.getArgument(aIdx), theResult)) {
					return false;
				}
			}

			return true;
		}
		else if (aTerm1 instanceof Variable) {
			Variable aV1 = (Variable) aTerm1;
			// Occurs check: x0 against f(x0) fails instead of binding x0 to a term containing
			// itself.
			if (aTerm2.contains(aV1)) {
				return false;
			}

			extendSubstitution(theResult, aV1, aTerm2);
			return true;
		}
		else {
			// Reached when aTerm1 is not a Variable and the terms are not both FunctionalTerms;
			// the cast assumes aTerm2 is a Variable.
			Variable aV2 = (Variable) aTerm2;

			if (aTerm1.contains(aV2)) {
				return false;
			}

			extendSubstitution(theResult, aV2, aTerm1);
			return true;
		}
	}

	/**
	 * <p>
	 * Extend the substitution <code>theSubstitution</code> and apply the new mapping to each of the existing mappings.
	 * </p>
	 * <p>
	 * This is done to preserve the most general semantics.
	 * </p>
	 * 
	 * @param theSubstitution the substitution to be extended
	 * @param theVariable the variable to add to the substitution
	 * @param theTerm the term the variable should be mapped to
	 */
	public static void extendSubstitution(final Substitution theSubstitution, final Variable theVariable,
			final Term theTerm) {
		// The variable must be unbound. Callers apply theResult first, so a bound variable never
		// reaches here through mostGeneralUnifier.
		Preconditions.checkState(!theSubstitution.containsKey(theVariable));

		// The new binding is pushed into existing values so no value mentions a bound variable.
		// {x1->f(x0)} extended with x0->a gives {x1->f(a), x0->a}.
		Substitution aTemp = new Substitution();
		aTemp.put(theVariable, theTerm);

		for (Map.Entry<Variable, Term> aEntry : theSubstitution.entrySet()) {
			Term aApplied = aEntry.getValue().apply(aTemp);

			// setValue changes no keys, so iterating while updating is allowed.
			aEntry.setValue(aApplied);
		}

		// Added after the loop so the new entry itself is not rewritten and the map is not changed
		// structurally mid-iteration.
		theSubstitution.put(theVariable, theTerm);
	}
}
