/*
 * Orders query terms with nulls last and constants before other terms. Constants compare by value
 * when either carries one, and otherwise by index. Variables compare by numeric name, and embedded
 * triple patterns come after other non-constant terms and use their own ordering. Pairs that no
 * rule covers raise IllegalArgumentException.
 */
package com.selrobex.drasator.plan.index;

import com.selrobex.drasator.plan.EmbeddedTriplePattern;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.eval.operator.util.ValueComparator;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;

import java.util.Comparator;

import shadow.com.google.common.google.common.primitives.Ints;
import shadow.com.google.common.google.common.primitives.Longs;

/**
 * Compare query terms based on their numeric variable names or values
 */

public class QueryTermComparator implements Comparator<QueryTerm> {

	/**
	 * Shared instance; the comparator holds no state.
	 */
	public static final QueryTermComparator INSTANCE = new QueryTermComparator();

	/**
	 * <p>Constant</p>
	 * < than
	 * <p>Variable</p>
	 */
	@Override
	public int compare(QueryTerm theVariable, QueryTerm theVariable1) {
		if (theVariable == null && theVariable1 == null) {
			return 0;
		}
		else if (theVariable == null && theVariable1 != null) {
			// A null sorts after any non-null term.
			return 1;
		}
		else if (theVariable != null && theVariable1 == null) {
			return -1;
		}
		else if (theVariable.isConstant() && !theVariable1.isConstant()) {
			return -1;
		}
		else if (!theVariable.isConstant() && theVariable1.isConstant()) {
			return 1;
		}
		else if (theVariable.isConstant() && theVariable1.isConstant()) {
			// an index of -3 means the constant carries a value rather than an id
			if (theVariable.getIndex() == -3L || theVariable1.getIndex() == -3L) {
				ValueOrError value = theVariable.getValue();
				ValueOrError value1 = theVariable1.getValue();
				if (value.isError()) {
					// An error value sorts before a real value, and two errors compare equal; two
					// real values use the extended value comparison.
					return (value1.isError()) ? 0 : -1;
				}
				else {
					return value1.isError() ? 1 : ValueComparator.EXTENDED.compare(value.value(), value1.value()).intValue();
				}
			}
			else {
				// Both constants hold ids, so the ids are compared numerically.
				return Longs.compare(theVariable.getIndex(), theVariable1.getIndex());
			}
		}
		else if (theVariable.isVariable() && theVariable1.isVariable()) {
			return Ints.compare(theVariable.getName(), theVariable1.getName());
		}
		else if (!(theVariable instanceof EmbeddedTriplePattern) && theVariable1 instanceof EmbeddedTriplePattern) {
			return -1;
		}
		else if (theVariable instanceof EmbeddedTriplePattern && !(theVariable1 instanceof EmbeddedTriplePattern)) {
			return 1;
		}
		else if (theVariable instanceof EmbeddedTriplePattern && theVariable1 instanceof EmbeddedTriplePattern) {
			return ((EmbeddedTriplePattern) theVariable).compareTo((EmbeddedTriplePattern) theVariable1);
		}
		// Thrown when neither term is an embedded pattern, for example a variable paired with
		// another kind of non-constant term.
		throw new IllegalArgumentException("Unable to compare terms " + theVariable + " and " + theVariable1);
	}
}
