/*
 * Groups clauses so that similar ones sit next to each other. Clauses are first sorted by
 * ClauseSizeOrderingComparator, so shorter bodies come first. Each clause is then inserted just
 * after the already placed clause it scores highest against under similarity. The result is a new
 * mutable list, and an empty input gives an empty list.
 */
package com.selrobex.drasator.reasoning.blackout;

import com.clarkparsia.blackout.Clause;
import com.clarkparsia.blackout.Term;
import com.clarkparsia.blackout.TermType;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Ordering;
import shadow.com.google.common.google.common.collect.Sets;

final class ClauseSorter {
	static List<Clause> sortBySimilarity(final Iterable<Clause> theClauses) {

		// start from smaller to bigger clause
		final List<Clause> aList = Lists.newArrayList();
		final Iterator<Clause> aIterator = Ordering.from(new ClauseSizeOrderingComparator())
			                                   .immutableSortedCopy(theClauses)
			                                   .iterator();
		if (aIterator.hasNext()) {
			aList.add(aIterator.next());
		}

		// now sort just on similarity
		while (aIterator.hasNext()) {
			final Clause aCurrClause = aIterator.next();
			// Starting below any possible score means the first placed clause always wins, even
			// with zero similarity.
			int aMaxSimiliar = -1;
			int aIndexToInsert = -1;
			int i = 0;
			for (final Clause aClause : aList) {
				final int s = similarity(aCurrClause, aClause);
				// Using >= sends ties to the later position. For example, scores [2, 3, 3] give
				// index 2, and the clause is inserted at 3.
				if (s >= aMaxSimiliar) {
					aMaxSimiliar = s;
					aIndexToInsert = i;
				}
				i++;
			}
			if (aIndexToInsert == -1) {
				aList.add(aCurrClause);
			}
			else {
				aList.add(aIndexToInsert + 1, aCurrClause);
			}
		}

		return aList;
	}

	/**
	 * Scores how much of theClause's body also appears in theOtherClause. Each shared term adds 1,
	 * plus 1 if it is a class assertion, plus 1 per literal argument. For example, a shared class
	 * assertion with one literal argument scores 3. Repeated terms in theClause count each time,
	 * so the score is not symmetric.
	 */
	private static int similarity(final Clause theClause, final Clause theOtherClause) {
		int aSimilarity = 0;
		// The hash set makes each lookup constant-time, and matching relies on Term's equals and
		// hashCode.
		final Set<Term> aOtherClauseBodyAsSet = Sets.newHashSet(theOtherClause.getBody());
		for (final Term aTerm : theClause.getBody()) {
			if (aOtherClauseBodyAsSet.contains(aTerm)) {
				aSimilarity++;
				// give priority to class assertions
				if (aTerm.getType() == TermType.CLASS_ASSERTION) {
					aSimilarity++;
				}
				for (final Term aArg : aTerm.getArguments()) {
					if (aArg.getType() == TermType.LITERAL) {
						aSimilarity++; // literal arguments add an extra point
					}
				}
			}
		}
		return aSimilarity;
	}

}
