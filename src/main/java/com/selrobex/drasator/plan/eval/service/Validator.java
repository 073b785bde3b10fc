package com.selrobex.drasator.plan.eval.service;

import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.filter.EvalUtil;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Resource;
import com.drasator.stark.Value;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * <p>Base class for validators of service parameter lists.</p>
 *
 */
public abstract class Validator {

	/**
	 * The service parameters
	 */
	private final ServiceParameters mParameters;

	/**
	 * List of valid predicates so we can ensure that all the arguments are valid.
	 */
	private final Set<IRI> mValidPredicates;

	/**
	 * Create a new validator.
	 *
	 * @param theParameters the parameters to validate
	 */
	protected Validator(final ServiceParameters theParameters) {
		mParameters = theParameters;
		// Filled by get, sub and contains. invalidPredicates rejects any parameter predicate that
		// is not in this set.
		mValidPredicates = Sets.newHashSet();
	}

	/**
	 * Implementations run their checks first and call invalidPredicates last, so every accepted
	 * predicate is marked before the final check.
	 */
	public abstract void validate();

	/**
	 * Get the list of parameters for the predicate.  Accessing the parameters this way also marks the predicate as
	 * valid for the invalidPredicates method.
	 *
	 * @param thePredicate the predicate to retrieve the parameters
	 * @return the parameters for the predicate
	 */
	protected List<QueryTerm> get(final IRI thePredicate) {
		mValidPredicates.add(thePredicate);

		return mParameters.get(thePredicate);
	}

	/**
	 * Retrieve the sub parameters for the predicate or absent.  Accessing sub parameters this way also marks the
	 * predicate as valid for the invalidPredicates method.
	 *
	 * @param thePredicate the predicate
	 * @return the (optional) sub-parameters
	 */
	protected Optional<ServiceParameters> sub(final IRI thePredicate) {
		mValidPredicates.add(thePredicate);

		return mParameters.sub(thePredicate);
	}

	/**
	 * Returns true if thePredicate is a predicate which is defined in the service parameters.
	 *
	 * @param thePredicate the predicate to check
	 * @return true if defined, false otherwise
	 */
	protected boolean contains(final IRI thePredicate) {
		// Marks the predicate even when it is absent, so a predicate checked through optional
		// counts as valid either way.
		mValidPredicates.add(thePredicate);

		return mParameters.contains(thePredicate);
	}

	private void singleValue(List<QueryTerm> aTerms, final IRI thePredicate) {
		// Two separate checks, so an empty list and a list of two or more values give distinct
		// messages.
		Preconditions.checkArgument(aTerms.size() > 0, thePredicate + " must have a value");
		Preconditions.checkArgument(aTerms.size() == 1, thePredicate + " must have only 1 value");
	}

	/**
	 * <p>A predicate which indicates a single query term is defined.  Also checks that only one term is defined.</p>
	 *  @param thePredicate the predicate to check
	 */
	protected void singleTerm(final IRI thePredicate) {
		List<QueryTerm> aTerms = get(thePredicate);

		singleValue(aTerms, thePredicate);
	}

	/**
	 * <p>A predicate which indicates a single variable is defined.  Also checks that only one value is defined.</p>
	 *  @param thePredicate the predicate to check
	 */
	protected void singleVariable(final IRI thePredicate) {
		List<QueryTerm> aTerms = get(thePredicate);

		singleValue(aTerms, thePredicate);
		// Safe because singleValue has already proved that exactly one term exists.
		Preconditions.checkArgument(aTerms.get(0).isVariable(), thePredicate + " must be a variable");
	}

	/**
	 * <p>A predicate which indicates multiple variables may be defined.  Checks that the predicate has at least
	 * one value and all the values are variables.</p>
	 *  @param thePredicate the predicate to check
	 */
	protected void multipleVariables(final IRI thePredicate) {
		List<QueryTerm> aTerms = get(thePredicate);

		Preconditions.checkArgument(aTerms.size() > 0, thePredicate + " must have at least 1 variable");
		// allMatch is true on an empty stream, so the size check above is what rejects an empty
		// list.
		Preconditions.checkArgument(aTerms.stream().allMatch(QueryTerm::isVariable), thePredicate + " can only contain variables");
	}

	/**
	 * <p>A predicate which indicates multiple multiple query terms may be defined.  Checks that the predicate has at least
	 * one value.</p>
	 *  @param thePredicate the predicate to check
	 */
	protected void multipleTerms(final IRI thePredicate) {
		final List<QueryTerm> terms = get(thePredicate);

		Preconditions.checkArgument(terms.size() > 0, thePredicate + " must have at least 1 term");
	}

