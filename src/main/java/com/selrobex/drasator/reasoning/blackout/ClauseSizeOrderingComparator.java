/*
 * Orders clauses by body length first, and for equal lengths compares the bodies term by term from
 * the start until one pair differs. Terms are compared by type, then name, then argument list,
 * with ComparisonChain returning the first non-zero result.
 */
package com.selrobex.drasator.reasoning.blackout;

import com.clarkparsia.blackout.Clause;
import com.clarkparsia.blackout.Term;
import com.selrobex.common.util.ListComparator;

import java.util.Comparator;

import shadow.com.google.common.google.common.collect.ComparisonChain;
import shadow.com.google.common.google.common.primitives.Ints;

final class ClauseSizeOrderingComparator implements Comparator<Clause> {
	private static final Comparator<Term> TERM_COMPARATOR = new NewTermComparator();

	@Override
	public int compare(final Clause o1, final Clause o2) {
		int aResult = Ints.compare(o1.getBody().size(), o2.getBody().size());
		if (aResult == 0) {
			// Equal sizes make every index valid for both bodies, and the loop stops at the first
			// differing pair; identical bodies give 0.
			for (int i = 0; i < o1.getBody().size() && aResult == 0; i++) {
				aResult = TERM_COMPARATOR.compare(o1.getBody().get(i), o2.getBody().get(i));
			}
		}
		return aResult;
	}

	private static class NewTermComparator implements Comparator<Term> {
		@Override
		public int compare(final Term theTerm, final Term theOtherTerm) {
			return ComparisonChain.start()
				                .compare(theTerm.getType(), theOtherTerm.getType())
				                .compare(theTerm.getName(), theOtherTerm.getName())
				                .compare(theTerm.getArguments(), theOtherTerm.getArguments(), ListComparator.<Term>create())
				                .result();
		}
	}
}
