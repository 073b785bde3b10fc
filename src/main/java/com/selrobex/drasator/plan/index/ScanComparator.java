/*
 * Gives scan nodes a total, reproducible order. compare checks the subject, predicate, object and
 * context terms in turn, and falls back to the index order only when all four tie.
 */
package com.selrobex.drasator.plan.index;

import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.plan.ScanNode;

import java.util.Comparator;

/**
 * Orders scans by their subject, predicate, object and context terms, compared with
 * {@link QueryTermComparator} (constants before variables, nulls last), and then by their index
 * order. The order does not depend on how the scans were found, so it is used wherever scans must
 * be listed or numbered deterministically (normalization, rendering).
 */
public final class ScanComparator implements Comparator<ScanNode> {

	private static final ScanComparator INSTANCE = new ScanComparator();

	/**
	 * Index orders compare by their natural order, with a missing order placed after any present
	 * one.
	 */
	private static final Comparator<IndexOrder> ORDERS = Comparator.nullsLast(Comparator.naturalOrder());

	private ScanComparator() {
	}

	/**
	 * The comparator is stateless, so this one instance serves everyone.
	 */
	public static ScanComparator instance() {
		return INSTANCE;
	}

	@Override
	public int compare(final ScanNode theFirst, final ScanNode theSecond) {
		// The same instance counts as equal without reading any term.
		if (theFirst == theSecond) {
			return 0;
		}

		final QueryTermComparator aTerms = QueryTermComparator.INSTANCE;

		int aResult = aTerms.compare(theFirst.getSubject(), theSecond.getSubject());
		if (aResult == 0) {
			aResult = aTerms.compare(theFirst.getPredicate(), theSecond.getPredicate());
		}
		if (aResult == 0) {
			aResult = aTerms.compare(theFirst.getObject(), theSecond.getObject());
		}
		if (aResult == 0) {
			aResult = aTerms.compare(theFirst.getContext(), theSecond.getContext());
		}
		if (aResult == 0) {
			// Two scans with identical terms but different index orders still compare unequal, so
			// sorting keeps both.
			aResult = ORDERS.compare(theFirst.getOrder(), theSecond.getOrder());
		}
		return aResult;
	}
}