	/**
	 * <p>A predicate which indicates a single constant is defined.  Also checks that only one value is defined.</p>
	 *  @param thePredicate the predicate to check
	 */
	protected void singleConstant(final IRI thePredicate) {
		List<QueryTerm> aTerms = get(thePredicate);

		singleValue(aTerms, thePredicate);
		Preconditions.checkArgument(aTerms.get(0).isConstant(), thePredicate + " must be a constant");
	}

	/**
	 * <p>A predicate which indicates multiple constants may be defined.  Checks that the predicate has at least
	 * one value and all the values are constants.</p>
	 *  @param thePredicate the predicate to check
	 */
	protected void multipleConstants(final IRI thePredicate) {
		List<QueryTerm> aTerms = get(thePredicate);

		Preconditions.checkArgument(aTerms.size() > 0, thePredicate + " must have at least 1 value");
		Preconditions.checkArgument(aTerms.stream().allMatch(QueryTerm::isConstant),
				thePredicate + " can only contain constants");
	}

	/**
	 * <p>A predicate which indicates multiple IRIs or bnodes may be defined.  Checks that the predicate has at least one
	 * value and that the value(s) are all resources.</p>
	 *
	 * @param thePredicate the predicate to check
	 */
	protected void multipleResources(final IRI thePredicate) {
		final List<QueryTerm> aTerms = get(thePredicate);

		Preconditions.checkArgument(aTerms.size() > 0, thePredicate + " must have at least 1 value");
		Preconditions.checkArgument(aTerms.stream().allMatch(t -> t.isConstant() && t.getValue().value() instanceof Resource),
									thePredicate + " can only contain IRIs or bnodes");
	}

	/**
	 * <p>A predicate which indicates multiple Literals may be defined.  Checks that the predicate has at least one
	 * value and that the value(s) are all literals.</p>
	 *
	 * @param thePredicate the predicate to check
	 */
	protected void multipleLiterals(final IRI thePredicate) {
		final List<QueryTerm> aTerms = get(thePredicate);

		Preconditions.checkArgument(aTerms.size() > 0, thePredicate + " must have at least 1 value");
		Preconditions.checkArgument(aTerms.stream().allMatch(t -> t.isConstant() && t.getValue().value() instanceof Literal),
									thePredicate + " can only contain Literals");
	}

	/**
	 * <p>A predicate which indicates multiple IRIs may be defined.  Checks that the predicate has at least one
	 * value and that the value(s) are all IRIs.</p>
	 *
	 * @param thePredicate the predicate to check
	 */
	protected void multipleIRIs(final IRI thePredicate) {
		final List<QueryTerm> aTerms = get(thePredicate);

		Preconditions.checkArgument(aTerms.size() > 0, thePredicate + " must have at least 1 IRI");
		Preconditions.checkArgument(aTerms.stream().allMatch(t -> t.isConstant() && t.getValue().value() instanceof IRI),
									thePredicate + " can only contain IRIs");
	}

	/**
	 * <p>Checks that the predicate is defined only once and that the value is a literal.</p>
	 *  @param thePredicate the predicate to check
	 */
	protected void singleLiteral(final IRI thePredicate) {
		// Runs first so the list holds exactly one constant before get(0).getValue() is read.
		singleConstant(thePredicate);

		List<QueryTerm> aTerms = get(thePredicate);

		Preconditions.checkArgument(aTerms.get(0).getValue().value() instanceof Literal, thePredicate + " must be a literal");
	}

	/**
	 * <p>Checks that the predicate is defined only once and that the value is a number.</p>
	 *
	 * @param theKey the predicate to check
	 */
	protected void singleNumber(final IRI theKey) {
		singleLiteral(theKey);

		// The cast holds because singleLiteral has already passed.
		Literal aLiteral = (Literal) get(theKey).get(0).getValue().value();

		Preconditions.checkArgument(EvalUtil.isNumericDatatype(aLiteral.datatype()), theKey + " must be a number");
	}

	/**
	 * <p>Checks that the predicate is defined only once and that the value is an integral number.</p>
	 *
	 * @param theKey the predicate to check
	 */
	protected void singleInteger(final IRI theKey) {
		singleLiteral(theKey);

		Literal aLiteral = (Literal) get(theKey).get(0).getValue().value();

		Preconditions.checkArgument(EvalUtil.isIntegerDatatype(aLiteral.datatype()), theKey + " must have an integer datatype");
	}

	/**
	 * <p>Checks that the predicate is defined only once and that the value is a boolean.</p>
	 *
	 * @param theKey the predicate to check
	 */
	protected void singleBoolean(final IRI theKey) {
		singleLiteral(theKey);

		Literal aLiteral = (Literal) get(theKey).get(0).getValue().value();

		Preconditions.checkArgument(EvalUtil.isBooleanDatatype(aLiteral.datatype()), theKey + " must be a boolean");
	}

