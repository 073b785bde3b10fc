/*
 * Builds a SelectionInfo holding one flag per body atom, choosing either the head or a subset of
 * the body by term depth.
 */
package com.clarkparsia.blackout;

/**
 * The selection for saturation, which resolves away functional terms: a head with functional terms is selected;
 * otherwise the deepest body atoms, when they have functional terms; otherwise every body atom. Clauses with
 * functional terms are marked to be pruned once saturation ends, so the result is function-free.
 */
final class SelectionFunctionSaturate implements SelectionFunction {

	@Override
	public SelectionInfo selectAtoms(final Clause theClause) {
		final int aSize = theClause.getBody().size();
		final boolean[] aSelectBodyTerms = new boolean[aSize];

		if (ClauseUtilities.hasFunctionalTermsInHead(theClause)) {
			// The body flags are all left false.
			return new SelectionInfo(theClause, true, true, aSelectBodyTerms);
		}

		int aMaxDepth = 0;
		for (Term aAtom : theClause.getBody()) {
			aMaxDepth = Math.max(aMaxDepth, aAtom.getDepth());
		}

		// A depth above 1 marks a nested functional term. For example, depths 1, 2, 2 select only
		// the two depth-2 atoms, while depths 1, 1 select both atoms. SWRL built-ins are never
		// selected.
		final boolean aFunctional = aMaxDepth > 1;
		for (int i = 0; i < aSize; i++) {
			final Term aAtom = theClause.getBody().get(i);
			aSelectBodyTerms[i] = aAtom.getType() != TermType.SWRL_BUILTIN && (!aFunctional || aAtom.getDepth() == aMaxDepth);
		}

		return new SelectionInfo(theClause, aFunctional, false, aSelectBodyTerms);
	}
}
