/*
 * Decides for each node and position whether a constant may become canonical. Predicates combine
 * by logical and, so a combined predicate allows a replacement only where every part allows it.
 */
package com.selrobex.drasator.plan.cache;

import com.selrobex.drasator.plan.PlanNode;

/**
 * Tells whether a constant at the given position of a plan node may be replaced by a canonical constant when a plan
 * is cached, so that the cached plan is reused for queries that differ by that constant.
 */
@FunctionalInterface
public interface TermPositionPredicate {

	/**
	 * Constants may be replaced at every position.
	 */
	TermPositionPredicate BASE = (theNode, thePosition) -> true;

	/**
	 * Constants may be replaced at every position but the predicate of a pattern, so that plans for different
	 * predicates are not shared.
	 */
	TermPositionPredicate SENSITIVE_PREDICATES = (theNode, thePosition) -> thePosition != TermPosition.PREDICATE
	                                                                       && BASE.apply(theNode, thePosition);

	/**
	 * @param theNode     the node holding the constant
	 * @param thePosition the position of the constant in the node
	 * @return whether the constant may be replaced
	 */
	boolean apply(PlanNode theNode, TermPosition thePosition);

	/**
	 * @param theOther another predicate
	 * @return the predicate allowing a replacement where both this and the other predicate allow it
	 */
	default TermPositionPredicate combine(final TermPositionPredicate theOther) {
		// The other predicate is not called when this one refuses, because of the short-circuit.
		// Example: SENSITIVE_PREDICATES.combine(p) refuses PREDICATE whatever p returns.
		return (theNode, thePosition) -> apply(theNode, thePosition) && theOther.apply(theNode, thePosition);
	}
}
