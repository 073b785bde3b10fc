/*
 * Pairs a Clause with an ordered list of QueryTerm values and hands both back unchanged; toString
 * prints the clause followed by the list.
 */
package com.selrobex.drasator.reasoning.blackout;

import com.clarkparsia.blackout.Clause;
import com.selrobex.drasator.plan.QueryTerm;

import java.util.List;

final class QueryClausificationResult {

	private final Clause mQuery;

	/**
	 * Kept exactly as passed in, not copied, so later changes to the caller's list show through
	 * variables().
	 */
	private final List<QueryTerm> mVarsInOrder;

	public QueryClausificationResult(Clause aQuery, List<QueryTerm> theVarsInOrder) {
		mQuery = aQuery;
		mVarsInOrder = theVarsInOrder;
	}

	public List<QueryTerm> variables() {
		return mVarsInOrder;
	}

	public Clause getQuery() {
		return mQuery;
	}

	@Override
	public String toString() {
		return mQuery.toString() + " " + mVarsInOrder;
	}

}
