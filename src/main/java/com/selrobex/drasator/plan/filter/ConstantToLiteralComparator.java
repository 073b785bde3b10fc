/*
 * Lets a comparison with a fixed literal on the left pick its comparison logic once and reuse it
 * for every right-hand literal. The Error instance answers every comparison with an error and has
 * no constant.
 */
package com.selrobex.drasator.plan.filter;

import com.selrobex.drasator.plan.filter.expr.Compare;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.drasator.stark.Literal;

/**
 * Compares a constant literal with the literals of a comparison, the comparator of the constant's datatype chosen
 * once.
 */
public interface ConstantToLiteralComparator {

	/**
	 * A comparator whose comparisons are all errors.
	 */
	ConstantToLiteralComparator Error = new ConstantToLiteralComparator() {
		@Override
		public ValueOrError.Boolean compare(final Compare.Op theOp, final Literal theLiteral) {
			return ValueOrError.Boolean.Error;
		}

		@Override
		public Literal getConstant() {
			// Callers must not rely on the constant of this instance: it is null.
			return null;
		}
	};

	/**
	 * @param theOp      the comparison
	 * @param theLiteral the literal compared with the constant (the constant is the left operand)
	 * @return whether the comparison holds, or an error
	 */
	ValueOrError.Boolean compare(Compare.Op theOp, Literal theLiteral);

	/**
	 * @return the constant
	 */
	Literal getConstant();
}
