/*
 * Provides the heuristic selectivity guess used when metadata cannot supply a figure, and a
 * comparator that fixes the order in which conjuncts are weighted.
 */
package com.selrobex.drasator.virtual.vega.calcite;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.SqlKind;
import org.checkerframework.checker.nullness.qual.Nullable;

public class DrasatorRelMdUtil {
	private DrasatorRelMdUtil() {}
	
	// similar to RelMdUtil.guessSelectivity, but reduces selectivity further when an IS NOT NULL condition is present
	public static double guessSelectivity(@Nullable RexNode predicate) {
		double sel = 1.0;
		boolean containsNotNull = false;
		int counter = 0;
		// A missing or always-true predicate keeps everything.
		if ((predicate == null) || predicate.isAlwaysTrue()) {
			return sel;
		}
		List<RexNode> conjunctions = RelOptUtil.conjunctions(predicate);
		// Sorting puts equalities first so they receive the strongest reduction factors.
		Collections.sort(conjunctions, new RexNodeComparator());
		for (RexNode pred : conjunctions) {
			// IS NOT NULL conjuncts do not advance the counter; any number of them together apply
			// a single 0.85 factor at the end.
			if (pred.getKind() == SqlKind.IS_NOT_NULL) {
				containsNotNull = true;
			} else {
				if (pred.isA(SqlKind.EQUALS)) {
					// Each later conjunct reduces less: two equalities give factors 1 - 0.85 =
					// 0.15 and 1 - 0.85^2 = 0.2775, product about 0.0416.
					sel *= (1.0 - Math.pow(0.85, Math.pow(2, counter)));
				} else if (pred.isA(SqlKind.COMPARISON)) {
					sel *= (1.0 - Math.pow(0.5, Math.pow(2, counter)));
				} else {
					sel *= (1.0 - Math.pow(0.75, Math.pow(2, counter)));
				}
				counter++;
			}
		}
		return containsNotNull ? 0.85 * sel : sel;
	}

	// orders equalities first, then other comparisons, then the rest
	static class RexNodeComparator implements Comparator<RexNode> {
		@Override
		public int compare(RexNode c1, RexNode c2) {
			if (c1.isA(SqlKind.EQUALS) && c2.isA(SqlKind.EQUALS)) {
				return 0;
			} else if (c1.isA(SqlKind.EQUALS)) {
				return -1;
			} else if (c2.isA(SqlKind.EQUALS)) {
				return 1;
			}
			if (c1.isA(SqlKind.COMPARISON)
					&& c2.isA(SqlKind.COMPARISON)) {
				return 0;
			} else if (c1.isA(SqlKind.COMPARISON)) {
				return -1;
			} else if (c2.isA(SqlKind.COMPARISON)) {
				return 1;
			} else {
				return 0;
			}
		}
	}
}
