/*
 * Picks the atoms of a clause to unfold on one predicate ID and returns a SelectionInfo with a
 * head flag, one flag per body position and a prune flag. If the predicate is unfoldable across
 * the whole clause set, a matching head is selected and marked for pruning; otherwise matching
 * body atoms are selected. If it is unfoldable only within the given clause, a matching head is
 * selected without pruning, or matching body atoms of a query clause are selected.
 */
package com.clarkparsia.blackout;

import java.util.Set;

import shadow.com.google.common.google.common.collect.Sets;

final class SelectionFunctionUnfoldGreedy implements SelectionFunction {

	private long mPredicateID;
	private Set<Clause> mClauses;
	
	protected SelectionFunctionUnfoldGreedy(final long thePredicateID, final Set<Clause> theClauses) {
		mPredicateID = thePredicateID;
		mClauses = theClauses;
	}

	@Override
	public SelectionInfo selectAtoms(final Clause theClause) {
		boolean aSelectHead = false;
		boolean isToBePruned = false;
		// Body flags start all false, so unmatched positions, and clauses that take no branch,
		// select nothing.
		final boolean[] aSelectBodyTerms = new boolean[theClause.getBody().size()];

		if (ClauseUtilities.isUnfoldable(mPredicateID, mClauses)) {
			if (((FunctionalTerm) theClause.getHead()).getPredicateID() == mPredicateID) {
				aSelectHead = true;
				isToBePruned = true;
			}
			else {
				selectBodyTermsWithPredicateID(theClause, aSelectBodyTerms);
			}
		}
		else if (ClauseUtilities.isUnfoldable(mPredicateID, Sets.newHashSet(new Clause[] {theClause}))) {
			if (((FunctionalTerm) theClause.getHead()).getPredicateID() == mPredicateID) {
				aSelectHead = true;
			}
			else if (ClauseUtilities.isQueryClause(theClause)) {
				selectBodyTermsWithPredicateID(theClause, aSelectBodyTerms);
			}
		}
		return new SelectionInfo(theClause, isToBePruned, aSelectHead, aSelectBodyTerms);
	}

	private void selectBodyTermsWithPredicateID(final Clause theClause, final boolean[] theSelectBodyTerms) {
		for (int i = 0; i < theClause.getBody().size(); i++) {
			final Term atom = theClause.getBody().get(i);
			// Each body atom must be a FunctionalTerm, or this cast throws.
			if (((FunctionalTerm) atom).getPredicateID() == mPredicateID) {
				theSelectBodyTerms[i] = true;
			}
		}
	}
}
