/*
 * Turns a datatype atom into a FilterAtom: rewrite asks condition for an Expression over the
 * atom's data range and literal, wraps it in NOT when the atom is negated, and passes it to
 * TermFactory.filter. condition recurses through the range, using comparison to map a facet to a
 * Functions constant and combine to join sibling conditions. A null result travels upward to mean
 * that the range sets no constraint a filter can express.
 */
package com.clarkparsia.pellet.api.term.builtins;

import com.clarkparsia.pellet.api.term.TermFactory;
import com.clarkparsia.pellet.api.term.entity.DataAnd;
import com.clarkparsia.pellet.api.term.entity.DataNot;
import com.clarkparsia.pellet.api.term.entity.DataOneOf;
import com.clarkparsia.pellet.api.term.entity.DataOr;
import com.clarkparsia.pellet.api.term.entity.Datatype;
import com.clarkparsia.pellet.api.term.entity.FacetRestriction;
import com.clarkparsia.pellet.api.term.entity.LiteralValue;
import com.clarkparsia.pellet.api.term.entity.RestrictedDatatype;
import com.clarkparsia.pellet.api.term.function.Expression;
import com.clarkparsia.pellet.api.term.function.FilterAtom;
import com.clarkparsia.pellet.api.term.query.DatatypeAtom;
import com.clarkparsia.pellet.datatypes.DatatypeReasoner;

import java.util.List;

import shadow.com.google.common.google.common.collect.Lists;

/**
 * Rewrites a datatype atom ("the literal is in the data range") into a filter of built-in comparisons: facet
 * restrictions become comparisons with their bounds, enumerations become equalities, and intersections, unions and
 * complements become AND, OR and NOT. A named datatype on its own sets no constraint that a filter can express.
 */
public class FunctionAtomRewriter {

	private final DatatypeReasoner mReasoner;

	public FunctionAtomRewriter(final DatatypeReasoner theReasoner) {
		mReasoner = theReasoner;
	}

	/**
	 * The filter for the atom, or for its negation when positive is false; null when the data range sets no
	 * constraint.
	 */
	public FilterAtom rewrite(final DatatypeAtom theAtom, final boolean thePositive) {
		// A null here means nothing to filter on, so no filter atom is made at all.
		final Expression aCondition = condition(theAtom.getDatatype(), theAtom.getLiteral());
		if (aCondition == null) {
			return null;
		}
		// Example: for a literal variable v in integer[minInclusive 5], the named base gives
		// nothing and the facet gives GREATER_THAN_OR_EQUAL(v, 5); with thePositive false the
		// filter holds NOT of that.
		return TermFactory.filter(thePositive ? aCondition : Functions.NOT.eval(aCondition));
	}

	private Expression condition(final Datatype theRange, final LiteralValue theValue) {
		if (theRange instanceof RestrictedDatatype) {
			final List<Expression> aConditions = Lists.newArrayList();
			// A named base datatype yields null and adds nothing; a nested restriction or compound
			// base adds its own condition alongside the facets.
			final Expression aBase = condition(((RestrictedDatatype) theRange).getDatatype(), theValue);
			if (aBase != null) {
				aConditions.add(aBase);
			}
			for (FacetRestriction aFacet : ((RestrictedDatatype) theRange).getRestrictions()) {
				// Length facets and any other unmapped facet give null and are skipped rather than
				// failing the rewrite.
				final Functions aComparison = comparison(aFacet);
				if (aComparison != null) {
					// The literal comes first and the facet bound second, so LESS_THAN(v, 10)
					// reads as v below 10.
					aConditions.add(aComparison.eval(theValue, aFacet.getValue()));
				}
			}
			// A restriction with only unmapped facets on a named base leaves the list empty, and
			// combine then reports no constraint.
			return combine(Functions.AND, aConditions);
		}
		else if (theRange instanceof DataOneOf) {
			final List<Expression> aConditions = Lists.newArrayList();
			for (LiteralValue aMember : (DataOneOf) theRange) {
				aConditions.add(Functions.EQUAL.eval(theValue, aMember));
			}
			// An empty enumeration can match no value, so it becomes FALSE rather than null; the
			// enumeration {1, 2} becomes OR(EQUAL(v, 1), EQUAL(v, 2)).
			return aConditions.isEmpty() ? Literals.FALSE : combine(Functions.OR, aConditions);
		}
		else if (theRange instanceof DataAnd || theRange instanceof DataOr) {
			final boolean isAnd = theRange instanceof DataAnd;
			final List<Expression> aConditions = Lists.newArrayList();
			for (Datatype aArg : isAnd ? ((DataAnd) theRange).getArgs() : ((DataOr) theRange).getArgs()) {
				final Expression aCondition = condition(aArg, theValue);
				// For an intersection an unconstrained operand is just dropped, since the other
				// operands still narrow the value; for example, and(integer, integer[maxExclusive
				// 10]) gives LESS_THAN(v, 10).
				if (aCondition == null && !isAnd) {
					// one disjunct without a constraint makes the union unconstrained
					return null;
				}
				if (aCondition != null) {
					aConditions.add(aCondition);
				}
			}
			return combine(isAnd ? Functions.AND : Functions.OR, aConditions);
		}
		else if (theRange instanceof DataNot) {
			final Expression aCondition = condition(((DataNot) theRange).getArg(), theValue);
			// The complement of an unconstrained range is left unconstrained rather than
			// expressed, so null passes through.
			return aCondition == null ? null : Functions.NOT.eval(aCondition);
		}
		// Named datatypes and any other kind of range reach here and count as unconstrained.
		return null;
	}

	private static Functions comparison(final FacetRestriction theFacet) {
		// Facets are matched by equals against the Facets constants, so a facet term built
		// elsewhere with the same IRI maps the same way when Facet equality compares IRIs.
		if (theFacet.getFacet().equals(Facets.MIN_INCLUSIVE)) {
			return Functions.GREATER_THAN_OR_EQUAL;
		}
		else if (theFacet.getFacet().equals(Facets.MIN_EXCLUSIVE)) {
			return Functions.GREATER_THAN;
		}
		else if (theFacet.getFacet().equals(Facets.MAX_INCLUSIVE)) {
			return Functions.LESS_THAN_OR_EQUAL;
		}
		else if (theFacet.getFacet().equals(Facets.MAX_EXCLUSIVE)) {
			return Functions.LESS_THAN;
		}
		else if (theFacet.getFacet().equals(Facets.PATTERN)) {
			return Functions.MATCHES;
		}
		return null;
	}

	private static Expression combine(final Functions theFunction, final List<Expression> theConditions) {
		// An empty list means no constraint, not an always-true condition.
		if (theConditions.isEmpty()) {
			return null;
		}
		// A lone condition is returned unwrapped, so no AND or OR of one argument is built.
		return theConditions.size() == 1 ? theConditions.get(0) : theFunction.eval(theConditions);
	}
}