	/**
	 * <p>Checks that the predicate is defined only once and that the value is an IRI.</p>
	 *  @param thePredicate the predicate to check
	 */
	protected void singleIRI(final IRI thePredicate) {
		List<QueryTerm> aTerms = get(thePredicate);

		// The list is fetched before the check, but get(0) is read only after singleConstant has
		// passed.
		singleConstant(thePredicate);

		Preconditions.checkArgument(aTerms.get(0).getValue().value() instanceof IRI, thePredicate + " must be a IRI");
	}

	/**
	 * <p>Checks that the value of the predicate is a set of named arguments.</p>
	 *  @param thePredicate the predicate to check
	 */
	protected void namedArguments(final IRI thePredicate) {
		Preconditions.checkArgument(sub(thePredicate).isPresent(), thePredicate + " must be named arguments");
	}

	/**
	 * <p>Checks that the predicate has one of the values.</p>
	 * @param theValues the valid values
	 */
	protected Consumer<IRI> oneOf(Value... theValues) {
		return thePredicate -> {
			// Passes if any one of the allowed values appears among the predicate's values. The
			// other values in the list are not compared.
			List<Value> aTerms = Lists.transform(get(thePredicate), t -> t.getValue().value());
			Preconditions.checkArgument(Arrays.stream(theValues).anyMatch(aTerms::contains),
					thePredicate + " has an invalid value: " + aTerms);
				};
	}

	/**
	 * <p>Checks that the predicate passes at least one of the validators.</p>
	 * @param theValidators the validators to try
	 */
	protected Consumer<IRI> oneOf(Consumer<IRI>... theValidators) {
		// The first validator that passes ends the loop. Only the last failure is rethrown, and
		// earlier messages are dropped. With no validators at all, the returned consumer accepts
		// any predicate.
		return (aIRI) -> {
			IllegalArgumentException aLastException = null;

			for (Consumer<IRI> aValidator : theValidators) {
				try {
					aValidator.accept(aIRI);
					return;
				} catch (IllegalArgumentException e) {
					aLastException = e;
				}
			}

			if (aLastException != null) {
				throw aLastException;
			}
		};

	}

    /**
     * Mark the given predicate as optional, executing the given validator if it is present.
     *
     * @param thePredicate the predicate to validate
     * @param theValidator   the validator to run if the predicate is present
     */
    protected void optional(IRI thePredicate, Consumer<IRI> theValidator) {
        // contains marks the predicate before testing whether it is present.
        if (contains(thePredicate)) {
            theValidator.accept(thePredicate);
        }
    }

    /**
     * Mark the given predicate as required, executing the given validator.
     * @param thePredicate the predicate to validate
     * @param theValidator   the validator to run
     */
    protected void mandatory(IRI thePredicate, Consumer<IRI> theValidator) {
        // There is no presence check here. An absent predicate is rejected only if theValidator
        // rejects it.
        theValidator.accept(thePredicate);
    }

	/**
	 * <p>Must be called after "marking" all the valid predicate arguments.  This method checks that no other "invalid" predicates are
	 * included in the service parameters.</p>
	 */
	protected void invalidPredicates() {
		// Predicates referenced only through exclusiveQueryTerms or deprecated are not marked,
		// because those methods read mParameters directly.
		for (IRI aPredicate : mParameters.predicates()) {
			Preconditions.checkArgument(mValidPredicates.contains(aPredicate), "Invalid predicate " + aPredicate);
		}
	}

	/**
	 * Indicate that the given arguments cannot share any query terms
	 * @param theFirstPredicate the first predicate
	 * @param theSecondPredicate the second predicate
	 */
	protected void exclusiveQueryTerms(IRI theFirstPredicate, IRI theSecondPredicate) {
		// Duplicates within one predicate collapse in the set copy. Only terms shared between the
		// two predicates cause a failure.
		Set<QueryTerm> aFirstTerms = ImmutableSet.copyOf(mParameters.get(theFirstPredicate));
		Set<QueryTerm> aSecondTerms = ImmutableSet.copyOf(mParameters.get(theSecondPredicate));

		Preconditions.checkArgument(Sets.intersection(aFirstTerms, aSecondTerms).size() == 0, theFirstPredicate + " and " + theSecondPredicate + " cannot share query terms");
	}

	/**
	 * Mark a predicate as deprecated
	 * @param theDeprecatedPredicate the deprecated predicate
	 * @param theNewPredicate the new (non-deprecated) predicate
	 */
	protected void deprecated(IRI theDeprecatedPredicate, IRI theNewPredicate) {
		// This reads mParameters directly, so the deprecated predicate is not marked. If it is
		// present, the check fails here and names the replacement.
		Preconditions.checkArgument(!mParameters.contains(theDeprecatedPredicate), theDeprecatedPredicate + " is deprecated, use " + theNewPredicate + " instead");
	}
}
